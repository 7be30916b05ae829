/*
 * Exposes coach speech to the Capacitor web layer, where calls load a clip pack, list installed
 * Korean voices, speak, stop, and query readiness or music playback. speak() tries the clip pack
 * first and otherwise the platform TextToSpeech engine with the requested voice, rate and pitch.
 * Text sent before the engine is ready is parked in pendingText, and onInit replays it. A failed
 * engine speak triggers rebuild(), which shuts the engine down and creates a new one after a
 * delay; that engine's onInit replays the text the same way. Duckable transient focus is held
 * while speaking and dropped by the engine callbacks, stop() or a focus-loss notice.
 */
package com.telsano.app;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "CoachVoice")
public class CoachVoicePlugin extends Plugin implements TextToSpeech.OnInitListener {

    private static final String UTTERANCE_ID = "onerun_coach";

    private final Handler main = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    private ToneGenerator tone;
    /**
     * Guards rebuild() so overlapping failures create only one replacement engine.
     */
    private boolean rebuilding = false;
    private ChunkVoice chunks;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private AudioAttributes attrs;
    private boolean ready = false;
    private boolean holdingFocus = false;
    /**
     * Last delayed speak posted by doSpeak; stop() removes it by this reference.
     */
    private Runnable speakTask;
    private String pendingText;
    /**
     * Voice name from the latest system-voice speak call; doSpeak reads it, including when a
     * parked or rebuilt utterance is replayed.
     */
    private String pendingVoice;
    private float pendingRate = 1.0f;
    private float pendingPitch = 1.0f;

