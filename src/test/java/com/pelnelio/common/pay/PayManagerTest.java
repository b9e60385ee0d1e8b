/*
 * Robolectric tests for the two web payment flows of PayManager, run on a live AppActivity against
 * a local TestHost. Each test starts a payment and takes the latest AlertDialog. It feeds links to
 * the client of the dialog's WebView through openLink, then checks whether the dialog shows, what
 * the WebView last loaded, the toasts, and the zfbPayResult messages sent to the game. PayTask's
 * paid flag is static and shared, so tearDown resets it as well as stopping the server.
 */
package com.pelnelio.common.pay;

import static com.pelnelio.common.TestHost.gameMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.pelnelio.MoneyGuest.R;
import com.pelnelio.common.TestHost;

import java.nio.charset.StandardCharsets;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {
    /**
     * A fresh host is made for each test and stopped in tearDown; tests put response bodies in its
     * files map and read back its requests and headers.
     */
    private TestHost server;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestHost();
        // setup() takes the activity through create, start and resume, so PayManager has a visible
        // activity to show its dialog on.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // setPaid is static state on PayTask; resetting it keeps the paid result of one test from
        // changing the next.
        PayTask.setPaid(false);
        server.stop();
    }

    /**
     * Both pay flows are expected to put their page in the WebView with the bl_wx_h5_pay id.
     */
    private static WebView webView(AlertDialog dialog) {
        return (WebView) dialog.findViewById(R.id.bl_wx_h5_pay);
    }

    /**
     * Calls the client that the dialog installed, as the WebView would when a link is followed;
     * true means the client took the url over, whether it loaded the url itself or handed it
     * elsewhere.
     */
    private static boolean openLink(AlertDialog dialog, String url) {
        WebView view = webView(dialog);
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void alipayLinkIsPaidThroughTheServiceAndClosesTheDialog() throws Exception {
        // A link with this cashier address is the one the test expects to be treated as the
        // payment step, not as a page to show.
        String cashier = "https://mclient.alipay.com/cashier/mobilepay.htm?order=1";
        PayManager.getInstance().payMaYunH5(activity, server.url("/alipay"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog opens by loading the given url directly.
        assertEquals(server.url("/alipay"), shadowOf(webView(dialog)).getLastLoadedUrl());

        // a page link that is no payment opens in the dialog
        assertTrue(openLink(dialog, server.url("/alipay/next")));
        assertTrue(dialog.isShowing());
        assertEquals(server.url("/alipay/next"), shadowOf(webView(dialog)).getLastLoadedUrl());

        // While PayTask is unpaid, the cashier link closes the dialog and the last game message is
        // the failure result with ret -1.
        assertTrue(openLink(dialog, cashier));
        assertFalse(dialog.isShowing());
        assertEquals("zfbPayResult {\"message\":\"支付失败或取消支付\",\"ret\":\"-1\"}",
                gameMessages().get(gameMessages().size() - 1));

        // Second round: with PayTask paid the result has ret 0, and the return_url carried
        // Uri-encoded in the cashier link is then loaded in the dialog's WebView.
        PayTask.setPaid(true);
        PayManager.getInstance().payMaYunH5(activity, server.url("/alipay"));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        openLink(dialog, cashier + "&return_url=" + Uri.encode(server.url("/done")));
        assertEquals("zfbPayResult {\"message\":\"支付成功\",\"ret\":\"0\"}",
                gameMessages().get(gameMessages().size() - 1));
        assertEquals(server.url("/done"), shadowOf(webView(dialog)).getLastLoadedUrl());

        // Third round: clicking the button1 view dismisses the dialog without any link being
        // followed.
        PayManager.getInstance().payMaYunH5(activity, server.url("/alipay"));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.button1).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void weixinPayNeedsWeixinInstalled() {
        // No weixin package is installed here, so the flow must stop before any request reaches
        // the server and before a dialog appears.
        PayManager.getInstance().payMaHuaTengH5(activity, server.url("/wxpay"));
        // The toast is posted through the main looper, so the looper is idled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Registering a PackageInfo under this package name with the shadow package manager makes the
     * app look installed to the flow's check.
     */
    private void installWeixin() {
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weixin);
    }

    @Test
    public void weixinPayThatCannotReachItsOrderTellsTheUser() throws Exception {
        installWeixin();
        // A host stopped right after it is made gives a url that nothing answers, so the first
        // fetch fails.
        TestHost gone = new TestHost();
        gone.stop();
        PayManager.getInstance().payMaHuaTengH5(activity, gone.url("/wxpay"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Second case: the /wxpay body now names the dead host's /order url, so the first fetch
        // works but the order fetch fails, giving the same toast and still no dialog.
        server.files.put("/wxpay", gone.url("/order").getBytes(StandardCharsets.UTF_8));
        PayManager.getInstance().payMaHuaTengH5(activity, server.url("/wxpay"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void weixinPayShowsTheOrderPageAndOpensWeixin() {
        installWeixin();
        String page = "<html><a href=\"weixin://wap/pay?prepayid=42\">pay</a></html>";
        // The /wxpay response is the order url plus a newline; the order request still arrives at
        // /order, so the line end does not end up in the requested path.
        server.files.put("/wxpay", (server.url("/order") + "\n").getBytes(StandardCharsets.UTF_8));
        server.files.put("/order", page.getBytes(StandardCharsets.UTF_8));

        PayManager.getInstance().payMaHuaTengH5(activity, server.url("/wxpay"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The order page is shown through loadDataWithBaseURL rather than by url, and its request
        // must carry the /wxpay url as referer.
        assertEquals(page, shadowOf(webView(dialog)).getLastLoadDataWithBaseURL().data);
        assertEquals(server.url("/wxpay"), server.headers.get("/order").getFirst("referer"));

        assertTrue(openLink(dialog, "weixin://wap/pay?prepayid=42"));
        Intent weixinPay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, weixinPay.getAction());
        assertEquals("weixin://wap/pay?prepayid=42", weixinPay.getDataString());
        assertFalse(dialog.isShowing());
    }
}
