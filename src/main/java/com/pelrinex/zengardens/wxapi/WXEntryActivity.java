/*
 * Receives the results that the WeChat SDK hands back for a login or share request and routes them
 * to WXDemoActivity. onCreate and onNewIntent pass the incoming intent to the IWXAPI, which calls
 * back into onResp. onResp reads the static WXDemoActivity.isLogin flag to decide whether the
 * reply belongs to a login or a share. It then stores the response and its outcome in static
 * fields, shows a toast and finishes. The api field must be created in onCreate before onNewIntent
 * can use it.
 */
package com.pelrinex.zengardens.wxapi;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.obrozo.mindgame.WXDemoActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements
		IWXAPIEventHandler {

	/**
	 * Created once in onCreate and reused by onNewIntent for later intents delivered to this same
	 * instance.
	 */
	private IWXAPI api;
    public WXDemoActivity wxDemoActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e("weixing", "                                      onCreate");
		
		//进行微信的初始化
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);	
		// handleIntent parses the SDK intent and calls onReq or onResp on this activity.
		api.handleIntent(getIntent(), this);

	}

	@Override
	public void onReq(BaseReq req) {
	}

    /**
     * Holds the last response's errCode for other classes to read statically; stays -1 until the
     * first response arrives.
     */
    public static int getErrCode = -1;//分享返回标识  0代表登录成功
    /**
     * Set true only on a successful share and never reset in this class, so readers must clear it
     * themselves.
     */
    public static boolean getOnResp = false;//分享返回判断  登录返回false，分享成功true

    //当微信发送响应请求的时候这里回调
	@Override
	public void onResp(BaseResp resp) {

        Log.e("weixing", "          onResp ");

        if(resp!=null){
            Log.e("weixing", "                                      WXDemoActivity.resp ");
            // Hands the raw response to WXDemoActivity through a static field.
            WXDemoActivity.resp = resp;
        }

        Log.e("weixing", "           onResp   微信返回结果   returnCode " +resp.errCode);
        getErrCode=resp.errCode;

		String result;

		// Every branch shows a toast worded by isLogin and finishes; only ERR_OK also starts
		// WXDemoActivity.
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
                result = "授权成功";
				if (WXDemoActivity.isLogin) {
					Toast.makeText(WXEntryActivity.this, "微信登录成功", Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(WXEntryActivity.this, "微信分享成功", Toast.LENGTH_LONG).show();
				}
                Log.e("weixing", result);
                Log.e("weixing", "onResp是否登录"+WXDemoActivity.isLogin);
                //登录返回
                if(WXDemoActivity.isLogin){
                 	Log.e("weixing", "进入微信登录方法回调");
                    // The cast relies on login requests returning a SendAuth.Resp; the auth code
                    // is passed through the static getCode field.
                    String code = ((SendAuth.Resp) resp).code;
                    WXDemoActivity.getCode=code;
                    //登录成功之后跳转到WXDemoActivity
                    Intent intent = new Intent(WXEntryActivity.this, WXDemoActivity.class);
                    startActivity(intent);
					Log.e("weixing", "登录跳转到WXDemoActivity");
                }
                //分享成功返回
                if(!WXDemoActivity.isLogin){
					Log.e("weixing", "进入微信分享方法回调");
					getOnResp=true;//分享成功返回
					Intent intent = new Intent(WXEntryActivity.this, WXDemoActivity.class);
					// The "type" extra is the only difference from the login intent's contents.
					intent.putExtra("type", "");
					startActivity(intent);
					Log.e("weixing", "分享跳转到WXDemoActivity");
                }

                // Finishing after startActivity keeps this entry activity off the back stack.
                finish();

                break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "授权取消";
				if (WXDemoActivity.isLogin) {
					Toast.makeText(WXEntryActivity.this, "微信登录取消", Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(WXEntryActivity.this, "微信分享取消", Toast.LENGTH_LONG).show();
				}
                Log.e("weixing", result);
                finish();
                break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "授权被拒绝";
				if (WXDemoActivity.isLogin) {
					Toast.makeText(WXEntryActivity.this, "微信登录拒绝", Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(WXEntryActivity.this, "微信分享拒绝", Toast.LENGTH_LONG).show();
				}
                Log.e("weixing", result);
                finish();
                break;
			default:
                result = "授权返回";
				if (WXDemoActivity.isLogin) {
					Toast.makeText(WXEntryActivity.this, "微信登录发生错误", Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(WXEntryActivity.this, "微信分享发生错误", Toast.LENGTH_LONG).show();
				}
                Log.e("weixing", result);
                finish();
				break;
		}
	}


    // 模拟点击一次按键
    public void actionKey(final int keyCode) {
        // Instrumentation.sendKeyDownUpSync may not be called on the main thread, so it runs on a
        // new thread.
        new Thread() {
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(keyCode);
                    Log.e("weixing","\u89e6\u53d1\u8fd4\u56de\u952e\u4e8b\ufffd???????");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

	@Override
	protected void onDestroy() {
		Log.e("weixing","WXEntryActivity ondestroy");
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent makes later getIntent calls return this newest one.
		setIntent(intent);
		api.handleIntent(intent, this);

		Log.e("weixing", "  onNewIntent");
	}

}
