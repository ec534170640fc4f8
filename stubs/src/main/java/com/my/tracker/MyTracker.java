// Stand-in for the MyTracker SDK: keeps the key it was started with.
package com.my.tracker;

import android.app.Application;

public class MyTracker {
    public static String sdkKey;

    /**
     * Only stores the key, unlike MyTracker, which starts tracking.
     */
    public static void initTracker(String key, Application application) { sdkKey = key; }
}
