/*
 * Stand-in for Sina's push SDK (not served): the result of a channel action.
 */
package com.sina.push.model;

public class ActionResult {
    private int resultCode;
    private String message;

    public ActionResult(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    @Override
    public String toString() {
        return "ActionResult[code=" + this.resultCode + ",message=" + this.message + "]";
    }
}
