/*
 * Subclass of FileProvider that adds no behaviour and defers creation to the parent.
 */
package com.quatator.winter;

import androidx.core.content.FileProvider;

public class YSFileProvider extends FileProvider {
    public YSFileProvider() {
    }

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }
}
