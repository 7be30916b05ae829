/*
 * Starts MainActivity through WebLayer and checks that its bridge holds all three plugins by name.
 * It then makes one call to each plugin to show that the call gets an answer or an error back.
 */
package com.telsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity's bridge holds the three plugins and a call reaches each. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsThreePlugins() throws Exception {
        WebLayer web = new WebLayer();
        StringBuilder held = new StringBuilder();
        for (String name : new String[] { "RunTracker", "CoachVoice", "ScreenCapture" }) {
            assertTrue(name, web.activity.getBridge().getPlugin(name) != null);
            held.append(held.length() > 0 ? ", " : "").append(name);
        }
        System.out.println("MainActivity started; its bridge holds " + held);

        JSONObject available = web.call("CoachVoice", "available", "{}");
        assertFalse(available.getJSONObject("data").getBoolean("available"));
        JSONObject state = web.call("RunTracker", "getState", "{}");
        assertFalse(state.getJSONObject("data").getBoolean("running"));
        // A zero width is rejected with the BAD_RECT error before any capture is tried.
        JSONObject capture = web.call("ScreenCapture", "capture", "{\"width\": 0, \"height\": 10}");
        assertEquals("BAD_RECT", capture.getJSONObject("error").getString("message"));
    }
}
