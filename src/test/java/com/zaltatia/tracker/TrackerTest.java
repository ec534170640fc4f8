/*
 * Robolectric tests of the tracker against a local TrackingServer. Each test triggers one kind of
 * request, waits while running the main looper until the server has it, then checks the decoded
 * parameters. An OK answer shows the server's signature check passed. The server starts once for
 * the class and its request list is cleared before each test. The tracker is reinitialised with
 * partner P1 and app pool version 5, so the signed fields are known. The last tests call helpers
 * directly: referrer parsing, filtering and encoding, action-time trimming and region selection.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private static TrackingServer server;

    @AfterClass
    public static void stopServer() { server.stop(); }

    @Before
    public void startTracker() throws Exception {
        // One server for all tests, since it binds port 443 and a second bind of the same port
        // would fail; stopServer closes it after the class.
        if (server == null) server = new TrackingServer();
        server.requests.clear();
        GSNTrackerServices.initTracker(RuntimeEnvironment.getApplication());
        GSNTrackerServices.setPartnerID("P1");
        GSNTrackerServices.setAppInfo("pool", "5");
    }

    /** Runs the main looper, where the answers arrive, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds, before the final assert fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Robolectric's paused main looper does not run by itself, so each round idles it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("GSNTracker 3.9").stream().anyMatch(log -> log.msg.equals(message));
    }

    private static TrackingServer.Request only() throws InterruptedException {
        await(() -> server.requests.size() > 0);
        // Exactly one request, since a second would mean the action was sent twice.
        assertEquals(1, server.requests.size());
        return server.requests.get(0);
    }

    @Test
    public void customLogArrivesSignedAndItsAnswerIsReported() throws Exception {
        GSNTrackerServices.logCustom("level_up", "table\t7");
        TrackingServer.Request request = only();
        assertEquals("log_directstep.php", request.endpoint);
        assertEquals("OK", request.answer);
        assertEquals("CUSTOM_LOG", request.params.get("actiontype"));
        assertEquals("P1", request.params.get("partnerid"));
        assertEquals("pool", request.params.get("appname"));
        // The tab is stripped before encoding, so table\t7 arrives as table7.
        assertEquals("table7", request.params.get("ExtraData"));
        assertFalse(request.params.get("DeviceModel").isEmpty());
        // The answer is logged only after it reaches the main looper, so this waits rather than
        // checking once.
        await(() -> logged("onResponseService with action CUSTOM_LOG : OK"));
    }

    @Test
    public void queuedStepsFlushAsOneBulkLogChainedByGroup() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BulkLogMgr.getInstance().init(activity);
        BulkLogMgr.getInstance().addLog("game", "play", "start", "d", "player", "session", "1", "2", "3");
        BulkLogMgr.getInstance().addLog("shop", "buy", "cue", "d", "player", "session", "", "", "");
        BulkLogMgr.getInstance().addLog("game", "play", "end", "d", "player", "session", "", "", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TrackingServer.Request request = only();
        assertEquals("log_directstep.php", request.endpoint);
        assertEquals("BULK_LOG", request.params.get("actiontype"));
        assertEquals("OK", request.answer);
        JSONArray steps = new JSONArray(request.params.get("BulkLog"));
        assertEquals(3, steps.length());
        assertEquals("player", steps.getJSONObject(0).getString("player_id"));
        assertEquals("session", steps.getJSONObject(0).getString("session_id"));
        // The first two steps start their groups, game play and shop buy, so both have an empty
        // last_label.
        assertEquals("", steps.getJSONObject(0).getString("last_label"));
        assertEquals("", steps.getJSONObject(1).getString("last_label"));
        // The third step shares game and play with the first, so it links to start and skips the
        // shop step between them.
        assertEquals("start", steps.getJSONObject(2).getString("last_label"));
        assertEquals(steps.getJSONObject(2).getLong("time") - steps.getJSONObject(0).getLong("time"),
                steps.getJSONObject(2).getLong("duration"));
    }

    @Test
    public void installIsReportedOnceFromTheReferrer() throws Exception {
        PlayStoreReferrer.install("utm_source=ads&campaign=spring", 100, 200, true);
        GSNInstallReferrer referrer = new GSNInstallReferrer(RuntimeEnvironment.getApplication());
        TrackingServer.Request request = only();
        assertTrue(referrer.isGetReffererSuccess());
        assertEquals("utm_source=ads&campaign=spring", referrer.getReferrer());
        assertEquals("log_directclient.php", request.endpoint);
        assertEquals("INSTALL", request.params.get("actiontype"));
        assertEquals("OK", request.answer);
        assertEquals("utm_source=ads&campaign=spring", request.params.get("Referrer"));
        assertEquals("100", request.params.get("ReferrerClickTime"));
        assertEquals("200", request.params.get("AppInstallTime"));
        // The times pass through as the given seconds, 100 and 200, and the instant flag true is
        // sent as 1.
        assertEquals("1", request.params.get("InstantLauncher"));

        GSNInstallReferrer again = new GSNInstallReferrer(RuntimeEnvironment.getApplication());
        await(again::isGetReffererSuccess);
        // A second client reads the referrer successfully; the pause gives a duplicate install
        // request time to arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(1, server.requests.size());
    }

    @Test
    public void referrerParametersAndSplitsFollowTheirRules() {
        GSNInstallReferrer referrer = new GSNInstallReferrer(RuntimeEnvironment.getApplication());
        // With no referrer read yet, any key gives the empty string.
        assertEquals("", referrer.getKeyReferrerParam("a"));
        // This covers a pair without = (c gives empty) and a value holding another = (d gives only
        // x, the text before the next =).
        referrer.referrerURL = "a=1&b=2&c&d=x=y";
        assertEquals("2", referrer.getKeyReferrerParam("b"));
        assertEquals("", referrer.getKeyReferrerParam("c"));
        assertEquals("x", referrer.getKeyReferrerParam("d"));
        assertEquals("", referrer.getKeyReferrerParam("e"));
        assertEquals("b", referrer.getStringInSplit("a_b_c", "_", 1));
        // Index 3 is past the three parts of a_b_c, and null input gives empty instead of
        // throwing.
        assertEquals("", referrer.getStringInSplit("a_b_c", "_", 3));
        assertEquals("", referrer.getStringInSplit(null, "_", 0));
    }

    @Test
    public void valuesAreFilteredThenEncoded() {
        assertEquals("abc", GSNTrackerServices.filterString("a\r\nb\tc"));
        // The trailing line break is filtered before URL encoding, so only the JSON characters are
        // percent-encoded.
        assertEquals("%7B%22a%22%3A%5B1%2C2%5D%7D", GSNTrackerServices.formatString("{\"a\":[1,2]}\n"));
        assertEquals("", GSNTrackerServices.formatString(null));
    }

    @Test
    public void actionTimeKeepsItsLastSixDigits() {
        GSNTrackerServices tracker = new GSNTrackerServices();
        tracker.actionTime = "1234567890123";
        // 1234567890123 keeps its last six digits, 890123, the same cut TrackingServer makes when
        // checking sig; a shorter value stays whole.
        assertEquals("890123", tracker.generateActionTime());
        tracker.actionTime = "123";
        assertEquals("123", tracker.generateActionTime());
    }

    @Test
    public void regionsSelectServersAndOtherValuesKeepThem() {
        // startTracker never calls changeLocalURL, so this line was logged by initTracker choosing
        // region 1.
        assertTrue(logged("changeLocalURL 1 : https://tracking-vn.example/TrackClickInstall/log_directclient.php?"));
        GSNTrackerServices.changeLocalURL(3);
        GSNTrackerServices.changeLocalURL(9);
        assertTrue(logged("changeLocalURL 9 : https://tracking-in.example/TrackClickInstall/log_directclient.php?"));
    }
}
