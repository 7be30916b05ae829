/*
 * Exercises the CoachVoice plugin through the bridge against Robolectric's shadow TextToSpeech,
 * ToneGenerator and AudioManager. setUp creates the activity, whose plugin creates the engine
 * captured here. The engine counts as ready only after init simulates a successful onInit, so
 * tests can check what happens before and after readiness.
 */
package com.telsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

/** CoachVoice's calls through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class CoachVoiceTest {
    private WebLayer web;
    private TextToSpeech engine;

    @Before
    public void setUp() {
        web = new WebLayer();
        // The last TextToSpeech created, which is the plugin's engine, since creating the activity
        // builds it.
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private JSONObject call(String method, String options) throws Exception {
        JSONObject data = web.call("CoachVoice", method, options).optJSONObject("data");
        // Calls without a data object answer an empty object, so tests can test for missing keys.
        return data != null ? data : new JSONObject();
    }

    private void init() {
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private List<String> spoken() {
        // Idles 300 ms of main-looper time so posted speech work runs before the spoken list is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(engine).getSpokenTextList();
    }

    @Test
    public void voicesListsInstalledKoreanVoicesByName() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("ko-KR-b", Locale.KOREA, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, true, null));
        ShadowTextToSpeech.addVoice(new Voice("en-US-a", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null));
        ShadowTextToSpeech.addVoice(new Voice("ko-KR-a", Locale.KOREAN, Voice.QUALITY_NORMAL, Voice.LATENCY_LOW, false, null));
        ShadowTextToSpeech.addVoice(new Voice("ko-KR-0", Locale.KOREA, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false,
                Collections.singleton(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
        // Only Korean voices that are installed are listed, sorted by name; the English voice and
        // the one flagged not installed are left out.
        JSONArray voices = call("voices", "{}").getJSONArray("voices");
        assertEquals(2, voices.length());
        assertEquals("ko-KR-a", voices.getJSONObject(0).getString("name"));
        assertEquals(Voice.QUALITY_NORMAL, voices.getJSONObject(0).getInt("quality"));
        assertEquals("ko-KR-b", voices.getJSONObject(1).getString("name"));
        assertTrue(voices.getJSONObject(1).getBoolean("network"));
    }

    @Test
    public void availableOnceTheEngineIsReady() throws Exception {
        assertFalse(call("available", "{}").getBoolean("available"));
        init();
        assertTrue(call("available", "{}").getBoolean("available"));
    }

    @Test
    public void setPackLoadsAPackThatExistsOnly() throws Exception {
        assertTrue(call("setPack", "{\"pack\": \"test\"}").getBoolean("ok"));
        assertFalse(call("setPack", "{\"pack\": \"\"}").getBoolean("ok"));
        assertFalse(call("setPack", "{\"pack\": \"nope\"}").getBoolean("ok"));
    }

    @Test
    public void speakThroughTheSystemEngineBeepsHoldsFocusAndClampsRateAndPitch() throws Exception {
        ShadowAudioManager audio = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
        // Before init, speech is queued rather than spoken, and nothing reaches the engine until
        // the engine is ready.
        assertTrue(call("speak", "{\"text\": \"하나\", \"rate\": 3.0, \"pitch\": 0.1}").getBoolean("queued"));
        assertTrue(spoken().isEmpty());
        init();
        assertEquals(Arrays.asList("하나"), spoken());
        Field f = TextToSpeech.class.getDeclaredField("mParams");
        f.setAccessible(true);
        Bundle params = (Bundle) f.get(engine);
        // Rate 3.0 and pitch 0.1 are clamped, arriving at the engine as 200 and 50 in its
        // percentage parameters.
        assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        // Speech asks for transient focus that lets other audio duck, and a beep is played first.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                audio.getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        // The focus is given back once the utterance is done.
        assertTrue(audio.getLastAudioFocusRequest().audioFocusRequest == audio.getLastAbandonedAudioFocusRequest());

        // Once the engine is ready, speech goes out at once and is reported as not queued.
        assertFalse(call("speak", "{\"text\": \"둘\"}").getBoolean("queued"));
        assertEquals(Arrays.asList("하나", "둘"), spoken());
        // Blank text is dropped without a queued key and adds nothing to the spoken list.
        assertFalse(call("speak", "{\"text\": \"  \"}").has("queued"));
        assertEquals(2, spoken().size());
    }

    @Test
    public void speakThroughAPackPlaysItsClipsInOrder() throws Exception {
        List<String> played = Clips.record();
        init();
        call("setPack", "{\"pack\": \"test\", \"clips\": {\"8킬로 완주하셨습니다\": \"line8\"}}");
        assertFalse(call("speak", "{\"text\": \"2.5 킬로\"}").getBoolean("queued"));
        // Clip playback is not driven by idling the looper here, so the test polls for up to about
        // a second for the four clips.
        for (int i = 0; i < 200 && played.size() < 4; i++) Thread.sleep(5);
        assertEquals(Arrays.asList("d2", "jeom", "d5", "kilo"), played);
        // A line with no clip for a piece goes to the system engine.
        call("speak", "{\"text\": \"2 미터\"}");
        // A sentence the pack cannot fully cover is spoken by the system engine instead.
        assertEquals(Arrays.asList("2 미터"), spoken());
    }

    @Test
    public void musicActiveAsksTheSystem() throws Exception {
        assertFalse(call("musicActive", "{}").getBoolean("active"));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).setIsMusicActive(true);
        assertTrue(call("musicActive", "{}").getBoolean("active"));
    }

    @Test
    public void stopDropsQueuedText() throws Exception {
        call("speak", "{\"text\": \"하나\"}");
        // stop before the engine is ready discards the queued text, so init has nothing to speak.
        call("stop", "{}");
        init();
        assertTrue(spoken().isEmpty());
        assertTrue(shadowOf(engine).isStopped());
    }
}
