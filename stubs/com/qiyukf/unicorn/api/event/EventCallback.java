// Stand-in for the Qiyu customer-service SDK's event callback (no registry serves it).
package com.qiyukf.unicorn.api.event;

public interface EventCallback<T> {
    void onProcessEventSuccess(T event);
}
