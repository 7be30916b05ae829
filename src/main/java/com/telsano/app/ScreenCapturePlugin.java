/*
 * Gives JavaScript two image operations: capture turns a rectangle given in CSS pixels into a PNG
 * data URL, and saveImage writes such a data URL into shared Pictures storage. Capture converts
 * the rectangle to device pixels, then does all view work on the main thread through one Handler,
 * which also receives the PixelCopy result. Both the PixelCopy path and the draw fallback encode
 * through toDataUrl, giving the "data:image/png;base64," form. saveImage accepts that form back,
 * decoding only the text after the first comma, and uses MediaStore on API 29+ or a direct file
 * write before that.
 */
package com.telsano.app;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Captures a region of the WebView as a PNG data URL and saves images to the
 * public Pictures/OneRun folder.
 *
 * On API 26+ the region is read from the window via {@link PixelCopy}; if
 * that fails, or on older APIs, the WebView is drawn with
 * {@code View.draw} and the region is cropped out.
 */
@CapacitorPlugin(name = "ScreenCapture")
public class ScreenCapturePlugin extends Plugin {
    /**
     * Used by capture both to post view work and as the thread on which PixelCopy delivers its
     * result, so both run on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @PluginMethod
    public void capture(PluginCall call) {
        Activity activity = getActivity();
        WebView web = getBridge().getWebView();
        if (activity == null || web == null) { call.reject("NO_VIEW"); return; }
        // Coordinates from JS are in CSS pixels and are scaled to device pixels, e.g. x=10 at
        // density 2.75 gives 27.5, rounded to 28.
        float density = getContext().getResources().getDisplayMetrics().density;
        int x = Math.round(call.getFloat("x", 0f) * density);
        int y = Math.round(call.getFloat("y", 0f) * density);
        int w = Math.round(call.getFloat("width", 0f) * density);
        int h = Math.round(call.getFloat("height", 0f) * density);
        // Only width and height are checked here; x and y may be any value.
        if (w <= 0 || h <= 0) { call.reject("BAD_RECT"); return; }

        main.post(() -> {
            try {
                final int[] loc = new int[2];
                // The rectangle is relative to the WebView, but PixelCopy reads from the whole
                // window, so the WebView's offset in the window is added when building src.
                web.getLocationInWindow(loc);
                final Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                if (Build.VERSION.SDK_INT < 26) {
                    // PixelCopy unavailable: draw the WebView instead.
                    call.resolve(new JSObject().put("dataUrl",
                        drawFallback(web, x, y, w, h)));
                    return;
                }

                Window window = activity.getWindow();
                Rect src = new Rect(loc[0] + x, loc[1] + y,
                                    loc[0] + x + w, loc[1] + y + h);
                // The copy is asynchronous and the call is resolved inside the lambda, so capture
                // returns before the image exists.
                PixelCopy.request(window, src, out, result -> {
                    if (result == PixelCopy.SUCCESS) {
                        call.resolve(new JSObject().put("dataUrl", toDataUrl(out)));
                    } else {
                        // Any result other than SUCCESS falls back to drawing the view rather than
                        // rejecting the call.
                        call.resolve(new JSObject().put("dataUrl",
                            drawFallback(web, x, y, w, h)));
                    }
                }, main);
            } catch (Exception e) {
                // Only exceptions thrown while setting up the copy reject here; a failed copy goes
                // through drawFallback instead.
                call.reject("CAPTURE_FAILED", e);
            }
        });
    }

    /** Fallback: rasterize the full view then crop to the region; null on failure. */
    private String drawFallback(View view, int x, int y, int w, int h) {
        try {
            // The entire view is drawn at its current size and then cropped, so memory use follows
            // the view's size, not the region's.
            Bitmap full = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                                              Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(full);
            view.draw(c);
            // Width and height are clamped to what remains past x and y, e.g. on a 1080-pixel-wide
            // view x=1000 and w=200 crops 80 pixels. An x past the edge gives a non-positive size,
            // createBitmap throws, and null is returned.
            Bitmap cut = Bitmap.createBitmap(full, x, y,
                Math.min(w, full.getWidth() - x),
                Math.min(h, full.getHeight() - y));
            return toDataUrl(cut);
        } catch (Exception e) { return null; }
    }

    @PluginMethod
    public void saveImage(PluginCall call) {
        String dataUrl = call.getString("dataUrl");
        String name = call.getString("name", "onerun.png");
        if (dataUrl == null || !dataUrl.contains(",")) { call.reject("NO_IMAGE"); return; }
        try {
            // Only the text after the first comma is decoded, e.g. "data:image/png;base64,AAAA"
            // decodes "AAAA"; the prefix itself is not checked.
            byte[] png = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/OneRun");
                // IS_PENDING 1 keeps the new entry hidden from other apps until the bytes are
                // written and the flag is cleared below.
                cv.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) { call.reject("SAVE_FAILED"); return; }
                // A failed write deletes the entry, so no empty pending image is left behind.
                try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) {
                    if (os == null) { getContext().getContentResolver().delete(uri, null, null); call.reject("SAVE_FAILED"); return; }
                    os.write(png);
                } catch (Exception e) { getContext().getContentResolver().delete(uri, null, null); throw e; }
                // The values are cleared so the update changes only IS_PENDING and does not
                // rewrite name, type or path.
                cv.clear();
                cv.put(MediaStore.Images.Media.IS_PENDING, 0);
                getContext().getContentResolver().update(uri, cv, null, null);
                // This branch returns a relative path, while the pre-29 branch returns an absolute
                // file path.
                call.resolve(new JSObject().put("path", "Pictures/OneRun/" + name));
            } else {
                // Before API 29 the file is written straight into the public Pictures directory,
                // and an existing file with the same name is overwritten.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OneRun");
                if (!dir.exists() && !dir.mkdirs()) { call.reject("SAVE_FAILED"); return; }
                File f = new File(dir, name);
                try (FileOutputStream os = new FileOutputStream(f)) { os.write(png); }
                // The scan adds the new file to the media index so gallery apps can list it.
                MediaScannerConnection.scanFile(getContext(), new String[]{ f.getAbsolutePath() }, null, null);
                call.resolve(new JSObject().put("path", f.getAbsolutePath()));
            }
        } catch (Exception e) {
            call.reject("SAVE_FAILED", e);
        }
    }

    private String toDataUrl(Bitmap bmp) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored. NO_WRAP keeps the base64 text free
        // of line breaks, which the data URL needs.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return "data:image/png;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
}
