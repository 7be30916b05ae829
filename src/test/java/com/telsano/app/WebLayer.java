package com.telsano.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The web layer's side of the bridge in tests: starts MainActivity and posts plugin calls to the
 * WebView's "androidBridge" interface as a page does; a reply is the JavaScript the bridge runs.
 */
final class WebLayer {
    final MainActivity activity;
    final WebView webView;
    private final MessageHandler bridge;
    private int nextId = 0;

    WebLayer() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Posts a call and returns its callback id. */
    String post(String plugin, String method, String options) throws Exception {
        String id = "cb" + (++nextId);
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method)
                .put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Posts a call and waits for its reply: {"success": true, "data": …} or {"success": false, "error": …}. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(post(plugin, method, options));
    }

    /** Waits until the last JavaScript the bridge ran answers callback id. */
    JSONObject reply(String id) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject r = lastReply();
            if (r != null && id.equals(r.optString("callbackId"))) return r;
            Thread.sleep(5);
        }
        fail("no reply to " + id);
        return null;
    }

    /** The last message the bridge sent to the page, or null. */
    JSONObject lastReply() throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith("window.Capacitor.fromNative(")) return null;
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
