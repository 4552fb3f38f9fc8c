/*
 * Dispatches JavaScript requests from a WebView to methods of a target object that carry
 * @JsMethod. The constructor walks the target's class hierarchy and records each annotated method
 * under its annotation name, together with its permission value. handle parses the raw url and
 * data, checks the permission for the page URL through PermissionManager, then invokes the method
 * reflectively with the parsed request. Each failure sends an error JsResponse through the
 * request's JsCall and returns false. It returns true only when the invocation completes normally,
 * and in that case handle sends no response itself.
 */
package com.fenreria.sdk.core.web.jsbridge;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.fenreria.sdk.PermissionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class JsBridge {

    private static final String TAG = "b";

    private final JsTarget target;
    private final JsRequestParser parser;

    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, Long> permissions = new HashMap<>();

    public JsBridge(JsTarget target, JsRequestParser parser) {
        this.target = target;
        this.parser = parser;
        scanMethods();
    }

    /**
     * Walks from the target's class up to, but not including, Object.
     */
    private void scanMethods() {
        Class<?> c = target.getClass();
        while (c != null && c != Object.class) {
            scanClass(c);
            c = c.getSuperclass();
        }
    }

    private void scanClass(Class<?> c) {
        // getMethods returns public methods, inherited ones included, so superclass passes mostly
        // meet names that are already recorded.
        Method[] allMethods = c.getMethods();
        for (Method method : allMethods) {
            JsMethod annotation = method.getAnnotation(JsMethod.class);
            if (annotation == null) {
                continue;
            }

            String name = annotation.name();
            long permission = annotation.permission();
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            // The first method recorded under a name wins; later ones are skipped, and the order
            // in which reflection lists methods is not specified.
            if (methods.containsKey(name)) {
                continue;
            }

            method.setAccessible(true);
            methods.put(name, method);
            permissions.put(name, permission);
        }
    }

    public boolean handle(Activity activity, WebView webView, String url, String data) {
        JsRequestData jsRequestData;
        try {
            jsRequestData = parser.parse(activity, webView, url, data);
        } catch (JsParseException e) {
            e.printStackTrace();
            return false;
        }
        String name = jsRequestData.getMethodName();

        Long declaredPermission = permissions.get(name);
        // An unknown name is checked against 255, the annotation's default. So a page without
        // permission gets error 20 instead of error 10 ("method not found").
        long permission = 255L;
        if (declaredPermission != null) {
            permission = declaredPermission;
        }

        boolean accessible = PermissionManager.getInstance().checkPermission(url, permission);
        if (!accessible) {
            JsResponse response = JsResponse.error(20, "no permission access method, need: " + permission);
            jsRequestData.getJsCall().sendResponse(response);

            return false;
        }

        Method method = methods.get(name);
        JsResponse response;
        if (method != null) {
            try {
                // The parsed request is the only argument. A method with any other parameter list
                // throws here and is reported as error 11.
                method.invoke(target, jsRequestData);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // Unwraps InvocationTargetException so the message sent to the page is the target
                // method's own exception message.
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                response = JsResponse.error(11, cause.getMessage());
            }
        } else {
            Log.w(TAG, "not found method: " + name);
            response = JsResponse.error(10, "method not found.");
        }

        jsRequestData.getJsCall().sendResponse(response);
        return false;
    }
}
