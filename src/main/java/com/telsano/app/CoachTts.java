/*
 * Speaks coaching text aloud, first through an optional pack of prerecorded clips and otherwise
 * through the platform TextToSpeech engine, holding transient audio focus while it talks. setPack
 * and configure only store state, and say() reads it on each call, so changes apply to the next
 * utterance. The engine starts asynchronously, so say() parks a single text in pending until
 * onInit marks the engine ready and replays it. Focus is taken in requestFocus and handed back by
 * abandon from the clip callback, the engine's done and error callbacks, or a failed speak; the
 * holding flag keeps requests and releases paired.
 */
package com.telsano.app;

import android.content.Context;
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

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

class CoachTts implements TextToSpeech.OnInitListener {

    private final Context ctx;
    /**
     * Main-looper handler; engine callbacks and speech steps are posted here, so focus and engine
     * calls happen on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    private ToneGenerator tone;
    private AudioManager audio;
    private AudioFocusRequest focusReq;
    private AudioAttributes attrs;
    private ChunkVoice chunks;
    private boolean ready = false;
    /**
     * True between a successful focus request and abandon(); it makes repeated requests and
     * repeated releases no-ops.
     */
    private boolean holding = false;
    /**
     * Holds only the latest text said before the engine is ready; an earlier one is overwritten.
     */
    private String pending;

    private float rate = 1.2f;
    private float pitch = 1.0f;
    private String voiceName;
    private String voiceOffline;
    /**
     * Set by applyVoice when the chosen voice needs a network; onError uses it to decide whether
     * to retry offline.
     */
    private boolean usingNetwork = false;
    private boolean duckOnly = false;
    /**
     * Last text passed to say(), kept so onError can repeat it.
     */
    private String lastText;

    CoachTts(Context c) {
        ctx = c.getApplicationContext();
        audio = ctx.getSystemService(AudioManager.class);
        attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // onInit runs later with the result, and ready stays false until then.
        tts = new TextToSpeech(ctx, this);
    }

