// Stand-in for the Cocos2d-x Facebook plugin: holds the deferred link and records the calls it gets.
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class FacebookWrapper {
    public static String deepLink;
    public static final List<String> calls = new ArrayList<>();

    public static void onCreate(Activity activity) { calls.add("onCreate"); }
    public static void onResume(Activity activity) { calls.add("onResume"); }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("onActivityResult " + requestCode);
    }
}
