/*
 * Subclasses supply the install and bulk-log senders. The constructor stores each new instance in
 * one static field, so the static entry points forward to the tracker built most recently, and an
 * earlier instance stops receiving calls.
 */
package com.zaltatia.tracker;

import android.util.Log;

/**
 * Base of the tracking services. The statics called by the install referrer and the bulk log
 * manager reach the running tracker, which registers itself when constructed; before that they
 * only log.
 */
public abstract class GSNTracker {
    // Stripped from every value before URL encoding: line breaks and tabs only, since device info
    // and bulk JSON pass through the same filter.
    protected static final String[] FILTER_STRING = { "\r", "\n", "\t" };
    private static GSNTracker _running = null;
    // True while the test server is selected
    protected boolean _testSDK = false;

    public GSNTracker() { _running = this; }

    public static void install(String referrer, String clickTime, String installTime, String instantLauncher) {
        // A missing tracker and a failure inside sendInstall both end here with the same log line,
        // so the log does not tell them apart.
        try { _running.sendInstall(referrer, clickTime, installTime, instantLauncher); } catch (Exception ex) { Log.i("GSNTracker 3.9", "install Error"); }
    }

    public static void processBulkLog(String json) {
        try { _running.sendBulkLog(json); } catch (Exception ex) { Log.i("GSNTracker 3.9", "processBulkLog Error"); }
    }

    protected abstract void sendInstall(String referrer, String clickTime, String installTime, String instantLauncher);

    protected abstract void sendBulkLog(String json);
}
