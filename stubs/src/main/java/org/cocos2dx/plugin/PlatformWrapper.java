// Stand-in for the Cocos2d-x platform plugin: holds how the app was opened for the game to read,
// and records each Facebook source it is asked to send.
package org.cocos2dx.plugin;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PlatformWrapper {
    public static int typeCameFrom;
    public static String deepLink;
    public static String sourceFB;
    public static String extraDataNotification;
    public static final List<String> sentSourcesFB = new ArrayList<>();

    public static void sendTrackingSourceFB(Activity activity) { sentSourcesFB.add(sourceFB); }
}
