// Stand-in for the Play Store's install referrer service: registers package com.android.vending
// and its GetInstallReferrerService with Robolectric, bound to a binder that answers the referrer
// a run or test gives it.
package com.zaltatia.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class PlayStoreReferrer {
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    public static void install(String referrer, long clickSeconds, long installSeconds, boolean instant) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        vending.setLongVersionCode(80837300);
        packages.installPackage(vending);
        ComponentName service = new ComponentName(vending.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setComponent(service), service,
                new IGetInstallReferrerService.Stub() {
                    // Ignores the request bundle and answers four keys; the Play Store reads the
                    // caller's package name from it and also returns install_version and
                    // server-side timestamps.
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
                        details.putLong("install_begin_timestamp_seconds", installSeconds);
                        details.putBoolean("google_play_instant", instant);
                        return details;
                    }
                });
    }
}
