// Stand-in for the Qiyu customer-service SDK's options (no registry serves it).
package com.qiyukf.unicorn.api;

import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;

public class YSFOptions {
    public long templateId;
    /** Asked whenever the service screen needs a runtime permission. */
    public UnicornEventBase<RequestPermissionEventEntry> requestPermissionEvent;
}
