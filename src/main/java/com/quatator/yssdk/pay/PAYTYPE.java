/*
 * Payment channels, each holding a fixed integer returned by getValue; GooglePay puts PT_Google
 * into its purchase results.
 */
package com.quatator.yssdk.pay;

public enum PAYTYPE {
    PT_Google(2),
    PT_QooApp(3),
    PT_Honor(4),
    PT_GetApps(5),
    PT_Samsung(6),
    PT_OneStore(7),
    PT_Huawei(8),
    PT_Xsolla(9),
    PT_Catappult(10),
    PT_RuStore(11),
    PT_Nowgg(12),
    PT_LeiDian(13);

    private int value;
    PAYTYPE(int value) {this.value = value;}
    public int getValue() {return value;}

}
