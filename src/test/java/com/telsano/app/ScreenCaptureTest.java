/*
 * Tests ScreenCapture's capture and saveImage calls, posting each through WebLayer to
 * MainActivity's bridge under Robolectric at xhdpi density. The capture test decodes the returned
 * PNG data URL and reads its header dimensions. The saveImage test routes the plugin's output to
 * an in-memory stream, then checks the reply path, the written bytes and the MediaStore insert and
 * update values, and finally checks the error for a URL without a comma.
 */
package com.telsano.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/** ScreenCapture's calls through MainActivity's bridge (the zero-size region is the start test's). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ScreenCaptureTest {

    @Test
    public void captureAnswersThePngOfTheRegionInDevicePixels() throws Exception {
        WebLayer web = new WebLayer();
        JSONObject reply = web.call("ScreenCapture", "capture", "{\"x\": 5, \"y\": 5, \"width\": 10, \"height\": 4}");
        String url = reply.getJSONObject("data").getString("dataUrl");
        assertTrue(url.startsWith("data:image/png;base64,"));
        // Everything up to the first comma is the data URL prefix, so only the rest is
        // Base64-decoded.
        ByteBuffer png = ByteBuffer.wrap(Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT));
        assertEquals(0x89504e47, png.getInt(0));   // PNG signature
        // Width sits at byte 16, after the 8-byte signature, the 4-byte chunk length and the
        // 4-byte type; xhdpi means density 2, so 10 CSS px gives 20.
        assertEquals(20, png.getInt(16));          // IHDR width: 10 CSS px at density 2
        // 4 CSS px × 2 = 8.
        assertEquals(8, png.getInt(20));           // IHDR height
    }

    @Test
    public void saveImageWritesTheBytesAndAnswersThePath() throws Exception {
        WebLayer web = new WebLayer();
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The test expects the first insert to return this URI, so the plugin's writes land in
        // written.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);
        byte[] image = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        String url = "data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP);

        JSONObject reply = web.call("ScreenCapture", "saveImage", new JSONObject().put("dataUrl", url).put("name", "run.png").toString());
        // The path joins the relative path and the display name.
        assertEquals("Pictures/OneRun/run.png", reply.getJSONObject("data").getString("path"));
        assertArrayEquals(image, written.toByteArray());
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("run.png", inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/OneRun", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // After writing, an update sets IS_PENDING to 0.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));

        // A dataUrl with no comma carries no payload.
        reply = web.call("ScreenCapture", "saveImage", "{\"dataUrl\": \"no-comma\"}");
        assertEquals("NO_IMAGE", reply.getJSONObject("error").getString("message"));
    }
}
