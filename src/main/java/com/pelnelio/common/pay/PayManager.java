package com.pelnelio.common.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.pelnelio.MoneyGuest.R;
import com.pelnelio.base.component.BailinToast;
import com.pelnelio.common.check.ThreeInstallCheck;
import com.easyndk.classes.AndroidNDKHelper;
import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PayManager {

    /**
     * The message `what` that carries an H5PayResultModel in obj, and the only case the Handler
     * acts on.
     */
    private static final int SDK_PAY_FLAG = 1;  //手机支付flag

    private static PayManager mPayManager = null;
    /**
     * Set only by the weixin entry point; ntfPayFailed and the Handler's toasts use it.
     */
    private static Activity mAppActivity = null;
    /**
     * Built once on the UI thread and kept for every later call.
     */
    private static Handler mHandler = null;
    /**
     * Trimmed body of the first GET; it is the address requested by the second GET.
     */
    private static String m_strWeixinOrderURL = "";
    /**
     * The URL passed to the weixin entry point, used as the first request's address and as the
     * second request's referer.
     */
    private static String m_strWeixinPayURLRef = "";
    /**
     * Holds the last result delivered to the Alipay callback.
     */
    private static H5PayResultModel h5Zfbresult=null;

    /**
     * Creates the instance on the first call and returns that same one afterwards; all state sits
     * in static fields, so it is shared in any case.
     */
    @SuppressLint("HandlerLeak")
    public static PayManager getInstance(){

        if ( mPayManager ==null ) {
            mPayManager = new PayManager();
        }

        return mPayManager;
    }

    /**
     * Entry point for the Alipay H5 flow, where params is the page URL to load. Both steps post to
     * the UI thread, so the call returns before the dialog appears.
     */
    public void payMaYunH5(Activity activity, String params) {

        System.out.println(params);

        createMaYunHandler(activity);

        showMaYunWebView(activity, params);

    }

    private void createMaYunHandler(Activity activity ) {

        // Handler() binds to the looper of the thread that constructs it, so it is built inside
        // runOnUiThread to get the main looper.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Only the first call builds the Handler; later calls keep the existing one.
                if (mHandler==null) {
                    mHandler = new Handler() {
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case SDK_PAY_FLAG: {

                                    H5PayResultModel payResult = (H5PayResultModel) msg.obj;
                                    String returnUrl = payResult.getReturnUrl();

                                    /**
                                     * resultCode 为 "9000" 表示支付成功
                                     */
                                    String resultCode = payResult.getResultCode();
                                    // A resultCode of "9000" gets the success toast; any other
                                    // code, null included, gets the failure toast.
                                    if (TextUtils.equals(resultCode, "9000")) {
                                        Toast.makeText(mAppActivity, "支付成功", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(mAppActivity, "支付失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                    };
                }


            }
        });

    }

    private void showMaYunWebView(final Activity activity, final String strUrl){

        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = activity.getLayoutInflater();
                // Both flows inflate this layout, so it must contain button1, progressBar1 and
                // bl_wx_h5_pay.
                View layout = inflater.inflate(R.layout.bl_load_wxh5_page, null);
                builder.setView(layout);
                final AlertDialog dlg = builder.create();
                Button button = layout.findViewById(R.id.button1);
                final ProgressBar mProgressBar = layout.findViewById(R.id.progressBar1);
                mProgressBar.requestLayout();
                final WebView m_webView = layout.findViewById(R.id.bl_wx_h5_pay);
                button.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0)
                    {
                        // The close button only cancels the dialog; no result is sent to the
                        // native layer.
                        dlg.cancel();
                    }
                });
                dlg.show();

                if (m_webView != null)
                {
                    m_webView.setHorizontalScrollBarEnabled(false);
                    m_webView.setBackgroundColor(Color.TRANSPARENT);
                    // With no cache and no app cache, each load goes to the network; JavaScript is
                    // enabled for the pay page's scripts.
                    m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    m_webView.getSettings().setAppCacheEnabled(false);
                    m_webView.getSettings().setJavaScriptEnabled(true);
                    m_webView.loadUrl(strUrl);
                    m_webView.setWebViewClient(new WebViewClient(){
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                            // Any URL starting with "http", https included, goes to PayTask; other
                            // schemes fall through and are dropped, because the method still
                            // returns true.
                            if (url.startsWith("http") || url.startsWith("https")) {
                                /**
                                 * 通过 payInterceptorWithUrl 拦截支付宝支付链接
                                 */
                                final PayTask task = new PayTask(activity);
                                // payInterceptorWithUrl returns whether it took the URL as an
                                // Alipay pay link, and the callback fires later with the result.
                                boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                                    @Override
                                    public void onPayResult(final H5PayResultModel result) {
                                        h5Zfbresult=result;
                                        final String url = result.getReturnUrl();
                                        String resultCode = result.getResultCode();
                                        // For example, code "9000" sends
                                        // {"message":"支付成功","ret":"0"}, while any other code sends
                                        // ret "-1" with the failed-or-cancelled message.
                                        if (TextUtils.equals(resultCode, "9000")) {
                                            JSONObject jsonObj1 = new JSONObject();
                                            try {
                                                jsonObj1.put("message", "支付成功");
                                                jsonObj1.put("ret", "0");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            AndroidNDKHelper.SendMessageWithParameters("zfbPayResult", jsonObj1, activity);
                                        } else {
                                            JSONObject jsonObj1 = new JSONObject();
                                            try {
                                                jsonObj1.put("message", "支付失败或取消支付");
                                                jsonObj1.put("ret", "-1");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            AndroidNDKHelper.SendMessageWithParameters("zfbPayResult", jsonObj1, activity);
                                        }

                                        // 支付宝回跳到原网页
                                        if (!TextUtils.isEmpty(url) ) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    m_webView.loadUrl(url);
                                                }
                                            });
                                        }
                                    }
                                });

                                /**
                                 * 判断是否成功拦截
                                 * 若成功拦截，则无需继续加载该URL；否则继续加载
                                 */
                                if (!isIntercepted) {
                                    view.loadUrl(url);
                                } else {
                                    dlg.cancel();
                                }
                            }

                            return true;
                        }
                    });
                }
            }
        });

    }

    /**
     * Entry point for the weixin H5 flow, where params is the order endpoint URL. If the app is
     * missing, only a toast is shown and no state is stored.
     */
    public void payMaHuaTengH5(Activity activity, String params) {

        if ( !ThreeInstallCheck.isWeixinAvilible(activity) ) {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    BailinToast.showBailinToast(activity, "请先安装微信", 3);
                }
            });
        } else {
            System.out.println(params);
            // These are stored before sendHttpRequest because the request chain and ntfPayFailed
            // read these statics rather than parameters.
            mAppActivity = activity;
            m_strWeixinPayURLRef = params;
            // Both GETs run on the calling thread and block it until the dialog is posted or an
            // exception ends the chain.
            sendHttpRequest(params);
        }
    }

    /**
     * The trimmed body of this GET becomes the order URL, and the chain continues into
     * RequestHttpWithReferer. Any exception, such as a malformed URL or an I/O error, ends the
     * chain in ntfPayFailed.
     */
    private void sendHttpRequest(String params)
    {
        // 创建HttpClient对象
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(params);
        try
        {
            // 获取HttpResponse实例
            HttpResponse httpResponse = httpClient.execute(httpGet);
            String response = EntityUtils.toString(
                    httpResponse.getEntity(), "utf-8");
            if (response != null)
            {
                System.out.println(response.trim());
                // Trimming removes surrounding whitespace or newlines so they are not carried into
                // the URL of the next request.
                m_strWeixinOrderURL = response.trim();

                RequestHttpWithReferer();
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
            ntfPayFailed();
        }

    }

    /**
     * The body of this response is HTML markup rather than a URL, and it is passed on to be
     * rendered directly.
     */
    private void RequestHttpWithReferer()
    {
        // 创建HttpClient对象
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(m_strWeixinOrderURL);
        httpGet.setHeader("referer", m_strWeixinPayURLRef);
        try
        {
            // 获取HttpResponse实例
            HttpResponse httpResponse = httpClient.execute(httpGet);
            String response = EntityUtils.toString(
                    httpResponse.getEntity(), "utf-8");
            if (response != null)
            {
                showMaHuaTengWebView(mAppActivity, response);
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
            ntfPayFailed();
        }

    }

    /**
     * Posts the failure toast to the UI thread, because the catch blocks that call it run on the
     * request thread.
     */
    private void ntfPayFailed()
    {
        mAppActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(mAppActivity, "支付失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showMaHuaTengWebView(final Activity activity, final String strUrl){

        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = activity.getLayoutInflater();
                View layout = inflater.inflate(R.layout.bl_load_wxh5_page, null);
                builder.setView(layout);
                final AlertDialog dlg = builder.create();
                Button button = layout.findViewById(R.id.button1);
                final ProgressBar mProgressBar = layout.findViewById(R.id.progressBar1);
                mProgressBar.requestLayout();
                final WebView m_webView = layout.findViewById(R.id.bl_wx_h5_pay);
                button.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0)
                    {
                        dlg.cancel();
                    }
                });
                dlg.show();

                if (m_webView != null)
                {
                    m_webView.setHorizontalScrollBarEnabled(false);
                    m_webView.setBackgroundColor(Color.TRANSPARENT);
                    m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    m_webView.getSettings().setAppCacheEnabled(false);
                    m_webView.getSettings().setJavaScriptEnabled(true);
                    // strUrl holds the fetched HTML, so it is loaded as data rather than as an
                    // address.
                    m_webView.loadDataWithBaseURL(null, strUrl, "text/html", "utf-8", null);
                    m_webView.setWebViewClient(new WebViewClient(){
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                            boolean bConsume = false;
                            if (url.startsWith("weixin://wap/pay?")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                activity.startActivity(intent);
                                dlg.cancel();
                                bConsume = true;
                            } else
                                bConsume = super.shouldOverrideUrlLoading(view, url);

                            return bConsume;
                        }
                    });
                }
            }
        });

    }

}
