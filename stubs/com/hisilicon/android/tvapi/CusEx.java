/*
 * Stand-in for the vendor TV API's customer extension (a host).
 */
package com.hisilicon.android.tvapi;

public interface CusEx {
    String cusGetTypec1FL7102Version();

    String cusGetTypec2FL7102Version();

    String cusGetTypecPS186Version();

    String cusGetDPPS186Version();

    boolean cusSetOtaIICEnale(boolean enable);
}
