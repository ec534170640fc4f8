/*
 * Hosts the Cocos2d-x game activity and forwards Android lifecycle events to plugin wrappers,
 * sharing launch data through static fields on PlatformWrapper and FacebookWrapper. onCreate
 * records whether the launch came from a notification and reads the intent's deep link. It then
 * restores or fetches a deferred Facebook app-link source and starts optional integrations by
 * reflection, which do nothing when their classes are absent. onResume refreshes the deep link and
 * notification payload from the current intent, which onNewIntent replaces. A static reference to
 * the activity lets asynchronous callbacks and other classes reach it through getMainActivity.
 */
package com.zaltatia.baseframework;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.PlatformWrapper;
import org.cocos2dx.plugin.PluginWrapper;

public class FrameworkActivity extends Cocos2dxActivity {
    /**
     * Request code given to the Play Services error dialog, so its outcome comes back through
     * onActivityResult with this value.
     */
    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set in onCreate and read by the asynchronous deferred app-link callback, which needs a
     * context for tracking and preferences.
     */
    private static Activity app;

    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the Facebook wrapper is set up before the engine
        // initialisation done there.
        FacebookWrapper.onCreate(this);
        super.onCreate(savedInstanceState);
        // Keeps the display on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        
        setMainActivity(this);

        // Reset on every create, so a normal launch does not keep a value from an earlier
        // notification launch; a missing "fromNotification" extra also gives 0.
        PlatformWrapper.typeCameFrom = 0;
        if (getIntent().getExtras() != null) {
            try {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    PlatformWrapper.typeCameFrom = extras.getInt("fromNotification", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // processDeepLink reads the intent and saved preferences; the two reflective calls after
        // it do nothing if their class or resource is missing.
        processDeepLink();
        updateDynamicLink();
        initMyTracker();
    }

    public final Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests 5/6/5 red, green and blue bits, no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        // PluginWrapper is initialised with the activity before it is handed the surface view.
        PluginWrapper.init(this);
        PluginWrapper.setGLSurfaceView(glSurfaceView);
        return glSurfaceView;
    }

    public void onResume() {
        updateDynamicLink();
        super.onResume();
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                // Only overwritten when the intent carries a URI, so resuming with no data keeps
                // the previous deep link.
                PlatformWrapper.deepLink = data.toString();
            }
        }

        processNotification();

        PluginWrapper.onResume();
        FacebookWrapper.onResume(this);
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would keep returning the original launch intent
        // and miss deep links and notification extras from the new one.
        setIntent(intent);
    }

    public void onPause() {
        super.onPause();
        PluginWrapper.onPause();
        
    }

    public void onStop() {
        super.onStop();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to both wrappers, whatever the request code, before the superclass
        // sees it.
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
        FacebookWrapper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PluginWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true only on SUCCESS; a user-resolvable error shows the fix-up dialog, any other
     * error is logged, and both return false.
     */
    public boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("BaseFramework", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the Base64 SHA-1 digest of the first signing certificate whose encoded digest is
     * non-empty, or "" when the package lookup or the digest algorithm fails.
     */
    public String getApplicationHashKey() {
        String hashcode = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT adds line breaks to the output, which trim removes.
                hashcode= Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                if(hashcode.trim().length()>0){
                    return hashcode;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }

    public void logFabric(String msgLog) {
        // Need implement in Your activity to use
        Log.i("fabric","Need implement in Your activity to use");
    }
    public static void setMainActivity(Activity act) {
        app = act;
    }

    public static Activity getMainActivity() {
        return app;
    }

    /**
     * Calls the static updateDynamicLink(Activity) on FirebaseDynamicWrapper by reflection; if the
     * class or method is missing, or the call throws, the exception is swallowed.
     */
    private void updateDynamicLink() {
        try{
            String className = "org.cocos2dx.plugin.FirebaseDynamicWrapper";
            Class cls = Class.forName(className);
            cls.getDeclaredMethod("updateDynamicLink",Activity.class).invoke(null, this);
        	}
			catch (Exception e) { }
    }
    /**
     * Copies the intent URI into PlatformWrapper.deepLink, then reports a source saved in
     * "fb_tracking" if there is one, and otherwise asks Facebook for deferred app-link data.
     */
    private void processDeepLink() {
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                PlatformWrapper.deepLink = data.toString();
            }
        }

        SharedPreferences preferences = getSharedPreferences("fb_tracking", MODE_PRIVATE);
        String tempsourceFB = preferences.getString("sourceFB", "");
        if (tempsourceFB != "") {
            PlatformWrapper.sourceFB = tempsourceFB;
            PlatformWrapper.sendTrackingSourceFB(FrameworkActivity.this);
            // Returning here means the deferred link is fetched only on launches where no source
            // has been saved yet.
            return;
        }

        // The handler runs asynchronously, possibly after this method returns, so it reaches the
        // activity through getMainActivity.
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        if (appLinkData != null) {
                            Uri uriDeepLink = appLinkData.getTargetUri();

                            // App-link data without a target URI is ignored.
                            if (uriDeepLink == null) {
                                return;
                            }

                            FacebookWrapper.deepLink = uriDeepLink.toString();

                            String source = uriDeepLink.getQueryParameter("source");
                            if (source != null && !source.isEmpty()) {
                                // For a target URI with ?source=ads the source becomes "fbads",
                                // which is reported and saved so later launches take the early
                                // return above.
                                PlatformWrapper.sourceFB = "fb" + source;
                                PlatformWrapper.sendTrackingSourceFB(FrameworkActivity.getMainActivity());

                                SharedPreferences preferences = FrameworkActivity.getMainActivity().getSharedPreferences("fb_tracking", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("sourceFB", PlatformWrapper.sourceFB);
                                // commit writes the preference synchronously on the callback's
                                // thread.
                                editor.commit();
                            }

                            Log.i("facebook", "onDeferredAppLinkDataFetched: " + uriDeepLink.toString());
                        } else {
                            Log.i("facebook", "onDeferredAppLinkDataFetched: empty");
                        }
                    }
                }
        );
    }
    /**
     * An intent with action "resume.notification" supplies the notification payload; any other
     * action clears the payload for a normal resume.
     */
    public void processNotification() {
        Intent intent = getIntent();
        if("resume.notification".equals(intent.getAction())) {
            Bundle bundle= intent.getExtras();
            if (bundle != null) {
                //receive notification
                PlatformWrapper.extraDataNotification = bundle.getString("extraDataNotification");
                // Blanks the extra on the held intent, so a later resume with the same intent
                // reads "" instead of delivering the payload again.
                intent.putExtra("extraDataNotification","");
            }
        } else {
            //normal resume
            PlatformWrapper.extraDataNotification = "";
        }

    }
    /**
     * Looks up the string resource "mytracker_sdk_key" by name and passes it with the Application
     * to MyTracker.initTracker by reflection. If the resource is missing, getIdentifier returns 0,
     * getString throws, and the tracker is not started.
     */
    private void initMyTracker() {
        try {
            int resIdSDKkey=getResources().getIdentifier("mytracker_sdk_key", "string", getPackageName());
            // get value from resource id
            String MYTRACKER_SDK_KEY=getResources().getString(resIdSDKkey);
            Class myTracker_class = Class.forName("com.my.tracker.MyTracker");
            Method method = myTracker_class.getDeclaredMethod("initTracker",String.class,Application.class);
            method.invoke(null, MYTRACKER_SDK_KEY,getApplication());
            Log.d("cocos_mytracker","MyTracker init: "+MYTRACKER_SDK_KEY);
        }
        catch (Exception e) {
            // do nothing
        }
    }
}
