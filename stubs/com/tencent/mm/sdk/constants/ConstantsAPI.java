// Stand-in for WeChat's SDK (a sign-in and share service reached through the WeChat app): the
// kinds of answer WeChat gives.
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
}
