// Stand-in for the Unity engine's player (no registry serves Unity): a plain, empty FrameLayout
// that renders nothing. It writes each message that the game would receive through
// UnitySendMessage to the log (tag "Unity"), and each call the activity passes to the engine, so a
// run shows what the game and the engine got.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    private static final String TAG = "Unity";

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + " " + message);
    }

    private static void engine(String call) {
        Log.d(TAG, "engine " + call);
    }

    public void newIntent(Intent intent) {
        engine("newIntent " + intent);
    }

    public void destroy() {
        engine("destroy");
    }

    public void onPause() {
        engine("pause");
    }

    public void onResume() {
        engine("resume");
    }

    public void onStart() {
        engine("start");
    }

    public void onStop() {
        engine("stop");
    }

    public void configurationChanged(Configuration newConfig) {
        engine("configurationChanged " + newConfig);
    }

    public void lowMemory() {
        engine("lowMemory");
    }

    public void windowFocusChanged(boolean hasFocus) {
        engine("windowFocusChanged " + hasFocus);
    }

    /**
     * The engine takes every key and motion event it is given.
     */
    public boolean injectEvent(InputEvent event) {
        engine("injectEvent " + event);
        return true;
    }
}
