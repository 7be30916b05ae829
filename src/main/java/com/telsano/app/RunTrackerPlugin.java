/*
 * Bridges JavaScript calls to RunTrackerService. Control methods each become an Intent carrying an
 * action string that is delivered to the service as a foreground service start. Coach and crew
 * settings go straight to the live service instance when one exists. State comes back two ways:
 * load registers a static listener that relays each service payload as a "runUpdate" event, and
 * getState and stop read a stored snapshot on demand. The listener is set in load and cleared in
 * handleOnDestroy.
 */
package com.telsano.app;

import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The alias "notifications" declared here is the key passed to getPermissionState and
 * requestPermissionForAlias below, so the strings must match.
 */
@CapacitorPlugin(
    name = "RunTracker",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { "android.permission.POST_NOTIFICATIONS" }
        )
    }
)
public class RunTrackerPlugin extends Plugin {

    @Override
    public void load() {
        // Forward updates from the service up to the JS layer.
        RunTrackerService.setListener(payload -> {
            try {
                notifyListeners("runUpdate", JSObject.fromJSONObject(payload));
            } catch (JSONException ignored) { /* malformed payload — skip */ }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Clearing the static listener before teardown stops the service from forwarding updates
        // to a plugin whose bridge is being destroyed.
        RunTrackerService.setListener(null);
        super.handleOnDestroy();
    }

    // ---- Notification permission (Android 13+) ----

    @PluginMethod
    public void ensureNotificationPermission(PluginCall call) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions resolve
        // with granted true without asking.
        if (Build.VERSION.SDK_INT < 33) {
            call.resolve(new JSObject().put("granted", true));
            return;
        }
        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve(new JSObject().put("granted", true));
            return;
        }
        // The callback is found by this method-name string, so renaming notificationCallback
        // requires changing this argument too.
        requestPermissionForAlias("notifications", call, "notificationCallback");
    }

    @PermissionCallback
    private void notificationCallback(PluginCall call) {
        // The state is read again after the prompt, so a denied or dismissed prompt resolves with
        // granted false instead of rejecting.
        boolean granted = getPermissionState("notifications") == PermissionState.GRANTED;
        call.resolve(new JSObject().put("granted", granted));
    }

    // ---- Service controls ----

    @PluginMethod
    public void arm(PluginCall call) {
        send("com.telsano.app.ARM");
        call.resolve();
    }

    @PluginMethod
    public void start(PluginCall call) {
        Intent i = new Intent(getContext(), RunTrackerService.class);
        i.setAction("com.telsano.app.START");
        // Missing values default to 0, which starts a fresh run with no carried-over distance or
        // time.
        i.putExtra("resumeDistanceKm", call.getDouble("resumeDistanceKm", 0.0));
        i.putExtra("resumeTimeSec", call.getDouble("resumeTimeSec", 0.0));
        Double startedAt = call.getDouble("startedAt", 0.0);
        // startedAt arrives as a JS number, so it is read as a double and truncated to a long,
        // e.g. 1.7e12 becomes 1700000000000L.
        i.putExtra("startedAt", startedAt == null ? 0L : startedAt.longValue());
        ContextCompat.startForegroundService(getContext(), i);
        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {
        send("com.telsano.app.PAUSE");
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        send("com.telsano.app.RESUME");
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The snapshot is read before STOP is sent, so the result reflects the run as it stood
        // when stop was called, whatever the service does on STOP.
        JSObject last = readState();
        send("com.telsano.app.STOP");
        call.resolve(last);     // state as read just before stopping
    }

    @PluginMethod
    public void setCoach(PluginCall call) {
        RunTrackerService svc = RunTrackerService.current();
        if (svc != null) {
            svc.setCoachPlan(call.getData());
        } else {
            // Service not running yet; hold the plan for it.
            RunTrackerService.pendingPlan = call.getData();
        }
        call.resolve();
    }

    @PluginMethod
    public void setCrew(PluginCall call) {
        RunTrackerService svc = RunTrackerService.current();
        if (svc != null) {
            // With leave true the room is set to null, otherwise the whole call data is the room.
            // Unlike setCoach, nothing is held when no service is running.
            svc.setCrewRoom(call.getBoolean("leave", false) ? null : call.getData());
        }
        call.resolve();
    }

    @PluginMethod
    public void getState(PluginCall call) {
        call.resolve(readState());
    }

    private JSObject readState() {
        JSONObject o = RunTrackerService.snapshot(getContext());
        // A null snapshot still yields a well-formed object with running false. available is set
        // true on every path.
        if (o == null) {
            return new JSObject().put("running", false).put("available", true);
        }
        try {
            JSObject js = JSObject.fromJSONObject(o);
            js.put("available", true);
            return js;
        } catch (JSONException e) {
            return new JSObject().put("running", false).put("available", true);
        }
    }

    // Every action, including pause and stop, goes through startForegroundService, which delivers
    // the action to the service's onStartCommand.
    private void send(String action) {
        Intent i = new Intent(getContext(), RunTrackerService.class);
        i.setAction(action);
        ContextCompat.startForegroundService(getContext(), i);
    }
}
