/*
 * Tests ChunkVoice on the test pack. Played clips are recorded through Clips, and the main looper
 * is idled so playback runs. Each sentence either plays fully as clips or is refused so that it
 * can go to a system voice.
 */
package com.telsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How ChunkVoice splits a sentence into the clips of a pack (the test pack: src/test/assets). */
@RunWith(RobolectricTestRunner.class)
public class ChunkVoiceTest {

    /**
     * Registers a single line-to-file mapping, then returns the clip names played, or null when
     * say refuses the sentence.
     */
    private static List<String> say(String text, String line, String file) {
        List<String> played = Clips.record();
        ChunkVoice voice = new ChunkVoice(RuntimeEnvironment.getApplication(), "test");
        voice.putLine(line, file);
        boolean[] done = { false };
        boolean taken = voice.say(text, () -> done[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        // The done callback must fire exactly when say accepted the sentence; a refused sentence
        // must never report done.
        assertEquals(taken, done[0]);
        return taken ? played : null;
    }

    @Test
    public void wholeLinesComeFirstThenDigitsOneByOne() {
        assertEquals(Arrays.asList("line8"), say("8킬로 완주하셨습니다", "8킬로 완주하셨습니다", "line8"));
        // With no whole line matching, numbers are played digit by digit, and the decimal point
        // and units get clips of their own.
        assertEquals(Arrays.asList("d2", "d5", "min", "d1", "jeom", "d5", "kilo"), say("25분, 1.5 킬로", "", null));
    }

    @Test
    public void longerWordsComeBeforeTheirPrefixes() {
        // The longer word is matched first, so a two-syllable number word is not read as its
        // one-syllable prefix.
        assertEquals(Arrays.asList("t90", "d9", "min"), say("구십구분", "", null));
    }

    @Test
    public void aSentenceWithAPieceItCannotPlayFallsBack() {
        assertEquals(null, say("2 미터", "", null));           // no clip for 미터
        assertEquals(null, say("hello", "", null));            // not a word it knows
        assertEquals(null, say("5분", "5분", "missing"));       // a line's file is missing
        // ready() is false for a pack whose assets do not exist.
        assertFalse(new ChunkVoice(RuntimeEnvironment.getApplication(), "nope").ready());
        assertTrue(new ChunkVoice(RuntimeEnvironment.getApplication(), "test").ready());
    }
}
