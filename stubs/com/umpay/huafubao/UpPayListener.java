package com.umpay.huafubao;

/** Stand-in for the umpay SDK: hears a payment's result ("0" is paid). */
public interface UpPayListener {
    boolean onError(int code, String message);

    void onResult(String code, String message);
}
