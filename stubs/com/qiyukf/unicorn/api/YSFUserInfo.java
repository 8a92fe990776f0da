// Stand-in for the Qiyu customer-service SDK's user (no registry serves it).
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    public String data;
}
