// Stand-in for WeChat's SDK (a sign-in and share service reached through the WeChat app): shared text.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
