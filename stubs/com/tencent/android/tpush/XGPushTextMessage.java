/*
 * Stand-in for Tencent's Xinge push SDK (not served): a text message.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {
    private String content;
    private String customContent;

    public XGPushTextMessage(String content, String customContent) {
        this.content = content;
        this.customContent = customContent;
    }

    public String getContent() {
        return this.content;
    }

    public String getCustomContent() {
        return this.customContent;
    }

    @Override
    public String toString() {
        return "XGPushTextMessage[content=" + this.content + ",customContent=" + this.customContent + "]";
    }
}
