package com.velmera.dyflexis;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Launches MainActivity as Android does and calls the plugins as the web layer does, through the
 * bridge's "androidBridge" interface; answers are read from the script the WebView last ran.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {

    private static final String ANSWER = "window.Capacitor.fromNative(";

    protected ActivityController<MainActivity> controller;

    protected MainActivity activity;

    private int lastCallbackId;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /** Sends a call as the web layer does and returns its callback id. */
    protected String send(String pluginId, String methodName, String options) {
        String callbackId = String.valueOf(++lastCallbackId);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage("{'callbackId':'" + callbackId + "','pluginId':'" + pluginId
                + "','methodName':'" + methodName + "','options':" + options + "}");
        return callbackId;
    }

    /** Sends a call, runs what it starts and returns its callback id. */
    protected String post(String pluginId, String methodName, String options) {
        String callbackId = send(pluginId, methodName, options);
        idle();
        return callbackId;
    }

    /** The answer the WebView last got, when it is for callbackId; else null. */
    protected JSONObject answer(String callbackId) throws JSONException {
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith(ANSWER)) {
            return null;
        }
        JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
        return answer.getString("callbackId").equals(callbackId) ? answer : null;
    }

    protected JSONObject call(String pluginId, String methodName, String options) throws JSONException {
        return answer(post(pluginId, methodName, options));
    }

    /** The looper of the running bridge's "CapacitorPlugins" thread, where plugin methods run. */
    protected Looper pluginLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins") && looper.getThread().isAlive()) {
                return looper;
            }
        }
        return null;
    }

    /** Runs what waits on the plugin thread, then on the main thread. */
    protected void idle() {
        Looper pluginLooper = pluginLooper();
        if (pluginLooper != null) {
            shadowOf(pluginLooper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
