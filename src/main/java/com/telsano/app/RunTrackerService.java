/*
 * Runs a workout as a foreground service. Each action arrives as a start intent that
 * onStartCommand dispatches, and a one-second tick on the main looper turns GPS distance, elapsed
 * time less pauses, and step events into paces and cadence, which CoachBrain turns into lines that
 * CoachTts speaks. Every change goes through publish, which saves the state as JSON in shared
 * preferences, hands it to the static listener and refreshes the notification. snapshot reads that
 * saved JSON back even after the service is gone. START must come before PAUSE or RESUME has any
 * effect, and STOP clears the saved state.
 */
package com.telsano.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayDeque;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The run itself, as a foreground service: distance from location fixes, time, pace and cadence,
 * the voice coach (CoachBrain picks the lines, CoachTts speaks them) and media-button presses
 * (RunControls). RunTrackerPlugin sends each action as a foreground-service start and reads the
 * state that the service saves.
 */
public class RunTrackerService extends Service implements LocationListener, SensorEventListener {

    /**
     * Receives the same JSON object that publish saves, once per publish.
     */
    interface Listener { void onUpdate(JSONObject payload); }

    private static final String CHANNEL = "onerun_run";
    private static final int NOTE_ID = 1;
    private static final String PREFS = "onerun_run";
    /**
     * The preference key under which publish stores the latest state and finish removes it.
     */
    private static final String KEY_STATE = "state";
    /** How long the finish line has to be spoken before the service stops itself. */
    private static final long FINISH_MS = 10000;
    /**
     * Width, in run seconds, of the window the recent pace is measured over.
     */
    private static final double RECENT_SEC = 30;
    /**
     * Step window in milliseconds, so the number of steps kept in it is steps per minute.
     */
    private static final long CADENCE_MS = 60000;

    /**
     * Static, so the plugin side can reach the listener and the live instance without binding;
     * onBind returns null.
     */
    private static volatile Listener listener;
    private static volatile RunTrackerService current;
    /** A plan given before the service runs; applied and cleared in onCreate. */
    static JSONObject pendingPlan;

    static void setListener(Listener l) { listener = l; }

    static RunTrackerService current() { return current; }

    /**
     * The tick, the delayed stop and the GPS updates are all posted to or delivered on this main
     * looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CoachBrain brain = new CoachBrain();
    private CoachTts tts;
    private RunControls controls;
    /**
     * Put into the published state under "crew" whenever it is not null.
     */
    private volatile JSONObject crew;

    /**
     * resumedKm and resumedSec carry distance and time from the START extras; meters counts only
     * what this service has measured since that START.
     */
    private boolean running = false, paused = false;
    private long startedAt;
    private double resumedKm, resumedSec, meters;
    /**
     * All three are elapsedRealtime milliseconds; pausedMs sums finished pauses, and pausedAtMs
     * marks the start of the current one.
     */
    private long runStartMs, pausedAtMs, pausedMs;
    private Location lastFix;
    /** {time, km} at each tick within the last RECENT_SEC, for the recent pace. */
    private final ArrayDeque<double[]> recent = new ArrayDeque<>();
    /** elapsedRealtime of each detected step within the last CADENCE_MS. */
    private final ArrayDeque<Long> steps = new ArrayDeque<>();

