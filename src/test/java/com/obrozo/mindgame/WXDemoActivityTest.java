/*
 * Exercises WeChat sign-in and sharing: WXDemoActivity sends a request to the WeChat app, WeChat's
 * answer reaches WXEntryActivity, and that may start WXDemoActivity again to finish the job.
 * Before each test WeChat's package is installed in the shadow package manager and a WeChatServer
 * is started, with both request URL statics pointed at it. After each test every static the flow
 * writes is put back, since statics outlive the activities.
 */
package com.obrozo.mindgame;

import static com.obrozo.mindgame.UnityThinkGear2UserTest.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.pelrinex.zengardens.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import wechatserver.WeChatServer;

@RunWith(RobolectricTestRunner.class)
public class WXDemoActivityTest {
    private static final String GET_CODE_REQUEST = WXDemoActivity.GetCodeRequest;
    private static final String GET_USER_INFO = WXDemoActivity.GetUserInfo;
    /**
     * The prefix that replace() swaps for the local server; a URL that does not contain it keeps
     * its old target.
     */
    private static final String WECHAT_SERVER = "https://api.weixin.qq.com";

    private WeChatServer server;

    @Before
    public void installWeChatAndStartItsServer() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = WXAPIFactory.WECHAT_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        server = new WeChatServer(0);
        // The address uses the port the server reports, not the 0 passed in.
        String local = "http://127.0.0.1:" + server.getPort();
        WXDemoActivity.GetCodeRequest = GET_CODE_REQUEST.replace(WECHAT_SERVER, local);
        WXDemoActivity.GetUserInfo = GET_USER_INFO.replace(WECHAT_SERVER, local);
    }

    @After
    public void resetStatics() {
        server.stop();
        WXDemoActivity.GetCodeRequest = GET_CODE_REQUEST;
        WXDemoActivity.GetUserInfo = GET_USER_INFO;
        WXDemoActivity.isLogin = false;
        WXDemoActivity.resp = null;
        WXDemoActivity.getCode = null;
        WXDemoActivity.callback = "  ";
        WXEntryActivity.getErrCode = -1;
        WXEntryActivity.getOnResp = false;
        UnityThinkGear2User.bitmapData = "";
    }

    private static WXDemoActivity demo(String type) {
        // The type extra picks the action: login, WXSceneSession or WXSceneTimeline in these
        // tests.
        return Robolectric.buildActivity(WXDemoActivity.class, new Intent().putExtra("type", type)).setup().get();
    }

    /** What WXDemoActivity handed the WeChat app. */
    private static <T> T sentToWeChat(WXDemoActivity activity, Class<T> type) {
        // A request goes out as an activity started in WeChat's package with the request under
        // EXTRA_REQ; this takes that Intent and casts the request, throwing if it is of another
        // kind.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXAPIFactory.WECHAT_PACKAGE, sent.getPackage());
        return type.cast(sent.getSerializableExtra(WXAPIFactory.EXTRA_REQ));
    }

    /** WeChat answers at WXEntryActivity; gives what it started next, if anything. */
    private static Intent answer(BaseResp resp, int errCode) {
        // Wraps the response under EXTRA_RESP as WeChat's answer does; the entry must finish
        // whatever the code, and the result is null when it started nothing.
        resp.errCode = errCode;
        Intent intent = new Intent().putExtra(WXAPIFactory.EXTRA_RESP, resp);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertTrue(entry.isFinishing());
        return shadowOf(entry).getNextStartedActivity();
    }

    /** Signs in with the code WeChat hands back; gives the WXDemoActivity that fetches the user's info. */
    private static WXDemoActivity login(String code) {
        SendAuth.Req req = sentToWeChat(demo("login"), SendAuth.Req.class);
        assertEquals("snsapi_userinfo", req.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Intent back = answer(resp, BaseResp.ErrCode.ERR_OK);
        assertEquals("微信登录成功", ShadowToast.getTextOfLatestToast());
        // On success the entry hands the code back by starting WXDemoActivity again; building that
        // activity starts the info fetch.
        assertEquals(WXDemoActivity.class.getName(), back.getComponent().getClassName());
        return Robolectric.buildActivity(WXDemoActivity.class, back).setup().get();
    }

    /** The messages Unity got once the sign-in ended: WXDemoActivity finishes when it is done. */
    private static String unityAfter(WXDemoActivity activity) throws InterruptedException {
        // The fetch does not finish on the main thread, so this waits up to 200 × 50 ms, ten
        // seconds; the lines are joined with newlines, so an empty result means Unity got nothing.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
        }
        assertTrue(activity.isFinishing());
        return String.join("\n", unity());
    }

    @Test
    public void loginSendsTheUsersInfoToUnity() throws Exception {
        String unity = unityAfter(login(server.authorize("小明", "http://img.test/a.png", 1)));
        // One GetWxInfo message: a 36-character id of hex digits and dashes, then the picture URL,
        // the 1 and the nickname, comma-separated in that order.
        assertTrue(unity, unity.matches("GameCenter\\(Clone\\)\\.GetWxInfo\\([0-9a-f-]{36},http://img.test/a.png,1,小明\\)"));
    }

    @Test
    public void loginWithAnUnknownCodeSendsNoInfo() throws Exception {
        // A code the server never issued: the activity still finishes but sends Unity nothing.
        assertEquals("", unityAfter(login("forged")));
    }

    @Test
    public void loginLeavesTheMainThreadFreeWhileTheServerAnswers() throws Exception {
        CountDownLatch resumed = new CountDownLatch(1);
        AtomicBoolean answeredAfterResume = new AtomicBoolean();
        HttpServer slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServer.createContext("/", exchange -> {
            try {
                // Holds the answer until the test counts down, at most 5 s; the flag is true only
                // if login() returned first, which it cannot if building the activity waits on
                // this request.
                answeredAfterResume.set(resumed.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // 503 with no body, so the flow ends without user info.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAVAILABLE, -1);
            exchange.close();
        });
        slowServer.start();
        WXDemoActivity.GetCodeRequest = GET_CODE_REQUEST.replace(WECHAT_SERVER,
                "http://127.0.0.1:" + slowServer.getAddress().getPort());
        WXDemoActivity activity = login(server.authorize("小明", "http://img.test/a.png", 1));
        resumed.countDown();
        assertEquals("", unityAfter(activity));
        slowServer.stop(0);
        assertTrue(answeredAfterResume.get());
    }

    @Test
    public void pictureSharedToMomentsWithASmallThumbnail() {
        // Random red over green and blue gradients keeps JPEG from compressing much, so this 400
        // by 400 picture exceeds IMAGE_SIZE, as the next assert requires.
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                picture.setPixel(x, y, Color.rgb(random.nextInt(256), x * 255 / 400, y * 255 / 400));
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        assertTrue(jpeg.size() > WXDemoActivity.IMAGE_SIZE);
        // The activity takes the picture from this static as Base64 text.
        UnityThinkGear2User.bitmapData = Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT);

        WXDemoActivity activity = Robolectric.buildActivity(WXDemoActivity.class,
                new Intent().putExtra("type", "WXSceneTimeline").putExtra("callback", "ShareCallBack")).setup().get();
        SendMessageToWX.Req req = sentToWeChat(activity, SendMessageToWX.Req.class);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
        // The thumbnail must be non-empty and under IMAGE_SIZE, so the activity has to shrink the
        // picture for it.
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length < WXDemoActivity.IMAGE_SIZE);
        // ShareCallBack(-1) is logged on sending, before WeChat answers.
        assertEquals(Arrays.asList("PanelShare.ShareCallBack(-1)"), unity());

        Intent back = answer(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK);
        assertEquals("微信分享成功", ShadowToast.getTextOfLatestToast());
        // Building WXDemoActivity from what the entry started appends ShareCallBack(0).
        Robolectric.buildActivity(WXDemoActivity.class, back).setup();
        assertEquals(Arrays.asList("PanelShare.ShareCallBack(-1)", "PanelShare.ShareCallBack(0)"), unity());
    }

    @Test
    public void textSharedToAFriendAfterALogin() {
        WXDemoActivity.isLogin = true;
        // The same static carries plain text here, and it goes out as a WXTextObject.
        UnityThinkGear2User.bitmapData = "hello";
        SendMessageToWX.Req req = sentToWeChat(demo("WXSceneSession"), SendMessageToWX.Req.class);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);

        answer(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK);
        assertEquals("微信分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedAnswersToastAndFinish() {
        // Failed answers start nothing; the toast depends on the code.
        assertNull(answer(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("微信分享取消", ShadowToast.getTextOfLatestToast());
        assertNull(answer(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_AUTH_DENIED));
        assertEquals("微信分享拒绝", ShadowToast.getTextOfLatestToast());
        // With isLogin set the entry uses login wording; -5 is neither cancel nor denied and gets
        // the error toast.
        WXDemoActivity.isLogin = true;
        assertNull(answer(new SendAuth.Resp(), -5));
        assertEquals("微信登录发生错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reusedEntryActivityHandlesTheNextAnswer() {
        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        WXDemoActivity.isLogin = true;
        // Built first with an empty Intent, then the answer arrives through newIntent, so the
        // entry must handle answers given to an activity already running.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup()
                .newIntent(new Intent().putExtra(WXAPIFactory.EXTRA_RESP, denied));
        assertEquals("微信登录拒绝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWeChatNothingIsSent() {
        // With WeChat removed the installed check fails: the activity toasts and sends no request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(WXAPIFactory.WECHAT_PACKAGE);
        WXDemoActivity activity = demo("login");
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
