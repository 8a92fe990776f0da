// Stand-in for the Qiyu customer-service SDK's event handler interface (no registry serves it).
package com.qiyukf.unicorn.api.event;

import android.content.Context;

public interface UnicornEventBase<T> {
    void onEvent(T event, Context context, EventCallback<T> callback);

    /** Told when the user denied what the event asked for. */
    boolean onDenyEvent(Context context, T event);
}