    /**
     * Posted by finish to delay stopSelf; start removes it, so a new START inside that window
     * keeps the service alive.
     */
    private final Runnable stopLater = this::stopSelf;
    /**
     * Reposts itself every second until running is false or stopTracking removes it. While paused
     * it keeps ticking but skips onTick, so the coach and the published state hold still.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            if (!paused) onTick();
            main.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets callers reach the live instance; onDestroy sets it back to null.
        current = this;
        tts = new CoachTts(this);
        controls = new RunControls(this, this::onTap);
        // Notification channels exist only from API 26, and the low importance keeps the ongoing
        // notice silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "러닝 기록",
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        // Must come after tts is created, because setCoachPlan configures tts as well as brain.
        if (pendingPlan != null) {
            setCoachPlan(pendingPlan);
            pendingPlan = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called first on every command, including STOP, so each foreground-service start is
        // answered with startForeground.
        startForeground(NOTE_ID, notification());
        // A null intent matches no action, so the service only stays in the foreground.
        String action = intent != null ? intent.getAction() : null;
        if ("com.telsano.app.ARM".equals(action)) {
            // ARM starts the media-button controls without starting a run, so a press before START
            // gets the not-started line from onTap.
            controls.start();
        } else if ("com.telsano.app.START".equals(action)) {
            start(intent);
        } else if ("com.telsano.app.PAUSE".equals(action)) {
            // Only a running, unpaused run can pause; the pause start is recorded so sec() can
            // leave it out.
            if (running && !paused) { paused = true; pausedAtMs = SystemClock.elapsedRealtime(); publish(); }
        } else if ("com.telsano.app.RESUME".equals(action)) {
            if (running && paused) {
                // For example, a 60000 ms pause adds 60000 to pausedMs, so sec() resumes from
                // where it stood when the pause began.
                pausedMs += SystemClock.elapsedRealtime() - pausedAtMs;
                paused = false;
                lastFix = null;  // the first fix after a pause only sets the new starting point
                publish();
            }
        } else if ("com.telsano.app.STOP".equals(action)) {
            // finish handles a STOP even when nothing is running, by clearing the saved state and
            // stopping.
            finish();
        }
        // The service is not restarted by the system after being killed; any state the plugin
        // reads afterwards comes from snapshot.
        return START_NOT_STICKY;
    }

    private void start(Intent intent) {
        // Clears any earlier tick and listeners, so a second START does not register GPS and the
        // sensor twice or run two ticks.
        stopTracking();
        main.removeCallbacks(stopLater);
        // Missing extras default to 0, which starts a fresh run with no carried distance or time
        // and startedAt 0.
        resumedKm = intent.getDoubleExtra("resumeDistanceKm", 0);
        resumedSec = intent.getDoubleExtra("resumeTimeSec", 0);
        startedAt = intent.getLongExtra("startedAt", 0);
        meters = 0; pausedMs = 0; paused = false; lastFix = null;
        recent.clear(); steps.clear();
        runStartMs = SystemClock.elapsedRealtime();
        running = true;
        // Without fine-location permission no fixes arrive, so the distance stays at resumedKm.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Asks for a GPS fix about every second with no minimum movement, delivered on the
            // main looper.
            getSystemService(LocationManager.class).requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        }
        SensorManager sm = getSystemService(SensorManager.class);
        Sensor stepSensor = sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        // Devices without a step detector simply report a cadence of 0.
        if (stepSensor != null) sm.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
        controls.start();
        // Resets the coach's per-run memory before the optional start word, so lines from a
        // previous run are not carried over.
        brain.reset();
        if (!brain.isOff() && !brain.startWord().isEmpty()) tts.say(brain.startWord());
        main.postDelayed(tick, 1000);
        publish();
    }

    private void finish() {
        String line = null;
        if (running) {
            // Only a running run with the coach on gets a finish line, built from the final
            // distance.
            line = brain.isOff() ? null : brain.finishLine(km());
            if (line != null) tts.say(line);
            running = false;
            stopTracking();
            controls.stop();
        }
        // Removing the key makes snapshot return null, so a stopped run no longer reports as
        // running.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_STATE).apply();
        stopForeground(true);
        // onDestroy's CoachTts.shutdown would cut the finish line off.
        if (line != null) main.postDelayed(stopLater, FINISH_MS); else stopSelf();
    }

    private void stopTracking() {
        main.removeCallbacks(tick);
        try { getSystemService(LocationManager.class).removeUpdates(this); } catch (Exception ignored) {}
        getSystemService(SensorManager.class).unregisterListener(this);
    }

    /**
     * Computes the recent pace from the window of {sec, km} pairs. For example, at 361 s and 1.2
     * km, with the oldest kept pair at 331 s and 1.1 km, the recent pace is 30 / 0.1 = 300 s/km.
     * It is 0 when no distance was gained within the window.
     */
    private void onTick() {
        double km = km(), sec = sec(), pace = averagePace();
        recent.addLast(new double[] { sec, km });
        while (recent.peekFirst()[0] < sec - RECENT_SEC) recent.removeFirst();
        double[] first = recent.peekFirst();
        double recentPace = km - first[1] > 0 ? (sec - first[0]) / (km - first[1]) : 0;
        String line = brain.next(km, sec, pace, recentPace, pace, cadence());
        if (line != null) tts.say(line);
        publish();
    }

