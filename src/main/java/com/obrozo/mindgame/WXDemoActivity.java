/*
 * Connects a Unity game to WeChat. It starts with a "type" intent extra and, depending on that
 * value, either begins an OAuth login or shares an image to Timeline or text to a chat through
 * IWXAPI. Static fields (isLogin, resp, getCode, callback, get_access_token) carry state from the
 * request to the moment the activity resumes. For login, onResume checks the auth response and
 * builds the access-token URL. A worker thread then fetches the token and then the user info, and
 * sends one comma-joined string to Unity. For sharing, onResume reports WXEntryActivity.getErrCode
 * to Unity, resets it to -1 and finishes.
 */
package com.obrozo.mindgame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.pelrinex.zengardens.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WXDemoActivity extends Activity {

	/**
	 * Static, so it holds the most recently created API instance across activity instances; both
	 * onCreate and WXLogin reassign it.
	 */
	public static IWXAPI WXapi;
	/**
	 * Never assigned in this class; onResume treats it as the authorization code and returns early
	 * when it is null or empty.
	 */
	public static String getCode;
	/**
	 * Never assigned in this class; the login flow goes on only when it is non-null, its errCode
	 * is ERR_OK and its type is COMMAND_SENDAUTH.
	 */
	public static BaseResp resp; //返回错误码

	private static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	
	//用于判断当前微信登录还是微信分享 true为微信登录，false为微信分享
	public static boolean isLogin = false;

	/**
	 * Holds the token request URL built in onResume, not a token; the worker thread reads it, so
	 * it must be set before that thread starts.
	 */
	private static String get_access_token = "";
    /**
     * APPID, SECRET and CODE are literal tokens that getCodeRequest replaces with URL-encoded
     * values; GetUserInfo below works the same way with ACCESS_TOKEN and OPENID.
     */
    public static String GetCodeRequest = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
    public static String GetUserInfo = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";

	protected static int THUMB_Width = 150;//缩略图设置
	protected static int THUMB_Height = 150;

	/**
	 * compressBitmap stops as soon as its output is smaller than this many bytes; 0x8000 is 32768.
	 */
	public static final int IMAGE_SIZE = 0x8000; // 发送图片大小限制 32k
	private static final int LOGIN_WHAT_INIT = 0x1;//微信授权登录处理函数

	String type;
	String photoData;
	public static Handler handler;
	
	private String weixinCode;
	/**
	 * Overwritten from the intent only for WXSceneTimeline; other share types keep whatever static
	 * value is already there.
	 */
	public static String callback = "  ";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Replaced on every onCreate and published statically; handleMessage ignores the message
		// content and simply runs the onResume logic.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.e("weixing", "handler");
				onResume();
			}
		};

		// A missing extra leaves type null, so the first type.equals below throws
		// NullPointerException, which the catch only logs.
		type = getIntent().getStringExtra("type");
		Log.e("weixing", "              type " + type);
		WXapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
		Log.e("weixing", "                  注册微信ID ");
		WXapi.registerApp(WX_APP_ID);
		if (!WXapi.isWXAppInstalled()) {
			Toast.makeText(this, "请安装微信", Toast.LENGTH_SHORT).show();
			Log.e("weixing", "请安装微信");
		} else {
			
			Log.e("weixing", "微信已存在");
			
			try {
				//判断当前是否是微信登录
				if (type.equals("login")){
					Log.e("weixing", "               login   onCreate ");
					isLogin = true;
					WXLogin();
				}
				
				//判断是否是微信分享
				if (type.equals("WXSceneTimeline")){
					callback = getIntent().getStringExtra("callback");
					
					photoData = UnityThinkGear2User.bitmapData;
					isLogin = false;
					Log.e("weixing", "               WXSceneTimeline   onCreate ");
					shareLocalPic2Cir(photoData);
				}
				
				// The same bitmapData string is sent here as plain chat text, not as an image.
				if (type.equals("WXSceneSession")){
					photoData = UnityThinkGear2User.bitmapData;
					isLogin = false;
					Log.e("weixing", "               WXSceneSession   onCreate ");
					shareText2Friend(photoData);
				}
			} catch (Exception e) {
				Log.e("weixing", e.toString());
			}
		}

	}
	
	public boolean GetIsLogin(){
		return isLogin; 
	}
	public void SetIsLogin(boolean state){
		isLogin = state;
	}

	/** 判断图片是否已存在*/
	private boolean FileExistsCheck(String url) {
		boolean result = true;

		Log.e("weixing", "FileExistsCheck当前图片路径" + url);

		File f = new File(url);
		if (!f.exists()) {
			Log.e("weixing", "图片文件不存在");
			Toast.makeText(this, "图片不存在", Toast.LENGTH_LONG).show();
			result = false;
		} else {
			Log.e("weixing", "图片文件存在");
		}
		return result;
	}

	/** 
	 * 微信登录
	 */
	private void WXLogin() {

		Log.e("weixing", "                  检测微信安装 ");
		// Creates a fresh API instance and checks installation again, replacing the one set in
		// onCreate.
		WXapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
		if (!WXapi.isWXAppInstalled()) {
			Toast.makeText(this, "请安装微信", Toast.LENGTH_SHORT).show();
			Log.e("weixing", "请安装微信");
		} else {
			Log.e("weixing", "微信已存在");
			WXapi.registerApp(WX_APP_ID);
			// send oauth request
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo";
			// Only starts the authorization; the outcome is handled later in onResume through resp
			// and getCode.
			WXapi.sendReq(req);
		}
	}

	/** 分享图片到微信朋友圈
	 * @param base64 Base64 编码的图片数据 */
	private void shareLocalPic2Cir(String base64) {

		// Bad Base64 makes decode throw IllegalArgumentException, and undecodable bytes make bmp
		// null so compress throws; in both cases onCreate's catch logs the error.
		byte[] bitmapdata = Base64.decode(base64, Base64.DEFAULT);
		Log.e("weixing", "shareLocalPic2Cir  bitmapdata.length: "+ bitmapdata.length);
		Bitmap bmp = BitmapFactory.decodeByteArray(bitmapdata, 0,bitmapdata.length);
		
		WXImageObject imgObj = new WXImageObject(bmp);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		//设置缩略图
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Encodes the whole image as JPEG at quality 100 to get the starting bytes that
		// compressBitmap shrinks for thumbData.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		bmp.recycle();
		
		byte[] result = compressBitmap(baos.toByteArray(), IMAGE_SIZE);
		
		
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		msg.thumbData = result;
		
		Log.e("weixing", "给微信发送msg.thumbData");

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");// transaction字段用于唯一标识一个请求
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline; // 表示发送给朋友圈
		WXapi.sendReq(req);

	}

	/** 压缩图片
	 * @param datas
	 * @param byteCount
	 * @return */
	private byte[] compressBitmap(byte[] datas, int byteCount) {
		// A null input, or data already under the limit, is returned unchanged without decoding.
		if (datas == null || datas.length < byteCount) {
			return datas;
		}
		byte[] result = null;

		boolean isFinish = false;
		int times = 1;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Bitmap tmpBitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length);
		// Quality is 100*0.8^times truncated, giving 80, 64, 51, 40, 32, 26, 20, 16, 13 and 10
		// over at most ten attempts.
		while (!isFinish && times <= 10) {
			double rate = Math.pow(0.8, times);
			int quality = (int) (100 * rate);

			Log.d("UMWXHandler", "quality = " + quality);

			tmpBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			Log.d("UMWXHandler", "WeiXin Thumb Size = "
					+ baos.toByteArray().length / 1024 + " KB");
			/* 如果大小满足要求，就退出循环 */
			if (null != baos && baos.size() < byteCount) {
				isFinish = true;
			} else {
				// reset empties the buffer so each attempt is measured on its own output alone.
				baos.reset();
				times++;
			}
		}

		// If all ten attempts stay at or above byteCount, the last reset has emptied baos, so
		// result becomes a zero-length array and is returned in place of datas.
		if (null != baos) {
			result = baos.toByteArray();
		}
		if (!tmpBitmap.isRecycled()) {
			tmpBitmap.recycle();
		}
		
		// Only the case where every attempt failed reaches this with an empty result.
		if(null != result && result.length <= 0){
			Log.e("UMWXHandler", "### "
					+ "您的原始图片太大,导致缩略图压缩过后还大于32KB,"
					+ "请将分享到微信的图片进行适当缩小.");
		}

		return result != null ? result : datas;
			
		
	}

	/** 分享文本到微信朋友
	 * @param text */
	private void shareText2Friend(String text) {
		Log.e("weixing", "shareText2Friend:  ");
		// 初始化一个 WXTextObject 对象
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		// 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.title = "分享文字标题";
		msg.description = text;

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
		req.message = msg; // 发送的数据对象
		req.scene = SendMessageToWX.Req.WXSceneSession; // 发送到朋友
		// 调用api接口，发送数据到微信
		WXapi.sendReq(req);
		Log.e("weixing", "shareText2Friend:  over");
	}

	/**
	 * Appends the current millisecond clock to the type; for example "img" at 1234 ms gives
	 * "img1234", and a null type gives "1234".
	 */
	private String buildTransaction(String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@Override
	protected void onStart() {
		Log.e("weixing", "                                      onstart ");
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("weixing", "                                      确定登录 ");

		if (resp != null) {
			Log.e("weixing", " onResume 微信返回码resp.errCode：  "+ resp.errCode);
		}
		
		Log.e("weixing", "WXEntryActivity.getOnResp：   " + WXEntryActivity.getOnResp + "    isLogin：   "+isLogin);
		
		
		// The login branch does not finish on success; the worker thread's WXGetUserInfo finishes
		// the activity instead.
		if (isLogin == true){
			// A null resp or any errCode other than ERR_OK finishes the activity at once.
			if (resp != null && resp.errCode == BaseResp.ErrCode.ERR_OK) {
				Log.e("weixing", "     onResume   resp不为空");

				if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
					if (getCode == null || getCode.equals("")) {
						Log.e("weixing", "    getCode为空");
						return;
					} else {
						// The URL is built on the main thread and stored in the static field
						// before the thread starts, because WXGetAccessToken reads it from there.
						weixinCode = getCode;
						get_access_token = getCodeRequest(weixinCode);
						Log.e("weixing", "    getCode不为空");

						Thread thread = new Thread(downloadRun);
						/** 启动线程 */
						thread.start();
					}
				}
				
				// Reset to -1 whenever an OK response was seen, whether or not it was an auth
				// response.
				WXEntryActivity.getErrCode = -1;
				
			}
			else {
				
				Log.e("weixing", "     onResume   微信resp为空");
				finish();
			}
		} else {
			Log.e("weixing", " onResume    callback: "+ callback);
			
			try {
				if (callback.equals( callback)){
					Log.e("weixing", "WXEntryActivity返回Code：  "+ WXEntryActivity.getErrCode);
					//unity回调，返回当前微信数据
					UnityPlayer.UnitySendMessage("PanelShare", "ShareCallBack", WXEntryActivity.getErrCode + "");
					if (WXEntryActivity.getOnResp == true){
						WXEntryActivity.getOnResp = false;
						Intent intent = new Intent(this, UnityThinkGear2User.class);
						Log.e("weixing", "重置WXEntryActivity.getOnResp为  false  ");
						Log.e("weixing", "回调unity方法，重置WXEntryActivity.getErrCode为-1："+ WXEntryActivity.getErrCode);
					}
					}
			} catch (Exception e) {
				Log.e("weixing", e.toString());
			}
			
			// Reset after reporting so that a later share does not send the same code again.
			WXEntryActivity.getErrCode = -1;
			
			finish();
		}
	}

	/** 微信公众平台获取code的URL
	 * @param code 
	 * @return */
	public static String getCodeRequest(String code) {
		// Fills the template by plain text replacement, URL-encoding each value before it is
		// inserted.
		String result = GetCodeRequest.replace("APPID",
				urlEnodeUTF8(WX_APP_ID));
		result = result.replace("SECRET",
				urlEnodeUTF8(WX_APP_SECRET));
		result = result.replace("CODE", urlEnodeUTF8(code));

		return result;
	}

	/** 微信公众平台获取用户信息
	 * @param access_token 
	 * @param openid
	 * @return 用户信息请求URL */
	public static String getUserInfo(String access_token, String openid) {
		String url = GetUserInfo.replace("ACCESS_TOKEN",
				urlEnodeUTF8(access_token));
		url = url.replace("OPENID", urlEnodeUTF8(openid));
		return url;
	}

	/** 将字符串进行UTF-8的URL编码
	 * @param str
	 * @return */
	public static String urlEnodeUTF8(String str) {
		// Falls back to the raw input if encoding throws; a null str makes URLEncoder throw
		// NullPointerException, which is caught, so the method returns null.
		String result = str;
		try {
			result = URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Keeps the HTTP calls off the main thread, since Android rejects network access there; the
	 * token fetch chains into the user-info fetch on the same thread.
	 */
	public Runnable downloadRun = new Runnable() {

		@Override
		public void run() {
			Log.e("weixing", "   run");
			WXGetAccessToken();
		}
	};

	private void WXGetAccessToken() {// 获取access_Token
		Log.e("weixing", "获取token开始 ");
		HttpClient get_access_token_httpClient = new DefaultHttpClient();
		HttpClient get_user_info_httpClient = new DefaultHttpClient();
		
		String access_token = "";
		String openid = "";
		String jsonString = "";

		try {
			Log.e("weixing", "获取token  网页打开");
			// On a non-200 status or any caught exception, access_token and openid stay empty and
			// the user-info request below is still sent with them.
			HttpPost postMethod = new HttpPost(get_access_token);
			HttpResponse get_access_token_response = get_access_token_httpClient
					.execute(postMethod);
			if (get_access_token_response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Log.e("weixing", "SC_OK ");
				InputStream is = get_access_token_response.getEntity()
						.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuffer sb = new StringBuffer();
				String str = "";
				while ((str = br.readLine()) != null) {
					sb.append(str);
				}
				is.close();
				jsonString = sb.toString();
				JSONObject json = new JSONObject(jsonString);
				// get throws JSONException when a key is missing, for example on an error body
				// without access_token, and that leaves both values empty.
				access_token = (String) json.get("access_token");
				openid = (String) json.get("openid");


				
				
			} else {
				Log.e("weixing", "SC_NOTOK ");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("weixing", " UnsupportedEncodingException ");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e("weixing", " ClientProtocolException ");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("weixing", " IOException ");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("weixing", " JSONException ");
		}

		Log.e("weixing", "WXGetAccessToken catchOver ");
		get_access_token_httpClient.getConnectionManager().shutdown();
		get_user_info_httpClient.getConnectionManager().shutdown();
		// Runs on every path, after the clients are shut down, so the user-info step always
		// follows the token step.
		String get_user_info_url = getUserInfo(access_token, openid);
		WXGetUserInfo(get_user_info_url);

	}

	private void WXGetUserInfo(String get_user_info_url) {// 获取用户信息
		Log.e("weixing", "获取用户信息");
		HttpClient get_user_info_httpClient = new DefaultHttpClient();
		Log.e("weixing", "获取用户信息 访问网页");
		try {
			HttpGet getMethod = new HttpGet(get_user_info_url);
			HttpResponse get_user_info_response = get_user_info_httpClient
					.execute(getMethod); // 执行GET方法
			Log.e("weixing", "执行GET方法 ");
			if (get_user_info_response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Log.e("weixing", "HttpStatus.SC_OK ");
				InputStream is = get_user_info_response.getEntity()
						.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuffer sb = new StringBuffer();
				Log.e("weixing", "StringBuffer ");
				String str = "";
				while ((str = br.readLine()) != null) {
					sb.append(str);
				}
				Log.e("weixing", " is.close() ");
				is.close();
				String jsonString = sb.toString();
				JSONObject json = new JSONObject(jsonString);
				// Every key must be present, because get throws JSONException on a missing key and
				// then nothing is sent to Unity.
				String unionid = (String) json.get("unionid");
				String openid = (String) json.get("openid");
				String nickname = (String) json.get("nickname");
				String HeadImgUrl = (String) json.get("headimgurl");
				
				// toString accepts any JSON type, unlike the String casts above.
				String sex = json.get("sex").toString();



				// Order is unionid, avatar URL, sex, nickname; for example "u1", "h", 1 and "n"
				// give "u1,h,1,n".
				String info = unionid + "," + HeadImgUrl + "," + sex + ","+ nickname;

				
				Log.e("weixing", " SendUnityStart ");
				// Called from the worker thread, with the fixed object name "GameCenter(Clone)"
				// and method "GetWxInfo" on the Unity side.
				UnityPlayer.UnitySendMessage("GameCenter(Clone)", "GetWxInfo", info);
				Log.e("weixing", " SendUnityEnd ");

				this.finish();
				
			} else {
				Log.e("weixing", " HttpStatus.SC_NotOK ");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("weixing", " UnsupportedEncodingException ");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e("weixing", " ClientProtocolException ");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("weixing", " IOException ");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("weixing", " JSONException ");
		}

		Log.e("weixing", " WXGetUserInfo  catchOver ");
		get_user_info_httpClient.getConnectionManager().shutdown();
		// Finishes the activity whatever the outcome, which ends the login flow started in
		// onCreate.
		this.finish();
	}
	
}
