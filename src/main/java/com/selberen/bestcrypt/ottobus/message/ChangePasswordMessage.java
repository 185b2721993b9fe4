/*
 * Event carrying a single integer error code, which is fixed at construction.
 */
package com.selberen.bestcrypt.ottobus.message;

public class ChangePasswordMessage {

    private int errorCode;

    public ChangePasswordMessage(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