    // 포커스를 잃으면 즉시 말을 멈춘다.
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        // Only outright and transient loss stop speech; a may-duck loss is ignored, so speech
        // carries on at lower volume.
        if (change == AudioManager.AUDIOFOCUS_LOSS
                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            holdingFocus = false; // 이미 사라진 포커스 재반납 방지
            try { if (tts != null) tts.stop(); } catch (Exception ignored) {}
        }
    };

    @Override
    public void load() {
        audioManager = getContext().getSystemService(AudioManager.class);
        attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // onInit runs later with the result, and ready stays false until then.
        tts = new TextToSpeech(getContext(), this);
    }

    @Override
    public void onInit(int status) {
        // ready is also set false here, which matters when a rebuilt engine fails to start.
        if (status != TextToSpeech.SUCCESS) {
            ready = false;
            return;
        }
        try {
            // 기본 언어. 음성은 speak 시점의 지정값으로 적용한다.
            tts.setLanguage(Locale.KOREAN);
            tts.setAudioAttributes(attrs);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                // The engine reports on its own thread; focus is handed back on the main thread,
                // where it is taken.
                @Override public void onDone(String id) { main.post(() -> abandonFocus()); }
                @Override public void onError(String id) { main.post(() -> abandonFocus()); }
            });
            ready = true;
        } catch (Exception e) {
            ready = false;
            return;
        }
        // Replays with the parked rate and pitch and the current pendingVoice, both after the
        // first start and after rebuild().
        if (pendingText != null) {
            String t = pendingText; pendingText = null;
            doSpeak(t, pendingRate, pendingPitch);
        }
    }

    @PluginMethod
    public void voices(PluginCall call) {
        JSONArray arr = new JSONArray();
        try {
            // Before load() or after destroy tts is null, and an empty list is returned.
            Set<Voice> all = tts != null ? tts.getVoices() : null;
            if (all != null) {
                List<Voice> keep = new ArrayList<>();
                for (Voice v : all) {
                    if (v == null || v.getLocale() == null) continue;
                    // Keeps Korean voices by ISO 639-2 code and skips voices reported as not
                    // installed.
                    if (!"kor".equalsIgnoreCase(v.getLocale().getISO3Language())) continue;
                    if (v.getFeatures() != null && v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
                    keep.add(v);
                }
                // 이름 순
                Collections.sort(keep, Comparator.comparing(Voice::getName));
                for (Voice v : keep) {
                    JSONObject o = new JSONObject();
                    o.put("name", v.getName());
                    o.put("quality", v.getQuality());
                    o.put("network", v.isNetworkConnectionRequired());
                    arr.put(o);
                }
            }
        } catch (Exception ignored) {}
        call.resolve(new JSObject().put("voices", arr));
    }

    @PluginMethod
    public void available(PluginCall call) {
        // False before init completes, after a failed init, and while rebuild() is replacing the
        // engine.
        call.resolve(new JSObject().put("available", ready));
    }

    /** concat 보이스 팩과 문구별 클립을 적재한다. */
    @PluginMethod
    public void setPack(PluginCall call) {
        // Cleared first, so a missing pack or a ChunkVoice that is not ready disables the clip
        // path; ok reports whether one was installed.
        chunks = null;
        String pack = call.getString("pack");
        if (pack != null && !pack.isEmpty()) {
            ChunkVoice cv = new ChunkVoice(getContext(), pack);
            JSObject clips = call.getObject("clips");
            if (clips != null) {
                Iterator<String> it = clips.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    cv.putLine(k, clips.optString(k, null));
                }
            }
            if (cv.ready()) chunks = cv;
        }
        call.resolve(new JSObject().put("ok", chunks != null));
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text");
        if (text == null || text.trim().isEmpty()) {
            call.resolve(); return;
        }
        // 1) concat 보이스 — 처리하지 못하면 아래 시스템 경로로 폴백
        if (chunks != null && chunks.say(text, null)) {
            call.resolve(new JSObject().put("queued", false));
            return;
        }
        // 2) 시스템 보이스 — voice/rate/pitch를 이 발화에 적용
        float rate = call.getFloat("rate", 1.0f);
        float pitch = call.getFloat("pitch", 1.0f);
        // Stored on every system-voice speak, even when the engine is ready, because doSpeak reads
        // it from the field.
        pendingVoice = call.getString("voice");
        if (!ready) {
            // Only one parked text is kept; a later speak before init replaces it together with
            // its rate and pitch.
            pendingText = text;
            pendingRate = rate;
            pendingPitch = pitch;
            call.resolve(new JSObject().put("queued", true));
            return;
        }
        doSpeak(text, rate, pitch);
        call.resolve(new JSObject().put("queued", false));
    }

    /**
     * 음악 트랙이 실제 재생 중인지 OS에 직접 묻는다. tts 초기화와 무관하게 동작한다.
     */
    @PluginMethod
    public void musicActive(PluginCall call) {
        boolean active = false;
        // Any exception reports false.
        try { active = audioManager != null && audioManager.isMusicActive(); }
        catch (Exception ignored) { active = false; }
        call.resolve(new JSObject().put("active", active));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Drops queued text and a speak still waiting out its beep, but pendingVoice is kept.
        pendingText = null;
        main.removeCallbacks(speakTask);
        try { if (tts != null) tts.stop(); } catch (Exception ignored) {}
        // Safe to call when the engine was idle, since abandonFocus does nothing when no focus is
        // held.
        abandonFocus();
        call.resolve();
    }

    private void doSpeak(final String text, final float rate, final float pitch) {
        try {
            // An empty or unknown name keeps the engine's current voice.
            applyVoice(pendingVoice);
            requestFocus();
            // 비프로 발화 시작을 알리고, 잠시 뒤 말한다.
            chime();
            tts.setSpeechRate(clamp(rate, 0.5f, 2.0f));
            tts.setPitch(clamp(pitch, 0.5f, 2.0f));
            final Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
            // The 200 ms delay lets the beep finish before speech starts.
            // Focus is asked again in case an earlier utterance ended and gave it back meanwhile.
            main.postDelayed(speakTask = () -> {
                try {
                    requestFocus();
                    int r = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, UTTERANCE_ID);
                    // A non-success result rebuilds the engine, and the text is spoken again once
                    // the new engine finishes init.
                    if (r != TextToSpeech.SUCCESS) rebuild(text, rate, pitch);
                } catch (Exception e) { abandonFocus(); rebuild(text, rate, pitch); }
            }, 200);
        } catch (Exception e) { abandonFocus(); }
    }

    /** 요청된 보이스 이름을 적용한다. 빈값이면 그대로 둔다. */
    private void applyVoice(String name) {
        if (tts == null || name == null || name.isEmpty()) return;
        try {
            Set<Voice> all = tts.getVoices();
            if (all == null) return;
            for (Voice v : all) {
                if (v != null && name.equals(v.getName())) { tts.setVoice(v); return; }
            }
        } catch (Exception ignored) {}
    }

    /** 발화 직전 짧은 비프 — 귀로도 "지금 시작됨"을 확인한다. */
    private void chime() {
        try {
            // Created lazily at volume 70 of 100 on the music stream and reused; a failure drops
            // it so the next call tries again.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 70);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 90);
        } catch (Exception e) { tone = null; }
    }

    /** 재생 실패 시 TTS 엔진을 재생성해 복구한다. */
    private void rebuild(final String text, final float rate, final float pitch) {
        if (rebuilding) return;
        rebuilding = true;
        // While not ready, speak() parks new text in pendingText; the text that just failed is
        // parked here too, so the new engine's onInit speaks it.
        ready = false;
        pendingText = text; pendingRate = rate; pendingPitch = pitch;
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) {}
        tts = null;
        // After 400 ms a new engine is created with this plugin as its listener, so its onInit
        // runs the replay.
        main.postDelayed(() -> {
            try { tts = new TextToSpeech(getContext(), this); }
            catch (Exception ignored) {}
            // Cleared even if construction throws, so a later failure can start another rebuild.
            rebuilding = false;
        }, 400);
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private void requestFocus() {
        if (audioManager == null || holdingFocus) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // A may-duck transient gain is always requested, so other audio is lowered instead
                // of paused; loss notices reach focusListener on the main thread.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(attrs)
                        .setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener(focusListener, main)
                        .build();
                audioManager.requestAudioFocus(focusRequest);
            } else {
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
            holdingFocus = true;
        } catch (Exception ignored) {}
    }

    private void abandonFocus() {
        if (audioManager == null || !holdingFocus) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                if (focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Exception ignored) {}
        // Cleared even if the release call throws.
        holdingFocus = false;
    }

    @Override
    protected void handleOnDestroy() {
        // A pending speak or rebuild would otherwise make a new engine that is never shut down.
        main.removeCallbacksAndMessages(null);
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) {}
        try { if (tone != null) tone.release(); } catch (Exception ignored) {}
        tone = null; tts = null; ready = false;
        // Runs after teardown and releases focus only if it is still held.
        abandonFocus();
        super.handleOnDestroy();
    }
}
