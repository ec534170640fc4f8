/*
 * Robolectric tests that launch FrameworkActivity and read back what it handed to the Cocos2d-x
 * plugin classes and the SDK classes. Those classes keep their state in static fields that outlive
 * a test, so resetPlugins clears them before each one. A field that resetPlugins leaves alone,
 * such as typeCameFrom or MyTracker.sdkKey, is set by the test that reads it. Most tests drive a
 * real lifecycle through ActivityController, pausing and resuming around new intents the way
 * Android delivers them to a running activity.
 */
package com.zaltatia.baseframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.applinks.AppLinkData;
import com.my.tracker.MyTracker;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.FirebaseDynamicWrapper;
import org.cocos2dx.plugin.PlatformWrapper;
import org.cocos2dx.plugin.PluginWrapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FrameworkActivityTest {
    @Before
    public void resetPlugins() {
        PlatformWrapper.deepLink = null;
        PlatformWrapper.sourceFB = null;
        PlatformWrapper.sentSourcesFB.clear();
        FacebookWrapper.deepLink = null;
        FacebookWrapper.calls.clear();
        PluginWrapper.calls.clear();
        FirebaseDynamicWrapper.updates = 0;
        // Without this, a deferred target set by an earlier test would be answered to every later
        // launch.
        AppLinkData.setDeferredTarget(null);
    }

    private static ActivityController<FrameworkActivity> launch(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so each launch passes
        // through onCreate and onResume once.
        return Robolectric.buildActivity(FrameworkActivity.class, intent).setup();
    }

    @Test
    public void launchShowsTheGlViewAndHandsItToThePlugins() {
        FrameworkActivity activity = launch(null).get();
        assertSame(activity, FrameworkActivity.getMainActivity());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        Cocos2dxGLSurfaceView view = (Cocos2dxGLSurfaceView) content.getChildAt(0);
        assertSame(view, PluginWrapper.glSurfaceView);
        assertSame(activity, PluginWrapper.context);
        // The sizes are private fields of GLSurfaceView's config chooser, so they are read by
        // reflection and depend on those field names.
        Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
        int[] sizes = new int[6];
        String[] names = { "mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize" };
        for (int i = 0; i < 6; i++) sizes[i] = ReflectionHelpers.getField(chooser, names[i]);
        assertEquals("[5, 6, 5, 0, 16, 8]", Arrays.toString(sizes));
    }

    @Test
    public void notificationExtraAndDeepLinkAreRecorded() {
        // Preset to a nonzero value so the assertion proves that a launch without fromNotification
        // resets it to 0 rather than leaving it.
        PlatformWrapper.typeCameFrom = 7;
        launch(new Intent().putExtra("other", 1));
        assertEquals(0, PlatformWrapper.typeCameFrom);
        assertNull(PlatformWrapper.deepLink);

        ActivityController<FrameworkActivity> controller =
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse("pool://table/1")).putExtra("fromNotification", 2));
        assertEquals(2, PlatformWrapper.typeCameFrom);
        assertEquals("pool://table/1", PlatformWrapper.deepLink);

        // newIntent needs the activity paused first; after the resume the deep link comes from the
        // new intent, not the one that started the activity.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pool://table/2"))).resume();
        assertEquals("pool://table/2", PlatformWrapper.deepLink);
    }

    @Test
    public void deferredLinkSourceIsStoredThenResentWithoutFetching() {
        launch(null);
        // With no target set, AppLinkData answers null, which the activity logs instead of storing
        // a source.
        assertTrue(ShadowLog.getLogsForTag("facebook").get(0).msg.endsWith("empty"));
        assertNull(PlatformWrapper.sourceFB);

        AppLinkData.setDeferredTarget(Uri.parse("pool://promo?source=abc"));
        FrameworkActivity activity = launch(null).get();
        assertEquals("pool://promo?source=abc", FacebookWrapper.deepLink);
        // The source query parameter abc is stored with an fb prefix, both in PlatformWrapper and
        // in the fb_tracking preferences.
        assertEquals("fbabc", PlatformWrapper.sourceFB);
        assertEquals("fbabc", activity.getSharedPreferences("fb_tracking", 0).getString("sourceFB", ""));

        FacebookWrapper.deepLink = null;
        PlatformWrapper.sourceFB = null;
        AppLinkData.setDeferredTarget(Uri.parse("pool://promo?source=other"));
        launch(null);
        assertNull(FacebookWrapper.deepLink);
        // sourceFB was cleared before this launch, yet fbabc is sent again, so the activity
        // reloaded it from preferences and did not apply the new target. The two entries come from
        // the second and third launches, and none from the first, which had no source.
        assertEquals(Arrays.asList("fbabc", "fbabc"), PlatformWrapper.sentSourcesFB);
    }

    @Test
    public void notificationDataIsReadOnceAndBlanked() {
        ActivityController<FrameworkActivity> controller = launch(null);
        assertEquals("", PlatformWrapper.extraDataNotification);
        // The extra arrives only with the resume.notification action; the plain pause and resume
        // that follows sets it back to empty, so the game sees the value once.
        controller.pause().newIntent(new Intent("resume.notification").putExtra("extraDataNotification", "gift")).resume();
        assertEquals("gift", PlatformWrapper.extraDataNotification);
        controller.pause().resume();
        assertEquals("", PlatformWrapper.extraDataNotification);
    }

    /**
     * The same activity under another package name; launching it must leave MyTracker unstarted.
     */
    public static class BuiltWithoutTrackerKey extends FrameworkActivity {
        @Override
        public String getPackageName() {
            return "pool.spain.without.key";
        }
    }

    @Test
    public void myTrackerStartsWithTheResourceKey() {
        MyTracker.sdkKey = null;
        Robolectric.buildActivity(BuiltWithoutTrackerKey.class).setup();
        assertNull(MyTracker.sdkKey);
        launch(null);
        assertEquals("YOUR_MYTRACKER_SDK_KEY", MyTracker.sdkKey);
    }

    @Test
    public void dynamicLinkIsUpdatedOnCreateAndResume() {
        launch(null).pause().resume();
        // Three updates: one in onCreate and one in the first onResume during setup, then one on
        // the resume after the pause.
        assertEquals(3, FirebaseDynamicWrapper.updates);
    }

    @Test
    public void playServicesAreCheckedByPackage() {
        FrameworkActivity activity = launch(null).get();
        // Robolectric has no Google Play services package installed by default, so the check fails
        // and the activity shows the resolvable-error dialog.
        assertFalse(activity.checkPlayServices());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertTrue(activity.checkPlayServices());
    }

    @Test
    public void hashKeyIsTheBase64Sha1OfTheSignature() {
        FrameworkActivity activity = launch(null).get();
        // The signature of pool.spain is replaced after launch, so getApplicationHashKey must read
        // it when called, not at creation.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("pool.spain").signatures =
                new Signature[] { new Signature("cafe") };
        assertEquals("rDw03TtNHFIkXY5crUKYe1Anyj0=", activity.getApplicationHashKey());
    }

    @Test
    public void lifecycleAndResultsReachThePlugins() {
        ActivityController<FrameworkActivity> controller = launch(null).pause().resume();
        FrameworkActivity activity = controller.get();
        activity.onActivityResult(5, 0, null);
        activity.onRequestPermissionsResult(6, new String[0], new int[0]);
        // The plugin host gets every resume and the one pause, while the Facebook plugin gets
        // onCreate and both resumes but neither the pause nor the permission result.
        assertEquals(Arrays.asList("onResume", "onPause", "onResume", "onActivityResult 5", "onRequestPermissionsResult 6"),
                PluginWrapper.calls);
        assertEquals(Arrays.asList("onCreate", "onResume", "onResume", "onActivityResult 5"), FacebookWrapper.calls);
    }
}
