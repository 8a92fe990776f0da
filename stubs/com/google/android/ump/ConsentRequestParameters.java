// Stand-in for Google's User Messaging Platform (no registry serves it here): the parameters of a
// consent information update.
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
