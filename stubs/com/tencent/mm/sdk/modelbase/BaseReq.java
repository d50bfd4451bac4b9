// Stand-in for WeChat's SDK (a sign-in and share service reached through the WeChat app): a request.
package com.tencent.mm.sdk.modelbase;

import java.io.Serializable;

public abstract class BaseReq implements Serializable {
    public String transaction;
}
