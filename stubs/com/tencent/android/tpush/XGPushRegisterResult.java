/*
 * Stand-in for Tencent's Xinge push SDK (not served): a register result with its token.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
    private String token;

    public XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }
}
