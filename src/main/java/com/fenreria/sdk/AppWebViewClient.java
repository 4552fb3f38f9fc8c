/*
 * A base WebView client that filters navigation and offers selected requests to
 * ResourceInterceptor. It holds its context weakly; after releaseContext clears it,
 * shouldInterceptRequest and shouldOverrideUrlLoading fall back to the default WebViewClient
 * behaviour. setStartUrl records the first loaded URL through DomainUtils.stripQuery, and requests
 * matching it or accepted by ConfigApi are offered to ResourceInterceptor with the current page
 * URL and the permission flag. Navigations are checked against the web level PermissionManager
 * assigns to the current page, and permitted non-network URLs are handed to other apps through
 * intents.
 */
package com.fenreria.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

class AppWebViewClient extends WebViewClient {
    private static final String TAG = AppWebViewClient.class.getSimpleName();
    private final WeakReference<Context> contextRef;
    private String startUrl;
    private boolean permitted = false;
    private String pageUrl;

    public AppWebViewClient(Context context, WebClientOwner owner) {
        this.contextRef = new WeakReference<>(context);
    }

    private boolean tryCustomScheme(Context context, WebView view, String url) {
        return false;
    }

    /**
     * Returns false until a page URL is known from setStartUrl or onPageStarted. Both the request
     * URL and the start URL pass through DomainUtils.stripQuery before the start-page comparison.
     */
    private boolean shouldInterceptUrl(String url) {
        if (pageUrl == null) {
            return false;
        }

        String noQueryUrl = DomainUtils.stripQuery(url);
        if (DomainUtils.isSameUrl(startUrl, noQueryUrl)) {
            // 加载原始页面
            return true;
        }

        Context context = contextRef.get();
        return context != null && ConfigApi.getInstance(context).isInterceptable(url);
    }

    private boolean handleOverrideUrl(Context context, WebView view, String url) {
        if (tryCustomScheme(context, view, url)) {
            return true;
        }

        if (URLUtil.isNetworkUrl(url)) {
            return false;
        }

        if (handleIntentUrl(context, view, url)) {
            return true;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e("AppWebViewClient", "aycisowxd", e);
            return false;
        }
    }

    /**
     * Clearing the component and selector and adding BROWSABLE limits delivery to activities
     * matched by action, data and categories. With no match, a browser_fallback_url extra is
     * loaded in the view if it is a network URL and opened as ACTION_VIEW otherwise; with neither,
     * or on a parse error, this returns false.
     */
    private boolean handleIntentUrl(Context context, WebView view, String url) {
        if (!url.startsWith("intent://")) {
            return false;
        }

        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent.setSelector(null);
            }

            if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                if (context instanceof Activity) {
                    ((Activity) context).startActivityIfNeeded(intent, -1);
                } else {
                    context.startActivity(intent);
                }
                return true;
            } else if (!TextUtils.isEmpty(fallbackUrl)) {
                if (URLUtil.isNetworkUrl(fallbackUrl)) {
                    view.loadUrl(fallbackUrl);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                    if (context instanceof Activity) {
                        ((Activity) context).startActivityIfNeeded(intent, -1);
                    } else {
                        context.startActivity(intent);
                    }
                }
                return true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Can't resolve intent://", ex);
        }
        return false;
    }

    /**
     * 设置好操作权限
     */
    public void setPermissionGranted() {
        permitted = true;
    }

    /**
     * 设置初始URL
     */
    public void setStartUrl(String url) {
        // Only the first call counts, so later loads through AdWebView.loadUrl do not move the
        // start URL.
        if (startUrl == null) {
            startUrl = DomainUtils.stripQuery(url);
            pageUrl = url;
        }
    }

    /**
     * 释放Context，避免内存泄漏
     */
    public void releaseContext() {
        contextRef.clear();
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.i(TAG, "onPageStarted:" + url);
        // pageUrl follows every page start and is the page URL that ResourceInterceptor receives.
        pageUrl = url;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Context context = contextRef.get();
        if (context == null) {
            return super.shouldInterceptRequest(view, url);
        }

        if (shouldInterceptUrl(url)) {
            WebResourceResponse response = ResourceInterceptor.intercept(view, url, pageUrl, permitted);
            if (response != null) {
                return response;
            }
        }

        return super.shouldInterceptRequest(view, url);
    }

    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Context context = contextRef.get();
        if (context == null) {
            return super.shouldOverrideUrlLoading(webView, url);
        }
        String currentUrl = webView.getUrl();
        long webLevel = PermissionManager.getInstance().getWebLevel(currentUrl);
        // 过滤域名
        boolean permission = PermissionManager.getInstance().hasPermission(webLevel, url);
        // The permission is judged from the web level of the page currently shown, not of the
        // target, and a false result blocks the navigation outright.
        if (!permission) {
            return true;
        }

        return handleOverrideUrl(context, webView, url);
    }

    public interface WebClientOwner {

    }
}
