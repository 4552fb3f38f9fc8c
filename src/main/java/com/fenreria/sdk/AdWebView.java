/*
 * A WebView for ad pages that installs its own WebViewClient and WebChromeClient, forwards their
 * calls to optional user-supplied clients, and reports page lifecycle to a WebViewListener. attach
 * must come first: it stores the activity weakly, takes the placeholder and progress views, and
 * builds the clients once; startLoad then records the origin URL and its web level and loads it.
 * The page callbacks and the invalidate override share committed, loading, originLoaded,
 * currentUrl and errorUrl to decide what the listener hears and when the page is blanked and
 * hidden. Native code reaches the page through callJs, and page script reaches native code through
 * named bridges whose calls run on the UI thread.
 */
package com.fenreria.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenreria.sdk.core.IntentLauncher;
import com.fenreria.sdk.core.activity.ActivityResultListener;
import com.fenreria.sdk.core.activity.ResultActivity;
import com.fenreria.sdk.core.web.jsbridge.GsonJsRequestParser;
import com.fenreria.sdk.core.web.jsbridge.JsBridge;
import com.fenreria.sdk.core.web.jsbridge.JsTarget;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class AdWebView extends WebView implements AppWebViewClient.WebClientOwner, ActivityResultListener {
    private static final String TAG = AdWebView.class.getSimpleName();
    /**
     * Set only by startLoad and returned by getStartOriginUrl.
     */
    protected String startOriginUrl;
    protected WebViewListener listener;
    /**
     * True once the current load has been reported as visible; onPageStarted resets it, so
     * onPageCommitVisible2 fires at most once per load, from onPageCommitVisible or from
     * invalidate, whichever sees the page first.
     */
    private boolean committed = false;
    private boolean destroyed = false;
    /**
     * True from onPageStarted until onPageFinished, or until invalidate first sees drawn content;
     * the notify methods skip their JS calls while it is set.
     */
    private boolean loading = false;
    /**
     * Becomes true when a page matching originUrl finishes and never goes back; until then,
     * navigations the base client consumes are reported as redirects.
     */
    private boolean originLoaded = false;
    /**
     * Read only in initWebView, so allowPermission must be called before the first attach to reach
     * the client.
     */
    private boolean permissionAllowed = false;
    private ProgressBar progressBar;
    private View placeholderView;
    private String originUrl;
    private long startWebLevel;
    /**
     * URL of the last failed main load. It is cleared when a new page starts and is used to blank
     * that page if a title for it arrives later.
     */
    private String errorUrl;
    /**
     * Updated on each page start; the request-based error callback and invalidate compare against
     * it to ignore subresources and stale pages.
     */
    private String currentUrl;
    private final GsonJsRequestParser requestParser = new GsonJsRequestParser();
    /**
     * Keeps every name passed to addJavascriptInterface so that destroy can remove each one; a
     * repeated name replaces the stored bridge.
     */
    private final Map<String, JsBridgeInterface> jsInterfaces = new HashMap<>();
    /**
     * Pending file-chooser callbacks; onActivityResult answers each one once and then clears it.
     */
    private ValueCallback<Uri> uploadCallback;
    private ValueCallback<Uri[]> uploadCallbackArray;
    /**
     * The chrome client actually installed on the view; a client passed to setWebChromeClient only
     * receives the calls forwarded from here.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {
        public void onProgressChanged(WebView webView, int progress) {
            super.onProgressChanged(webView, progress);
            if (progressBar != null) {
                progressBar.setProgress(progress);
                // Hidden at 100 and shown for any lower value; for example, 40 keeps it visible.
                progressBar.setVisibility(progress == 100 ? View.INVISIBLE : View.VISIBLE);
            }
            if (destroyed) {
                return;
            }

            if (userChromeClient != null) {
                userChromeClient.onProgressChanged(webView, progress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            String url = view.getUrl();
            // Titles that contain the page URL are ignored, so only other titles reach the
            // listener and the user chrome client.
            if (url != null && title != null && !title.contains(url)) {
                if (!destroyed) {
                    // A title for the URL that failed must not bring the error page back, so the
                    // body is emptied and the view hidden again.
                    if (DomainUtils.isSameUrl(url, errorUrl)) {
                        // 清空页面内容
                        view.loadUrl("javascript:document.body.innerHTML=''");
                        view.setVisibility(View.GONE);
                    }

                    WebViewListener listener = AdWebView.this.listener;
                    if (listener != null) {
                        listener.onTitleReceived(title);
                    }
                }

                if (!destroyed && userChromeClient != null) {
                    userChromeClient.onReceivedTitle(view, title);
                }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            uploadCallbackArray = filePathCallback;
            String mime = "*/*";
            if (fileChooserParams.getAcceptTypes().length > 0) {
                mime = fileChooserParams.getAcceptTypes()[0];
            }

            openFilePicker(mime, fileChooserParams.isCaptureEnabled());
            return true;
        }
    };
    private AppWebViewClient client;
    private WebViewClient userWebViewClient;
    private WebChromeClient userChromeClient;
    /**
     * Downloads are not fetched here: the URL goes to whatever app handles ACTION_VIEW. A missing
     * activity, a destroyed view or a failed launch drops the download without any report.
     */
    private final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Activity activity = activityRef != null ? activityRef.get() : null;
            if (activity == null) {
                return;
            }

            if (destroyed) {
                return;
            }

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
            }
        }
    };
    /**
     * Weak so that the view does not keep the activity alive; it stays null until attach, which is
     * why several readers check it first.
     */
    private WeakReference<Activity> activityRef;

    public AdWebView(Context context) {
        super(configuredContext(context));
    }

    /**
     * On API 21 and 22 only, the WebView is built on a context created from an empty
     * Configuration; on every other level the given context is used unchanged.
     */
    private static Context configuredContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Configuration conf = new Configuration();
            return context.createConfigurationContext(conf);
        } else {
            return context;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the request code openFilePicker uses. A cancel or missing data gives a null file,
        // and the array callback then receives null, not an empty array. Both callbacks are
        // cleared so that the page can open the chooser again.
        if (requestCode == 101) {
            Uri file = data != null && resultCode == Activity.RESULT_OK
                    ? data.getData() : null;
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(file);
                uploadCallback = null;
            }
            if (uploadCallbackArray != null) {
                uploadCallbackArray.onReceiveValue(file != null
                        ? new Uri[]{file} : null);
                uploadCallbackArray = null;
            }
        }
    }

    private void openFilePicker(String mime, boolean capture) {
        // When the activity has been collected, this returns without starting a picker.
        Activity context = activityRef.get();
        if (context == null) {
            return;
        }
        // ACTION_PICK over the external images collection, typed with the requested MIME type.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mime);
        // Only a ResultActivity can route the result back to this view; any other activity, or a
        // launch that throws, falls through to the cancel path below.
        if (context instanceof ResultActivity) {
            try {
                // The result will be received by onActivityResult
                ((ResultActivity) context).startForResult(intent, 101, this);
                return;
            } catch (Exception e) {
            }
        }

        // No picker started: answer the page with no file, so that its later file inputs work
        onActivityResult(101, Activity.RESULT_CANCELED, null);
    }

    /**
     * Walks the array through java.lang.reflect.Array, so object arrays and primitive arrays are
     * both handled. Each element goes through toJsLiteral, so nested arrays recurse; for example,
     * new int[][]{{1},{2,3}} becomes [[1],[2,3]].
     */
    private static String toJsArrayString(Object array) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < Array.getLength(array); i++) {
            if (i > 0) {
                sb.append(",");
            }
            Object item = Array.get(array, i);
            sb.append(toJsLiteral(item));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Strings become single-quoted literals and arrays become JS array literals. Anything else
     * goes through String.valueOf, so numbers and booleans appear as written and null becomes the
     * JS null.
     */
    private static String toJsLiteral(Object item) {
        if (item instanceof String) {
            // Escape so the value stays inside the quoted literal
            String escaped = ((String) item).replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            return "'" + escaped + "'";
        } else if (item instanceof Object[]
                || item instanceof boolean[]
                || item instanceof byte[]
                || item instanceof char[]
                || item instanceof short[]
                || item instanceof int[]
                || item instanceof long[]
                || item instanceof float[]
                || item instanceof double[]) {
            return toJsArrayString(item);
        }
        return String.valueOf(item);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        Activity activity = activityRef.get();
        // Each override calls super first so that AppWebViewClient keeps its own state, then
        // forwards to the user client. Several check destroyed again afterwards, because the user
        // callback may have destroyed the view.
        client = new AppWebViewClient(activity, this) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (destroyed) {
                    return;
                }

                if (userWebViewClient != null) {
                    userWebViewClient.onPageStarted(view, url, favicon);
                }

                if (destroyed) {
                    return;
                }

                // A new load clears any earlier error and the committed flag, shows the WebView
                // again and marks it as loading.
                currentUrl = url;
                errorUrl = null;

                if (placeholderView != null) {
                    placeholderView.setVisibility(View.GONE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                view.setVisibility(View.VISIBLE);

                committed = false;
                loading = true;

                boolean origin = DomainUtils.isSameUrl(url, originUrl);
                WebViewListener listener = AdWebView.this.listener;
                if (listener != null) {
                    listener.onPageStarted2(origin);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (destroyed) {
                    return;
                }
                if (userWebViewClient != null) {
                    userWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
                }

                if (destroyed || failingUrl == null) {
                    return;
                }

                WebViewListener listener = AdWebView.this.listener;
                if (listener != null) {
                    boolean origin = DomainUtils.isSameUrl(failingUrl, originUrl);
                    listener.onPageError(origin, errorCode, description, failingUrl);
                }

                errorUrl = failingUrl;

                if (placeholderView != null) {
                    placeholderView.setVisibility(View.VISIBLE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // 清空页面内容
                view.loadUrl("javascript:document.body.innerHTML=''");
                view.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!destroyed && userWebViewClient != null) {
                    userWebViewClient.onReceivedError(view, request, error);
                }

                String failingUrl = request.getUrl().toString();
                // This callback also fires for subresources, so only a failure of the URL
                // currently shown switches to the error state; a failed image on an otherwise
                // working page is ignored.
                if (destroyed || !DomainUtils.isSameUrl(failingUrl, currentUrl)) {
                    return;
                }

                boolean origin = DomainUtils.isSameUrl(failingUrl, originUrl);
                WebViewListener listener = AdWebView.this.listener;
                if (listener != null) {
                    listener.onPageError(origin, error.getErrorCode(),
                            error.getDescription().toString(), failingUrl);
                }

                errorUrl = failingUrl;

                if (placeholderView != null) {
                    placeholderView.setVisibility(View.VISIBLE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // 清空页面内容
                view.loadUrl("javascript:document.body.innerHTML=''");
                view.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // HTTP errors are only forwarded and never switch the view into the error state.
                if (!destroyed && userWebViewClient != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    userWebViewClient.onReceivedHttpError(view, request, errorResponse);
                }
            }

            // Shares committed with invalidate, so whichever of the two first sees the page drawn
            // sends the single onPageCommitVisible2 for this load.
            public void onPageCommitVisible(WebView webView, String url) {
                super.onPageCommitVisible(webView, url);
                if (destroyed) {
                    return;
                }

                if (userWebViewClient != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    userWebViewClient.onPageCommitVisible(webView, url);
                }

                if (!destroyed) {
                    boolean origin = DomainUtils.isSameUrl(url, originUrl);
                    if (!committed) {
                        WebViewListener listener = AdWebView.this.listener;
                        if (listener != null) {
                            listener.onPageCommitVisible2(origin);
                        }
                    }
                    committed = true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (destroyed) {
                    return;
                }

                if (userWebViewClient != null) {
                    userWebViewClient.onPageFinished(view, url);
                }

                if (destroyed) {
                    return;
                }

                loading = false;

                boolean origin = DomainUtils.isSameUrl(url, originUrl);
                WebViewListener listener = AdWebView.this.listener;
                if (listener != null) {
                    listener.onPageFinished2(origin);
                }

                // Only a finish of the origin URL sets originLoaded; finishes of other pages leave
                // it unchanged.
                if (origin) {
                    originLoaded = true;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                if (destroyed) {
                    return super.shouldInterceptRequest(webView, request);
                }

                if (userWebViewClient != null) {
                    WebResourceResponse response = userWebViewClient.shouldInterceptRequest(webView, request);
                    if (response != null) {
                        return response;
                    }
                }

                return super.shouldInterceptRequest(webView, request);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onLoadResource(WebView webView, String url) {
                super.onLoadResource(webView, url);
                if (destroyed) {
                    return;
                }

                if (userWebViewClient != null) {
                    userWebViewClient.onLoadResource(webView, url);
                }
            }

            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                if (destroyed) {
                    return super.shouldInterceptRequest(webView, url);
                }

                if (userWebViewClient != null) {
                    WebResourceResponse response = userWebViewClient.shouldInterceptRequest(webView, url);
                    if (response != null) {
                        return response;
                    }
                }

                return super.shouldInterceptRequest(webView, url);
            }

            // Decision order: the user client, then the listener's onUrlOverride, then market
            // links, then AppWebViewClient's permission and scheme handling. The first one that
            // returns true consumes the navigation.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!destroyed && userWebViewClient != null
                        && userWebViewClient.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }

                WebViewListener listener = AdWebView.this.listener;
                if (listener != null
                        && listener.onUrlOverride(view, url)) {
                    return true;
                }

                // 判断应用商店URL
                if (Pattern.compile("^market://details?\\S+$").matcher(url).find()) {
                    String packageName = "com.android.vending";
                    IntentLauncher.openInPackage(activityRef != null ? activityRef.get() : null, packageName, url);
                    listener = AdWebView.this.listener;
                    if (listener != null) {
                        listener.onMarketOpened();
                    }
                    return true;
                }

                // AppWebViewClient returns true when the current page's web level does not permit
                // the target, or when a non-network URL was handed to another app.
                boolean overridden = super.shouldOverrideUrlLoading(view, url);
                // A navigation consumed before the origin page has finished counts as a redirect
                // for the listener.
                if (overridden && !originLoaded) {
                    listener = AdWebView.this.listener;
                    if (listener != null) {
                        listener.onRedirect();
                    }
                }

                // 如果不是网络URL, 强制拦截
                if (!URLUtil.isNetworkUrl(url)) {
                    return true;
                }
                return overridden;
            }
        };

        // Applied once per view; text zoom 100 keeps page text at its authored size whatever the
        // system font scale.
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSettings.setSupportZoom(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(10L);
        webSettings.setTextZoom(100);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // The super setters are needed because this class overrides setWebViewClient and
        // setWebChromeClient to store user clients instead of installing them.
        super.setWebViewClient(client);
        super.setWebChromeClient(chromeClient);
        super.setDownloadListener(downloadListener);

        // The permission flag is passed to the client only here, so a later allowPermission call
        // does not reach it.
        if (permissionAllowed) {
            client.setPermissionGranted();
        }

        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Can be called again to change the activity and views, but the client is built only on the
     * first call and keeps the first activity as its context.
     */
    public void attach(Activity activity, View placeholder, ProgressBar progressBar) {
        activityRef = new WeakReference<>(activity);
        this.placeholderView = placeholder;
        this.progressBar = progressBar;

        if (placeholder != null) {
            placeholder.setVisibility(View.GONE);
        }
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
        if (client == null) {
            initWebView();
        }
    }

    /**
     * Requires attach first. It records the origin URL and the web level PermissionManager gives
     * it, which getStartWebLevel then returns, and it loads through the loadUrl override so that
     * the client learns the start URL.
     */
    public void startLoad(String url) {
        if (client == null) {
            Log.e(TAG, "startLoad, WebViewClient not initialized.");
            return;
        }

        this.startOriginUrl = url;
        this.originUrl = url;
        this.startWebLevel = PermissionManager.getInstance().getWebLevel(url);
        loadUrl(originUrl);
    }

    /**
     * Builds a call from literals; for example, callJs("f", "a", 2, true) runs f('a',2,true).
     * evaluateJavascript is used from KitKat on and a javascript: URL before that.
     */
    public void callJs(String method, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(method);
        sb.append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            Object arg = args[i];
            sb.append(toJsLiteral(arg));
        }

        sb.append(")");
        String jscode = sb.toString();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.evaluateJavascript(jscode, null);
        } else {
            this.loadUrl("javascript:" + jscode);
        }
    }

    /**
     * Page script reaches the target by calling name.jsbridge(message) on the registered object;
     * each message is parsed through the shared GsonJsRequestParser.
     */
    public void registerBridge(String name, JsTarget target) {
        JsBridge jsBridge = new JsBridge(target, requestParser);
        JsBridgeInterface bridge = new JsBridgeInterface(jsBridge, this);
        jsInterfaces.put(name, bridge);
        addJavascriptInterface(bridge, name);
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getStartOriginUrl() {
        return startOriginUrl;
    }

    public long getStartWebLevel() {
        return startWebLevel;
    }

    /**
     * Runs on every redraw and acts as a second check for visible content. Once the view shows
     * currentUrl with no error and a content height above 20, it clears loading, sends
     * onPageCommitVisible2 the first time for this load and hides the progress bar; a height of 15
     * returns early and 300 goes on.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (destroyed) {
            return;
        }

        String url = this.getUrl();
        if (url == null || this.getContentHeight() <= 20) {
            return;
        }

        if (!DomainUtils.isSameUrl(url, currentUrl)) {
            return;
        }

        if (errorUrl != null) {
            return;
        }

        if (!committed) {
            loading = false;

            boolean origin = DomainUtils.isSameUrl(url, originUrl);
            WebViewListener listener = this.listener;
            if (listener != null) {
                listener.onPageCommitVisible2(origin);
            }
        }

        if (DomainUtils.isSameUrl(url, this.errorUrl) && this.getVisibility() == View.VISIBLE) {
            // Clean content if error
            this.loadUrl("javascript:document.body.innerHTML=''");
            this.setVisibility(View.GONE);
        }
        if (progressBar != null && this.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        committed = true;
    }

    /**
     * Every load, including the javascript: URLs from callJs and from the blanking calls, is
     * passed to the client, but setStartUrl keeps only the first one.
     */
    @Override
    public void loadUrl(String url) {
        if (client != null) {
            client.setStartUrl(url);
        }
        super.loadUrl(url);
    }

    public void setOnActionListener(WebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Stores the client for forwarding; the installed chrome client stays the internal one.
        this.userChromeClient = client;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Stores the client for forwarding; the installed client stays the internal
        // AppWebViewClient subclass.
        this.userWebViewClient = client;
    }

    /**
     * destroyed is set first, so callbacks that check it, including queued bridge calls, return
     * early. The client's context is released and every JS interface removed before the WebView
     * itself is destroyed.
     */
    public void destroy() {
        destroyed = true;
        if (activityRef != null) {
            activityRef.clear();
        }
        if (client != null) {
            client.releaseContext();
        }

        progressBar = null;
        placeholderView = null;
        listener = null;
        for (String key : jsInterfaces.keySet()) {
            removeJavascriptInterface(key);
        }
        jsInterfaces.clear();
        userWebViewClient = null;
        super.destroy();
    }

    /**
     * 是否正在加载中
     */
    public boolean isLoading() {
        return loading;
    }

    public void notifyForeground() {
        // Skipped while a load is in progress; otherwise it calls the page function with no
        // arguments through callJs, as do the three methods below.
        if (!isLoading()) {
            callJs("vnnative.onforeground");
        }
    }

    public void notifyBackground() {
        if (!isLoading()) {
            callJs("vnnative.onbackground");
        }
    }

    public void notifyAppear() {
        if (!isLoading()) {
            callJs("vnnative.onappear");
        }
    }

    public void notifyDisappear() {
        if (!isLoading()) {
            callJs("vnnative.ondisappear");
        }
    }

    public void allowPermission() {
        // Takes effect only if called before the first attach.
        this.permissionAllowed = true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static class JsBridgeInterface {
        private final JsBridge bridgeHandler;
        private final WeakReference<AdWebView> ownerRef;

        public JsBridgeInterface(JsBridge bridgeHandler, AdWebView owner) {
            this.bridgeHandler = bridgeHandler;
            ownerRef = new WeakReference<>(owner);
        }

        @JavascriptInterface
        public void jsbridge(final String message) {
            final AdWebView owner = ownerRef.get();
            if (owner == null) {
                return;
            }

            final Activity currentActivity = owner.activityRef != null ? owner.activityRef.get() : null;
            if (currentActivity == null) {
                return;
            }

            // Called from background thread, has to run on UI thread
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (owner.destroyed) {
                        return;
                    }
                    if (bridgeHandler != null) {
                        String url = owner.getUrl();
                        bridgeHandler.handle(currentActivity, owner, url, message);
                    }
                }
            });
        }
    }

    /**
     * The origin and isOrigin arguments are DomainUtils.isSameUrl of the event URL against
     * originUrl. Returning true from onUrlOverride consumes the navigation before the market and
     * permission checks.
     */
    public interface WebViewListener {
        void onMarketOpened();

        void onTitleReceived(String title);

        void onPageStarted2(boolean origin);

        void onPageError(boolean origin, int errorCode, String description, String failingUrl);

        boolean onUrlOverride(WebView webView, String url);

        void onRedirect();

        void onPageCommitVisible2(boolean isOrigin);

        void onPageFinished2(boolean isOrigin);
    }

}
