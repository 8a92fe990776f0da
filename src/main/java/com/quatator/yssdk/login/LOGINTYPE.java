/*
 * Login provider tags. Each provider puts one into the LoginType field of its success result.
 */
package com.quatator.yssdk.login;

public enum LOGINTYPE {
    LT_Facebook,
    LT_Twitter,
    LT_Google,
    LT_QooApp,
    LT_Honor ,
    LT_Huawei,
    LT_Xsolla,
    LT_VK,
    LT_GoogleCM,
    LT_Nowgg,
    LT_LeiDian
}
