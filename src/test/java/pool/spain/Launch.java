/*
 * Starts FrameworkActivity once as the launcher would. It takes an optional data URI,
 * fromNotification extra and deferred Facebook link from system properties. It can then deliver a
 * notification intent to the running activity, and finally prints the values the activity left in
 * PlatformWrapper and FacebookWrapper. Log output is sent to standard output, so the activity's
 * own logging appears beside the printed values.
 */
package pool.spain;

import android.content.Intent;
import android.net.Uri;

import com.facebook.applinks.AppLinkData;
import com.zaltatia.baseframework.FrameworkActivity;

import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.PlatformWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the launcher's part under Robolectric, then prints what the activity recorded.
 * mvn -q test -Dtest=Launch -Dlink=URI -DfromNotification=N -DdeferredLink=URI -Dnotification=DATA
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("link") != null) intent.setData(Uri.parse(System.getProperty("link")));
        if (System.getProperty("fromNotification") != null) {
            // Integer.parseInt throws on a value that is not a number, failing the run before
            // launch.
            intent.putExtra("fromNotification", Integer.parseInt(System.getProperty("fromNotification")));
        }
        // Set before setup so the fetch made while the activity is created finds it.
        if (System.getProperty("deferredLink") != null) AppLinkData.setDeferredTarget(Uri.parse(System.getProperty("deferredLink")));

        ActivityController<FrameworkActivity> controller = Robolectric.buildActivity(FrameworkActivity.class, intent).setup();
        String notification = System.getProperty("notification");
        if (notification != null) {
            // The same pause, new intent and resume sequence the tests use, so the notification
            // extra is read on resume.
            controller.pause().newIntent(new Intent("resume.notification").putExtra("extraDataNotification", notification)).resume();
        }
        System.out.println("typeCameFrom: " + PlatformWrapper.typeCameFrom);
        System.out.println("deepLink: " + PlatformWrapper.deepLink);
        System.out.println("sourceFB: " + PlatformWrapper.sourceFB);
        System.out.println("extraDataNotification: " + PlatformWrapper.extraDataNotification);
        System.out.println("FacebookWrapper.deepLink: " + FacebookWrapper.deepLink);
    }
}
