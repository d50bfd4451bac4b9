// Stand-in for WeChat's SDK (a sign-in and share service reached through the WeChat app, which
// can't be had here). A request goes to the WeChat app (package com.tencent.mm) as an Intent
// carrying it under EXTRA_REQ; WeChat's answer comes back as an Intent carrying it under
// EXTRA_RESP (or a request under EXTRA_REQ).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String ACTION_SEND_REQ = "com.tencent.mm.sdk.SEND_REQ";
    public static final String EXTRA_REQ = "com.tencent.mm.sdk.req";
    public static final String EXTRA_RESP = "com.tencent.mm.sdk.resp";

    /**
     * appId and checkSignature are ignored in this stub; in the SDK, checkSignature makes it
     * verify the WeChat app's signing certificate.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // Always true here without contacting WeChat, unlike the SDK, whose registration
                // goes through the WeChat app.
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                context.startActivity(new Intent(ACTION_SEND_REQ).setPackage(WECHAT_PACKAGE)
                        .putExtra(EXTRA_REQ, req));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent.hasExtra(EXTRA_RESP)) {
                    handler.onResp((BaseResp) intent.getSerializableExtra(EXTRA_RESP));
                    return true;
                }
                if (intent.hasExtra(EXTRA_REQ)) {
                    handler.onReq((BaseReq) intent.getSerializableExtra(EXTRA_REQ));
                    return true;
                }
                return false;
            }
        };
    }
}
