// Stand-in for the Cocos2d-x plugin host: keeps what it is given and records the calls it gets.
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {
    public static Context context;
    public static GLSurfaceView glSurfaceView;
    public static final List<String> calls = new ArrayList<>();

    public static void init(Context ctx) { context = ctx; }
    public static void setGLSurfaceView(GLSurfaceView view) { glSurfaceView = view; }
    public static void onResume() { calls.add("onResume"); }
    public static void onPause() { calls.add("onPause"); }

    /**
     * Always false here; plugin-x's PluginWrapper returns a result combined from its registered
     * listeners.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("onActivityResult " + requestCode);
        return false;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        calls.add("onRequestPermissionsResult " + requestCode);
    }
}