    /** A media-button press: the current status, or that the run has not started. */
    private void onTap() {
        // With the coach off, a press says nothing at all.
        if (brain.isOff()) return;
        if (!running) { tts.say("아직 출발 전입니다"); return; }
        String line = brain.nowLine(km(), sec(), averagePace(), cadence());
        if (line != null) tts.say(line);
    }

    /**
     * Hands the same plan to the brain and to the voice. rate defaults to 1.2 and pitch to 1.0,
     * and a missing pack, voice or offline voice is passed on as null.
     */
    void setCoachPlan(JSONObject plan) {
        brain.setPlan(plan);
        tts.setPack(plan.optString("pack", null), plan.optJSONObject("clips"));
        tts.configure((float) plan.optDouble("rate", 1.2), (float) plan.optDouble("pitch", 1.0),
                plan.optString("voice", null), plan.optString("voiceOffline", null),
                plan.optBoolean("duckOnly", false));
    }

    /** The crew room the runner is in; null when the runner left. */
    void setCrewRoom(JSONObject room) { crew = room; }

    /**
     * For example, resumedKm 1.0 plus 200 measured meters gives 1.2.
     */
    private double km() { return resumedKm + meters / 1000.0; }

    /**
     * Wall time since START, minus finished pauses and the current pause if one is under way, plus
     * the resumed seconds. For example, 300 resumed seconds plus 61 s run with no pause gives 361.
     */
    private double sec() {
        long now = SystemClock.elapsedRealtime();
        long idle = pausedMs + (paused ? now - pausedAtMs : 0);
        return resumedSec + (now - runStartMs - idle) / 1000.0;
    }

    /**
     * Seconds per km; 0 before any distance, which also avoids dividing by zero.
     */
    private double averagePace() { double km = km(); return km > 0 ? sec() / km : 0; }

    /**
     * Drops step times older than one minute as a side effect, so the size left is steps per
     * minute.
     */
    private int cadence() {
        long from = SystemClock.elapsedRealtime() - CADENCE_MS;
        while (!steps.isEmpty() && steps.peekFirst() < from) steps.removeFirst();
        return steps.size();
    }

    /**
     * A JSONException is swallowed, so the keys put before it stay in the returned object.
     */
    private JSONObject state() {
        JSONObject o = new JSONObject();
        try {
            o.put("running", running).put("paused", paused).put("distanceKm", km())
                    .put("timeSec", sec()).put("paceSec", averagePace()).put("cadence", cadence())
                    .put("startedAt", startedAt);
            if (crew != null) o.put("crew", crew);
        } catch (JSONException ignored) {}
        return o;
    }

    /** Saves the state, hands it to the listener and shows it in the notification. */
    private void publish() {
        JSONObject s = state();
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_STATE, s.toString()).apply();
        Listener l = listener;
        if (l != null) l.onUpdate(s);
        getSystemService(NotificationManager.class).notify(NOTE_ID, notification());
    }

    /** The state the service last saved, or null when no run was started. */
    static JSONObject snapshot(Context c) {
        String s = c.getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_STATE, null);
        if (s == null) return null;
        try { return new JSONObject(s); } catch (JSONException e) { return null; }
    }

    private Notification notification() {
        // Outside a run the text reads 0.00 km and 0:00. During one, 361 s and 1.2 km become "1.20
        // km · 6:01", with Locale.US keeping the decimal point a dot.
        long t = Math.round(running ? sec() : 0);
        String text = String.format(Locale.US, "%.2f km · %d:%02d", running ? km() : 0, t / 60, t % 60);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onLocationChanged(Location fix) {
        // Fixes outside an active run are ignored. The first fix after START or RESUME only sets
        // the starting point, and each later fix adds its straight-line distance from the previous
        // one.
        if (!running || paused) return;
        if (lastFix != null) meters += lastFix.distanceTo(fix);
        lastFix = fix;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each step-detector event counts as one step, timed by elapsedRealtime rather than the
        // event's own timestamp.
        if (running && !paused) steps.addLast(SystemClock.elapsedRealtime());
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override public void onStatusChanged(String provider, int status, android.os.Bundle extras) {}

    @Override public void onProviderEnabled(String provider) {}

    @Override public void onProviderDisabled(String provider) {}

    @Override
    public void onDestroy() {
        // Leaves the saved state in place, so snapshot still reports the last published run after
        // the service is destroyed without a STOP.
        running = false;
        stopTracking();
        controls.stop();
        tts.shutdown();
        current = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
