// Stand-in for WeChat's SDK (a sign-in and share service reached through the WeChat app): what a
// share carries.
package com.tencent.mm.sdk.modelmsg;

import java.io.Serializable;

public class WXMediaMessage implements Serializable {
    public interface IMediaObject extends Serializable {
    }

    public IMediaObject mediaObject;
    public byte[] thumbData;
    public String title;
    public String description;
}
