/*
 * Hosts a WebView that renders a payment form and reports one boolean to
 * AlipayWebPayHelper.complete under the intent's request id. Every navigation, including those
 * from popup windows, goes through handleUrl. A URL containing the return marker finishes with
 * success, and http(s) stays in the page. Any other scheme is started as an external intent while
 * a loading panel covers the page. If no app is launched within 3.5 s, showH5Fallback reveals the
 * page instead. After a launch, the following onPause and onResume pair finishes with success. The
 * completed flag lets finishWithResult and onDestroy signal the helper at most once.
 */
package org.telegram.messenger.translate.membership;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

/**
 * 内嵌支付宝网页支付。
 * <ol>
 *     <li>WebView 加载 pay_form_html（带移动端 UA）</li>
 *     <li>非 http(s) scheme → 吊起支付宝 App（intent URI 优先，其次包名兜底）</li>
 *     <li>回到本 App → onResume 自动完成；return URL 也会完成</li>
 * </ol>
 */
public class AlipayWebPayActivity extends Activity {

    /** Android 上拉起支付宝的常见应用包名（兜底） */
    private static final String[] ALIPAY_PACKAGES = {
            "com.eg.android.AlipayGphone",
            "hk.alipay.wallet",
    };

    /**
     * Bound in onCreate only after the intent checks pass, so they stay null on the early-exit
     * path; onBackPressed checks webView, and the other users run only after navigation has begun.
     */
    private WebView webView;
    private ProgressBar topProgress;
    private View loadingPanel;
    private TextView loadingText;

    /**
     * Key into AlipayWebPayHelper's waiting map; when empty, onDestroy skips reporting and
     * complete ignores the call.
     */
    private String requestId = "";
    /**
     * Matched case-insensitively as a substring of any URL; replaced by the trimmed return_marker
     * extra when one is supplied.
     */
    private String returnMarker = "/pay/return";
    /** true=已吊起支付宝 App */
    private boolean launchedAlipay;
    /**
     * Armed in onPause only after a launch, so onResume can tell a return from the external app
     * apart from the activity's first start.
     */
    private boolean waitingReturnFromAlipay;
    /**
     * Once true, finishWithResult only calls finish and onDestroy reports nothing more.
     */
    private boolean completed;
    /**
     * Set when the return page is seen; onBackPressed and onDestroy report it as success.
     */
    private boolean reachedReturn;
    /**
     * True once the page is shown to the user; it also gates the top progress bar and back
     * navigation inside the WebView.
     */
    private boolean showingH5Fallback;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires 3.5 s after loading starts and reveals the page, but only if no app was launched, the
     * page is not already shown, and nothing has finished.
     */
    private final Runnable fallbackRunnable = () -> {
        if (!launchedAlipay && !showingH5Fallback && !completed) {
            Log.w("AlipayWebPay", "scheme timeout, show H5 fallback");
            showH5Fallback();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lingo_activity_alipay_web_pay);
        findViewById(R.id.webPayRoot).setBackgroundColor(Color.WHITE);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);

