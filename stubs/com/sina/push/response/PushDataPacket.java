/*
 * Stand-in for Sina's push SDK (not served): one pushed message.
 */
package com.sina.push.response;

public class PushDataPacket {
    private String appID;
    private String msgID;
    private String srcJson;

    public PushDataPacket(String appID, String msgID, String srcJson) {
        this.appID = appID;
        this.msgID = msgID;
        this.srcJson = srcJson;
    }

    public String getAppID() {
        return this.appID;
    }

    public String getMsgID() {
        return this.msgID;
    }

    public String getSrcJson() {
        return this.srcJson;
    }
}
