package com.telsano.app;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Records the voice clips MediaPlayer is given, in order. Each clip of the test pack
 * (src/test/assets/public/voice/test) holds its own name and a newline.
 */
final class Clips {
    private Clips() {}

    static List<String> record() {
        List<String> played = new CopyOnWriteArrayList<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer b = ByteBuffer.allocate(16);
            try { new FileInputStream(fd).getChannel().read(b, offset); } catch (Exception e) { throw new RuntimeException(e); }
            String name = new String(b.array(), StandardCharsets.US_ASCII).split("\n")[0];
            played.add(name);
            return name;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 0));
        return played;
    }
}