        requestId = getIntent().getStringExtra("request_id");
        if (requestId == null) {
            requestId = "";
        }
        String marker = getIntent().getStringExtra("return_marker");
        if (!TextUtils.isEmpty(marker)) {
            returnMarker = marker.trim();
        }
        String html = getIntent().getStringExtra("pay_form_html");
        if (html == null) {
            html = "";
        }
        // Either missing value ends the activity with false before any view is bound.
        if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(html)) {
            finishWithResult(false);
            return;
        }

        loadingPanel = findViewById(R.id.webPayLoading);
        loadingText = findViewById(R.id.tvWebPayLoading);
        topProgress = findViewById(R.id.progressWebPay);
        webView = findViewById(R.id.webPayView);

        // Popup windows are allowed here and served by onCreateWindow below, so a form that opens
        // a new window still passes through handleUrl.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportMultipleWindows(true);
        // 使用通用移动端 Chrome UA
        final String mobileUa =
                "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36";
        settings.setUserAgentString(mobileUa);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress is ignored while the loading panel covers the page.
                if (showingH5Fallback) {
                    topProgress.setVisibility(newProgress > 0 && newProgress < 100 ? View.VISIBLE : View.GONE);
                    topProgress.setProgress(newProgress);
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Each popup gets a fresh WebView that is never added to the layout, so it can
                // only launch an app or hit the return page through handleUrl, not show content.
                if (resultMsg == null || !(resultMsg.obj instanceof WebView.WebViewTransport)) return false;
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                WebView sub = new WebView(AlipayWebPayActivity.this);
                sub.getSettings().setJavaScriptEnabled(true);
                sub.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                        String url = r != null && r.getUrl() != null ? r.getUrl().toString() : "";
                        return handleUrl(url);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, String url) {
                        return handleUrl(url == null ? "" : url);
                    }
                });
                transport.setWebView(sub);
                resultMsg.sendToTarget();
                return true;
            }
        });
        // Both overloads route to handleUrl, since older Android versions call the String form;
        // returning true cancels the WebView's own load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request != null && request.getUrl() != null ? request.getUrl().toString() : "";
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url == null ? "" : url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Checked on page start and finish too, so a load whose URL contains the marker
                // ends the flow even when shouldOverrideUrlLoading was not called for it; repeat
                // hits are absorbed by completed.
                if (!TextUtils.isEmpty(url) && isReturnUrl(url)) {
                    reachedReturn = true;
                    finishWithResult(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!TextUtils.isEmpty(url) && isReturnUrl(url)) {
                    reachedReturn = true;
                    finishWithResult(true);
                }
            }
        });

        // Started before the load, so a form that redirects to an app scheme quickly cancels it in
        // openAlipayOrExternal.
        mainHandler.postDelayed(fallbackRunnable, 3500);
        // Relative links and form actions in the HTML resolve against this fixed https base URL.
        webView.loadDataWithBaseURL("https://www.paysite.example/", html, "text/html", "UTF-8", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only on the first resume after a pause that followed a launch, since the flag is
        // cleared here. Coming back from the external app finishes with true after 400 ms, unless
        // something else finished first.
        if (waitingReturnFromAlipay && launchedAlipay && !completed) {
            waitingReturnFromAlipay = false;
            loadingText.setText(LocaleController.getString(R.string.LingoAlipayReturning));
            mainHandler.postDelayed(() -> {
                if (!completed) {
                    finishWithResult(true);
                }
            }, 400);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also after the in-page fallback: the page may still open the Alipay app by its link.
        if (launchedAlipay && !completed) {
            // Armed here and not in onAlipayLaunched, because startActivity is called while this
            // activity is still resumed, and onResume must act only after the pause it causes.
            waitingReturnFromAlipay = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps back inside the visible page first; otherwise it ends the flow, reporting
        // success if the return page was reached or an app was launched.
        if (showingH5Fallback && webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finishWithResult(reachedReturn || launchedAlipay);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks are dropped first, so the fallback or the delayed finish cannot touch
        // a destroyed activity. If the activity goes away without finishWithResult, the helper is
        // still released here, so its waiting thread does not sit until its timeout.
        mainHandler.removeCallbacksAndMessages(null);
        if (!completed && !TextUtils.isEmpty(requestId)) {
            AlipayWebPayHelper.complete(requestId, reachedReturn || launchedAlipay);
            completed = true;
        }
        super.onDestroy();
    }

    /**
     * @return true=已拦截
     */
    private boolean handleUrl(String url) {
        // Returns true when the navigation was consumed (finished or handed to an app) and false
        // to let the WebView load it; empty URLs pass through.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Log.i("AlipayWebPay", "nav url=" + (url.length() > 180 ? url.substring(0, 180) : url));

        if (isReturnUrl(url)) {
            reachedReturn = true;
            finishWithResult(true);
            return true;
        }

        String lower = url.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return false;
        }

        // 所有非 http(s) 链接交给支付宝或外部应用
        return openAlipayOrExternal(url);
    }

    /**
     * 吊起支付宝或外部应用；失败时显示 H5 兜底。
     */
    private boolean openAlipayOrExternal(String url) {
        // Every path returns true, so the WebView never tries to load a non-http scheme itself,
        // even when launching fails.
        try {
            Intent intent = buildLaunchIntent(url);
            // An unparseable URL cancels the navigation silently and leaves the fallback timer
            // running.
            if (intent == null) {
                return true;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Cancelling the timer before startActivity keeps the page hidden behind the loading
            // panel while the app opens.
            mainHandler.removeCallbacks(fallbackRunnable);
            startActivity(intent);
            onAlipayLaunched();
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("AlipayWebPay", "Alipay not found for url=" + (url.length() > 120 ? url.substring(0, 120) : url));
            // When no activity matches, the known packages are tried next; only if they also fail
            // is the page shown with a toast.
            if (tryAlipayPackageFallback(url)) {
                mainHandler.removeCallbacks(fallbackRunnable);
                onAlipayLaunched();
                return true;
            }
            Toast.makeText(this, LocaleController.getString(R.string.LingoAlipayAppMissing), Toast.LENGTH_LONG).show();
            showH5Fallback();
            return true;
        } catch (Exception e) {
            // Any other failure, such as a SecurityException from startActivity, shows the page
            // directly without the package retry.
            Log.e("AlipayWebPay", "open scheme failed", e);
            Toast.makeText(this, LocaleController.getString(R.string.LingoAlipayAppOpenFailed), Toast.LENGTH_SHORT).show();
            showH5Fallback();
            return true;
        }
    }

    /** 跳出后盖 loading；回来后等支付宝结果 */
    private void onAlipayLaunched() {
        // Clearing waitingReturnFromAlipay means only the pause caused by this launch arms the
        // return check.
        launchedAlipay = true;
        waitingReturnFromAlipay = false;
        loadingPanel.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        loadingText.setText(LocaleController.getString(R.string.LingoAlipayOpenedWaiting));
    }

    private void showH5Fallback() {
        // Does nothing if the page is already shown or the flow has finished; afterwards the timer
        // can no longer fire.
        if (showingH5Fallback || completed) {
            return;
        }
        showingH5Fallback = true;
        mainHandler.removeCallbacks(fallbackRunnable);
        loadingPanel.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    private Intent buildLaunchIntent(String url) {
        try {
            // intent: URIs lose any explicit component and selector and gain CATEGORY_BROWSABLE,
            // so they reach only browsable activities matching the intent; other schemes become a
            // plain ACTION_VIEW, and parse errors give null.
            if (url.startsWith("intent:") || url.startsWith("Intent:")) {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                return intent;
            }
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 按支付宝包名逐个尝试打开，最后不限包名再试一次。
     */
    private boolean tryAlipayPackageFallback(String url) {
        List<String> tryUrls = new ArrayList<>();
        try {
            Intent parsed = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            if (parsed.getData() != null) {
                tryUrls.add(parsed.getData().toString());
            }
        } catch (Exception ignore) {
        }
        if (url.regionMatches(true, 0, "alipays:", 0, 8)
                || url.regionMatches(true, 0, "alipay:", 0, 7)) {
            tryUrls.add(url);
        }
        // For each candidate, each listed package is tried in order, then an unrestricted
        // ACTION_VIEW; the first startActivity that does not throw wins, and no candidates means
        // false.
        for (String tryUrl : tryUrls) {
            for (String pkg : ALIPAY_PACKAGES) {
                try {
                    Intent alipay = new Intent(Intent.ACTION_VIEW, Uri.parse(tryUrl));
                    alipay.setPackage(pkg);
                    alipay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(alipay);
                    return true;
                } catch (Exception ignore) {
                }
            }
            try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tryUrl));
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(viewIntent);
                return true;
            } catch (Exception ignore) {
            }
        }
        return false;
    }

    private boolean isReturnUrl(String url) {
        // Matching is case-insensitive over the whole URL, query string included, and the default
        // /pay/return still matches when a custom marker is set.
        if (!TextUtils.isEmpty(returnMarker) && url.toLowerCase().contains(returnMarker.toLowerCase())) {
            return true;
        }
        return url.toLowerCase().contains("/pay/return".toLowerCase());
    }

    /**
     * The parameter shadows the field, so the reported result is the argument. On a second call
     * this method only finishes again.
     */
    private void finishWithResult(boolean reachedReturn) {
        if (completed) {
            finish();
            return;
        }
        completed = true;
        mainHandler.removeCallbacksAndMessages(null);
        AlipayWebPayHelper.complete(requestId, reachedReturn);
        finish();
    }
}
