/*
 * Severity levels compared by ordinal, from LL_Info at 0 to LT_Exception at 4; SDKLog prints a
 * message only when its level's ordinal is at least that of the configured level.
 */
package com.quatator.yssdk.util;

public enum LOGLEVEL {
    LL_Info,//0
    LT_Debug,//1
    LT_Warning,//2
    LT_Error,//3
    LT_Exception,//4
}
