/*
 * Drives RunTracker through the bridge and plays the part of the system: every service intent the
 * plugin sends is delivered to a Robolectric-built RunTrackerService, GPS fixes are simulated, and
 * main-looper time is advanced. State, spoken lines and stopping are then checked.
 */
package com.telsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/** RunTracker's calls through MainActivity's bridge, with the service run as Robolectric runs one. */
@RunWith(RobolectricTestRunner.class)
public class RunTrackerTest {
    private static final double LAT = 37.5;
    /** About 100 m of latitude. */
    private static final double STEP = 100 / 111_000.0;

    private Application app;
    private WebLayer web;
    private ServiceController<RunTrackerService> service;
    private TextToSpeech coachEngine;
    /**
     * Gives each delivered command its own increasing startId.
     */
    private int starts = 0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With fine location granted, START registers for GPS, so simulated fixes reach the
        // service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        web = new WebLayer();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        // pendingPlan is static and would otherwise carry one test's coach plan into the next.
        RunTrackerService.pendingPlan = null;
    }

    /** Calls RunTracker and hands the service the intent that the plugin sent. */
    private JSONObject run(String method, String options) throws Exception {
        // Some calls send no intent (getState, or setCoach before a run), and then no service is
        // created or started.
        JSONObject reply = web.call("RunTracker", method, options).optJSONObject("data");
        Intent sent = shadowOf(app).getNextStartedService();
        if (sent != null) {
            if (service == null) {
                // The service is built on the first intent only. Its TTS engine is marked ready
                // right away, so coach lines are spoken instead of queued.
                service = Robolectric.buildService(RunTrackerService.class, sent).create();
                coachEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();
                shadowOf(coachEngine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            service.withIntent(sent).startCommand(0, ++starts);
            // Runs the work the command posted, such as the first publish.
            idle(Duration.ZERO);
        }
        return reply != null ? reply : new JSONObject();
    }

    private void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private void fix(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(127.0);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        idle(Duration.ZERO);
    }

    private List<String> spoken() {
        idle(Duration.ofMillis(300));
        return shadowOf(coachEngine).getSpokenTextList();
    }

    /** A headset press, as the media session's callback receives it. */
    private void press() throws Exception {
        // Reaches the media session's callback through private fields of RunControls and of the
        // platform's MediaSession, so renaming those fields breaks this helper.
        MediaSession session = (MediaSession) field(field(service.get(), "controls"), "session");
        MediaSession.Callback callback = (MediaSession.Callback) field(field(session, "mCallback"), "mCallback");
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static final String PLAN = "{\"off\": false, \"sayPace\": false, \"paceStepSec\": 0, \"startLine\": \"출발합니다\", "
            + "\"finishTpl\": \"{km}킬로 완주하셨습니다\"}";

    @Test
    public void notificationPermissionAnswersTheRunnersChoice() throws Exception {
        // Runs the request twice, first denied and then granted; each time a fresh permission
        // request must appear, and the reply must carry the runner's answer.
        ShadowActivity activity = shadowOf(web.activity);
        String[] asked = { Manifest.permission.POST_NOTIFICATIONS };
        ShadowActivity.PermissionsRequest request = null;
        for (boolean grant : new boolean[] { false, true }) {
            String id = web.post("RunTracker", "ensureNotificationPermission", "{}");
            // A synchronous call, made so the posted request has reached the activity before it is
            // inspected.
            web.call("RunTracker", "getState", "{}");   // the plugin has asked by now
            assertTrue(request != activity.getLastRequestedPermission());
            request = activity.getLastRequestedPermission();
            assertEquals(asked[0], request.requestedPermissions[0]);
            if (grant) shadowOf(app).grantPermissions(asked);
            // The runner's answer, as the system hands it back.
            activity.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                    Activity.RESULT_OK, new Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {
                                grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
            assertEquals(grant, web.reply(id).getJSONObject("data").getBoolean("granted"));
        }
        // Once granted it answers without asking again.
        assertTrue(run("ensureNotificationPermission", "{}").getBoolean("granted"));
        // No new request was made, because the permission was already granted.
        assertTrue(request == activity.getLastRequestedPermission());
    }

    @Test
    public void armedPressSaysNotStartedThenTheStatusDuringTheRun() throws Exception {
        run("setCoach", PLAN);
        run("arm", "{}");
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        idle(Duration.ofSeconds(1));
        press();
        // Armed but not started, a press speaks the not-started line.
        assertEquals("아직 출발 전입니다", spoken().get(0));

        run("start", "{}");
        idle(Duration.ofSeconds(90));
        press();
        // Index 2, because the start line comes at index 1. After 90 s without fixes, the status
        // is 0 km and 1 min 30 s.
        assertEquals("0 킬로, 1분 30초", spoken().get(2));
    }

    @Test
    public void startMeasuresDistanceTimeAndPaceAndSendsRunUpdates() throws Exception {
        String events = web.post("RunTracker", "addListener", "{\"eventName\": \"runUpdate\"}");
        // Resumes from 1.0 km and 300 s. Two steps of about 100 m and 61 s later, that gives about
        // 1.2 km and 361 s.
        run("start", "{\"resumeDistanceKm\": 1.0, \"resumeTimeSec\": 300, \"startedAt\": 1700000000}");
        fix(LAT);
        idle(Duration.ofSeconds(30));
        fix(LAT + STEP);
        idle(Duration.ofSeconds(30));
        fix(LAT + 2 * STEP);
        idle(Duration.ofSeconds(1));

        JSONObject update = web.lastReply();
        assertEquals(events, update.getString("callbackId"));
        JSONObject s = update.getJSONObject("data");
        assertTrue(s.getBoolean("running"));
        assertEquals(1.2, s.getDouble("distanceKm"), 0.002);
        assertEquals(361, s.getDouble("timeSec"), 0.001);
        assertEquals(361 / 1.2, s.getDouble("paceSec"), 1);
        assertEquals(1700000000L, s.getLong("startedAt"));
        assertEquals(0, s.getInt("cadence"));
        // getState answers the same state, plus an "available" flag.
        assertEquals(s.toString(), run("getState", "{}").toString().replace(",\"available\":true", ""));
    }

    @Test
    public void pauseHoldsDistanceAndTimeAndResumeGoesOn() throws Exception {
        run("start", "{}");
        fix(LAT);
        idle(Duration.ofSeconds(10));
        fix(LAT + STEP);
        run("pause", "{}");
        idle(Duration.ofSeconds(60));
        fix(LAT + 5 * STEP);
        JSONObject paused = run("getState", "{}");
        assertTrue(paused.getBoolean("paused"));
        // The 60 s pause and the fix four steps away are both ignored, leaving 10 s.
        assertEquals(10, paused.getDouble("timeSec"), 0.001);

        run("resume", "{}");
        idle(Duration.ofSeconds(1));
        fix(LAT + 10 * STEP);   // only the new starting point
        idle(Duration.ofSeconds(10));
        fix(LAT + 11 * STEP);
        idle(Duration.ofSeconds(1));
        JSONObject s = run("getState", "{}");
        assertFalse(s.getBoolean("paused"));
        // The time is 10 before the pause, plus 1 + 10 + 1 after the resume, which gives 22. The
        // distance is one step before the pause plus one after, about 0.2 km, since the jump to
        // ten steps only set the new start.
        assertEquals(22, s.getDouble("timeSec"), 0.001);
        assertEquals(0.2, s.getDouble("distanceKm"), 0.002);
    }

    @Test
    public void stopAnswersTheLastStateAndSaysTheFinishLine() throws Exception {
        run("setCoach", PLAN);
        run("start", "{}");
        fix(LAT);
        idle(Duration.ofSeconds(40));
        fix(LAT + 5 * STEP);
        idle(Duration.ofSeconds(1));

        JSONObject last = run("stop", "{}");
        assertTrue(last.getBoolean("running"));
        // The stop reply is the last running state, 5 steps being about 0.5 km; the finish line
        // follows the start line in the spoken list.
        assertEquals(0.5, last.getDouble("distanceKm"), 0.002);
        assertEquals("0.5킬로 완주하셨습니다", spoken().get(1));
        assertFalse(run("getState", "{}").getBoolean("running"));
        // The service waits the 10 s finish delay before stopping itself, so the finish line is
        // not cut off.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        idle(Duration.ofSeconds(10));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void setCoachBeforeTheStartIsHeldAndAfterItApplies() throws Exception {
        run("setCoach", "{\"off\": false, \"startLine\": \"출발합니다\"}");
        // A plan set before any run starts no service; it is held and applied when START creates
        // one.
        assertEquals(null, service);
        run("start", "{}");
        assertEquals("출발합니다", spoken().get(0));

        run("setCoach", "{\"off\": false, \"finishTpl\": \"수고하셨습니다\"}");
        run("stop", "{}");
        assertEquals("수고하셨습니다", spoken().get(1));
    }

    @Test
    public void setCrewJoinsAndLeavesTheRoom() throws Exception {
        run("start", "{}");
        run("setCrew", "{\"room\": \"sunrise\", \"members\": 3}");
        idle(Duration.ofSeconds(1));
        assertEquals("sunrise", run("getState", "{}").getJSONObject("crew").getString("room"));
        run("setCrew", "{\"leave\": true}");
        idle(Duration.ofSeconds(1));
        // Leaving sets the crew to null, so the key disappears from the state.
        assertFalse(run("getState", "{}").has("crew"));
    }

    @Test
    public void getStateAnswersTheRunEvenAfterTheServiceIsGone() throws Exception {
        assertFalse(run("getState", "{}").getBoolean("running"));
        run("start", "{\"startedAt\": 42}");
        idle(Duration.ofSeconds(5));
        // Destroying without STOP leaves the saved state behind, so getState still reports running
        // at the last published 5 s.
        service.destroy();
        service = null;
        JSONObject s = run("getState", "{}");
        assertTrue(s.getBoolean("running"));
        assertEquals(42, s.getLong("startedAt"));
        assertEquals(5, s.getDouble("timeSec"), 0.001);
    }

    @Test
    public void coachSaysASplitDuringTheRun() throws Exception {
        run("setCoach", "{\"off\": false, \"everyKm\": 0.2, \"sayTime\": false}");
        run("start", "{}");
        fix(LAT);
        idle(Duration.ofSeconds(60));
        fix(LAT + 2.1 * STEP);
        idle(Duration.ofSeconds(1));
        // 2.1 steps is about 0.21 km at 61 s, past the 0.2 km split, whose pace is 61 s / 0.2 km =
        // 305 s/km.
        assertEquals("0.2 킬로, 오공오", spoken().get(0));   // 61 s for 0.2 km
    }
}
