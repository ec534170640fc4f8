// Stand-in for the Cocos2d-x Firebase dynamic link plugin: counts the updates it is asked for.
package org.cocos2dx.plugin;

import android.app.Activity;

public class FirebaseDynamicWrapper {
    public static int updates;

    public static void updateDynamicLink(Activity activity) { updates++; }
}