    /** concat 보이스 번들. clips 가 있으면 문구별 클립을 함께 적재 */
    void setPack(String pack, JSONObject clips) {
        // Cleared first, so an empty pack, or a ChunkVoice that is not ready, turns the clip path
        // off instead of keeping the previous one.
        chunks = null;
        if (pack == null || pack.isEmpty()) return;
        ChunkVoice cv = new ChunkVoice(ctx, pack);
        if (clips != null) {
            Iterator<String> keys = clips.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                cv.putLine(k, clips.optString(k, null));
            }
        }
        if (cv.ready()) chunks = cv;
    }

    /** 네이티브 엔진(tts) 설정 */
    void configure(float rate, float pitch, String voiceName, String voiceOffline,
                   boolean duckOnly) {
        // Only stored here; say() clamps rate and pitch to 0.5–2.0 when it applies them, so a rate
        // of 2.5 speaks at 2.0.
        this.rate = rate;
        this.pitch = pitch;
        this.voiceName = voiceName;
        this.voiceOffline = voiceOffline;
        this.duckOnly = duckOnly;
    }

    @Override
    public void onInit(int status) {
        // A failed init leaves ready false, so say() keeps parking text in pending.
        if (status != TextToSpeech.SUCCESS) return;
        try {
            // 언어는 음성 지정이 없을 때의 폴백
            tts.setLanguage(Locale.KOREAN);
            tts.setAudioAttributes(attrs);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                // The engine reports on its own thread; focus is handed back on the main thread,
                // where it is taken.
                @Override public void onDone(String id) { main.post(() -> abandon()); }
                @Override public void onError(String id) {
                    // 네트워크 음성이 실패하면 오프라인 음성으로 한 번 다시 말한다
                    if (usingNetwork && voiceOffline != null && !voiceOffline.isEmpty()
                            && lastText != null) {
                        String again = lastText;
                        lastText = null;
                        // voiceName itself is overwritten, so every later utterance also uses the
                        // offline voice.
                        voiceName = voiceOffline;
                        usingNetwork = false;
                        main.post(() -> say(again));
                    } else {
                        main.post(() -> abandon());
                    }
                }
            });
            ready = true;
        } catch (Exception e) {
            ready = false;
            return;
        }
        // Replays the text parked before the engine was ready; a setup exception returns earlier
        // and leaves it parked.
        if (pending != null) {
            String t = pending; pending = null; say(t);
        }
    }

    void say(String text) {
        if (text == null || text.trim().isEmpty()) return;
        lastText = text;
        // 1) concat 보이스
        if (chunks != null) {
            // Focus is taken before the clips play, and abandon is passed as the completion
            // callback to hand it back.
            requestFocus();
            if (chunks.say(text, this::abandon)) return;
            // The clip path declined the text, so focus is released and the engine path below is
            // tried.
            abandon();
        }
        // 2) 네이티브 엔진 폴백 — 준비 전이면 보류
        if (!ready) { pending = text; return; }
        // Posted to the main thread whatever thread called say(); voice, focus, beep and engine
        // settings are applied there before speech is scheduled.
        main.post(() -> {
            try {
                applyVoice();
                requestFocus();
                chime();
                tts.setSpeechRate(clamp(rate, 0.5f, 2.0f));
                tts.setPitch(clamp(pitch, 0.5f, 2.0f));
                Bundle p = new Bundle();
                p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
                // The 200 ms delay lets the 90 ms beep finish first. QUEUE_FLUSH drops any
                // utterance still playing.
                // Focus is asked again in case an earlier utterance ended and gave it back meanwhile.
                main.postDelayed(() -> {
                    try {
                        requestFocus();
                        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, p, "onerun") != TextToSpeech.SUCCESS)
                            abandon();
                    } catch (Exception e) { abandon(); }
                }, 200);
            } catch (Exception e) { abandon(); }
        });
    }

    /** 설정된 음성 이름을 적용하고, 네트워크가 필요한 음성인지 기록한다 */
    private void applyVoice() {
        // Reset first, so a missing or unmatched voice name counts as not needing a network and
        // the engine keeps its current voice.
        usingNetwork = false;
        if (voiceName == null || voiceName.isEmpty()) return;
        try {
            Set<Voice> all = tts.getVoices();
            if (all == null) return;
            for (Voice v : all) {
                if (v != null && voiceName.equals(v.getName())) {
                    tts.setVoice(v);
                    usingNetwork = v.isNetworkConnectionRequired();
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    private void chime() {
        try {
            // Created lazily at volume 80 of 100 on the music stream and reused; a failure drops
            // it so the next call tries again.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 90);
        } catch (Exception e) { tone = null; }
    }

    private void requestFocus() {
        if (audio == null || holding) return;
        // With duckOnly, other audio may keep playing at lower volume; otherwise a plain transient
        // request asks it to pause.
        int gain = duckOnly ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                            : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                focusReq = new AudioFocusRequest.Builder(gain)
                        .setAudioAttributes(attrs)
                        .setWillPauseWhenDucked(false)
                        .build();
                audio.requestAudioFocus(focusReq);
            } else {
                // Before API 26 the request carries no listener, matching the null passed to
                // abandonAudioFocus.
                audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC, gain);
            }
            holding = true;
        } catch (Exception ignored) {}
    }

    private void abandon() {
        if (audio == null || !holding) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                if (focusReq != null) audio.abandonAudioFocusRequest(focusReq);
            } else {
                audio.abandonAudioFocus(null);
            }
        } catch (Exception ignored) {}
        // Cleared even when the release throws, so the next say() can request focus again.
        holding = false;
    }

    /** 음악 트랙이 실제 재생 중인지 */
    boolean musicActive() {
        // Any exception reports false.
        try { return audio != null && audio.isMusicActive(); }
        catch (Exception e) { return false; }
    }

    void shutdown() {
        // A say() still posted would otherwise make a new ToneGenerator that is never released.
        main.removeCallbacksAndMessages(null);
        if (chunks != null) { chunks.stop(); chunks = null; }
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) {}
        try { if (tone != null) tone.release(); } catch (Exception ignored) {}
        tts = null; tone = null; ready = false;
        // Runs last, while holding still reflects any focus taken, so it is released once.
        abandon();
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
