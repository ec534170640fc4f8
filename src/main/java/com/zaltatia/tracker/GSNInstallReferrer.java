/*
 * Reads the Play install referrer and reports the install to GSNTracker when no referrer has been
 * saved before. The constructor opens an asynchronous connection, and on an OK response
 * onInstallReferrerSuccess reads the details into fields. It then ends the connection and stores
 * the referrer in the "gsn_tracker_sdk" preferences. Until that succeeds, isGetReffererSuccess
 * returns false and getReferrer returns null. getKeyReferrerParam parses the stored referrer as
 * &-separated key=value pairs.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class GSNInstallReferrer{

    /**
     * Preference file and key names; of the keys, only KEY_REFERRER is written here.
     */
    public static final String GSN_TRACKER_PREF = "gsn_tracker_sdk";
    public static final String KEY_REFERRER = "gsn_tracker_sdk_referrer";
    public static final String KEY_REFERRER_CLICK_TIME = "gsn_tracker_sdk_referrer_click_time";
    public static final String KEY_APP_INSTALL_TIME = "gsn_tracker_sdk_app_install_time";
    public static final String KEY_INSTANT_LAUNCHER = "gsn_tracker_sdk_instant_launcher";

    InstallReferrerClient referrerClient;
    /**
     * Becomes true only after every referrer detail has been read without an exception.
     */
    boolean isSuccess = false;
    String referrerURL;
    String refClickTime,appInstallTime;
    int instantLauncher;
    Context ct;
    public GSNInstallReferrer(Context ct){

        try{
            this.ct = ct;
            isSuccess = false;

            referrerClient= InstallReferrerClient.newBuilder(ct).build();
            // The listener is called asynchronously; response codes other than the three handled
            // cases are ignored.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    Log.i("GSNTracker 3.9","GSNInstallReferrer::onInstallReferrerSetupFinished " + responseCode);
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            onInstallReferrerSuccess();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            Log.i("GSNTracker 3.9","GSNInstallReferrer::InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            //Connection couldn't be established.
                            Log.i("GSNTracker 3.9","GSNInstallReferrer::InstallReferrerResponse.SERVICE_UNAVAILABLE");
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    Log.i("GSNTracker 3.9","GSNInstallReferrer::onInstallReferrerServiceDisconnected");
                }
            });



        }catch(Exception e){
            e.printStackTrace();
            Log.i("GSNTracker 3.9","GSNInstallReferrer::init error " + e.getMessage());
        }
    }
    public void onInstallReferrerSuccess(){
        Log.i("GSNTracker 3.9","GSNInstallReferrer::onInstallReferrerSuccess");

        try{

            ReferrerDetails response = referrerClient.getInstallReferrer();
            referrerURL = response.getInstallReferrer();
            // Both timestamps are in seconds and are kept as decimal strings for the tracker call.
            refClickTime = String.valueOf(response.getReferrerClickTimestampSeconds());
            appInstallTime = String.valueOf(response.getInstallBeginTimestampSeconds());
            // Stored as 1 when the Google Play Instant flag is set, otherwise 0.
            instantLauncher = response.getGooglePlayInstantParam()? 1 : 0;
            isSuccess = true;
            // The details are kept, so the service binding is no longer needed.
            referrerClient.endConnection();

            Log.i("GSNTracker 3.9","GSNInstallReferrer::referrerClickTime " + referrerURL);
            Log.i("GSNTracker 3.9","GSNInstallReferrer::appInstallTime " + appInstallTime);
            Log.i("GSNTracker 3.9","GSNInstallReferrer::referrerClickTime " + refClickTime);
            Log.i("GSNTracker 3.9","GSNInstallReferrer::instantExperienceLaunched " + instantLauncher);

            boolean isReport = false;

            SharedPreferences prefs = ct.getSharedPreferences(GSN_TRACKER_PREF, Context.MODE_PRIVATE);
            if(prefs!=null){
                String savedReferrer = prefs.getString(KEY_REFERRER,"");
                // An empty saved value means nothing was stored yet, so the install is reported
                // and the referrer saved; later runs find it and skip the report. If the referrer
                // itself is empty, the next run reports again.
                if(savedReferrer.equalsIgnoreCase("")) {
                    isReport = true;
                    Log.i("GSNTracker 3.9","GSNInstallReferrer::SaveInstallReferrer : " + ct.getPackageName() + " : " + referrerURL);
                    prefs.edit().putString(KEY_REFERRER,referrerURL).apply();
                }
            }else isReport = true;

            if(isReport) GSNTracker.install(referrerURL,refClickTime,appInstallTime,String.valueOf(instantLauncher));

        }catch (Exception e){
            e.printStackTrace();
            Log.i("GSNTracker 3.9","GSNInstallReferrer::InstallReferrer error " + e.getMessage());
        }
    }

    public boolean isGetReffererSuccess(){
        return  isSuccess;
    }
    public String getReferrer(){
        return  referrerURL;
    }

    /**
     * Returns the value of the first pair whose key matches, or "" otherwise. For example,
     * "utm_source=a&utm_medium=b" with "utm_medium" returns "b". A pair without "=" throws inside
     * the loop, is skipped, and the scan continues. A null referrer fails the outer split and also
     * gives "".
     */
    public String getKeyReferrerParam(String paramKey){
        try{
            String[] referrerParams = referrerURL.split("&");
            for(int i=0; i<referrerParams.length ; i++){
                try{
                    String[] tempParam = referrerParams[i].split("=");
                    String key = tempParam[0];
                    if(key.equals(paramKey)) return tempParam[1];
                }catch(Exception e){
                    // wrong parameter format
                    e.printStackTrace();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.i("GSNTracker 3.9","GSNInstallReferrer::getKeyReferrerParam " + paramKey + " error " + e.getMessage());
        }
        return  "";
    }

    /**
     * splitter is a regular expression, as in String.split; an index past the last piece or null
     * content gives "". For example, "a_b_c" split on "_" at index 1 gives "b".
     */
    public String getStringInSplit(String strContent, String splitter, int index ){
        try{
            String[] words = strContent.split(splitter);
            if(words.length>index) return  words[index];
        }catch(Exception e){
            // do noting
        }
        return  "";
    }
}
