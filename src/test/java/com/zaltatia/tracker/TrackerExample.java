/*
 * Runs the tracker end to end once. It registers PlayStoreReferrer, starts TrackingServer, and
 * initialises the tracker for the chosen region. It then sends one custom log and three bulk-log
 * steps, and only then creates the install referrer client, so the install request comes last.
 * Region, log name, extra data and referrer come from system properties, with defaults.
 */
package com.zaltatia.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tracker library's example: calls what a game calls, against the tracking server and Play
 * Store stand-ins, then prints each request the server received with its answer.
 * mvn -q test -Dtest=TrackerExample -Dregion=1 -Dlog=NAME -Dextra=DATA -Dreferrer=REFERRER
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {
    @Test
    public void example() throws Exception {
        int region = Integer.getInteger("region", 1);
        // Region 0 is the test server at a fixed address that this machine does not serve.
        if (region == 0) throw new IllegalArgumentException("region 0 is not served here");
        TrackingServer server = new TrackingServer();
        // Must run before GSNInstallReferrer is created below so its bind finds the service; the
        // click and install times are in seconds.
        PlayStoreReferrer.install(System.getProperty("referrer", "utm_source=example"), 1700000000, 1700000100, false);

        GSNTrackerServices.initTracker(RuntimeEnvironment.getApplication());
        GSNTrackerServices.changeLocalURL(region);
        GSNTrackerServices.setPartnerID("GSN");
        GSNTrackerServices.setAppInfo("pool", "5");
        GSNTrackerServices.logCustom(System.getProperty("log", "level_up"), System.getProperty("extra", "table 7"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BulkLogMgr.getInstance().init(activity);
        BulkLogMgr.getInstance().addLog("game", "play", "start", "", "player1", "session1", "", "", "");
        BulkLogMgr.getInstance().addLog("game", "play", "win", "", "player1", "session1", "", "", "");
        BulkLogMgr.getInstance().addLog("shop", "buy", "cue", "", "player1", "session1", "", "", "");
        // Advancing the main looper 200 ms lets the three queued steps go out as one bulk log, as
        // TrackerTest also relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        new GSNInstallReferrer(RuntimeEnvironment.getApplication());
        // At least three requests are expected: the custom log, the bulk log and the install; any
        // extra ones are printed too.
        TrackerTest.await(() -> server.requests.size() >= 3);
        for (TrackingServer.Request request : server.requests) System.out.println(request);
        server.stop();
    }
}
