/*
 * Turns headset and media-button input into single onTap calls while a run is active. start()
 * creates a MediaSession that claims media buttons and reports a playing state. It also streams a
 * zero-volume AudioTrack from a worker thread and schedules reclaim, which reactivates the session
 * and refreshes its state every 15 seconds. Every button and transport callback funnels into
 * tap(), which debounces by elapsed time. stop() undoes all of this and also cleans up after a
 * start() that failed partway.
 */
package com.telsano.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

/**
 * 러닝 중 헤드셋/미디어 버튼 입력을 MediaSession으로 받아 onTap 으로 전달한다.
 *
 * <p>볼륨 0 무음 트랙을 함께 재생해 미디어 버튼이 계속 이 세션으로 라우팅되게 하고,
 * 주기적으로 세션을 다시 활성화한다.
 */
class RunControls {

    interface Listener { void onTap(); }

    private final Context ctx;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private MediaSession session;
    private AudioTrack silence;
    /**
     * Volatile because the silence thread polls it; stopSilence clears it to end that loop.
     */
    private volatile boolean running = false;
    private Thread silenceThread;

    // 짧은 간격 안의 연속 이벤트(중복 콜백 등)는 한 번의 탭으로 묶는다.
    private static final long DEBOUNCE_MS = 700;
    // 세션 재활성화 주기
    private static final long RECLAIM_MS = 15000;
    /**
     * Elapsed-realtime of the last accepted tap; dropped taps do not move it.
     */
    private long lastTapAt = 0;

    RunControls(Context c, Listener l) {
        ctx = c.getApplicationContext();
        listener = l;
    }

    /**
     * Advertises every transport action together with a playing state, so those commands are
     * offered to this session.
     */
    private PlaybackState playing() {
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP;
        return new PlaybackState.Builder().setActions(actions)
                .setState(PlaybackState.STATE_PLAYING, 0, 1.0f).build();
    }

    /** 세션 생성 + 무음 스트리밍. 실패하면 전부 정리한다. */
    void start() {
        // Already started: a second call does nothing until stop().
        if (session != null) return;
        try {
            session = new MediaSession(ctx, "OneRun");
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            session.setCallback(new MediaSession.Callback() {
                @Override public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    // 누름(다운)만 탭으로 처리하고, 버튼 이벤트는 모두 소비한다.
                    KeyEvent e = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (e != null && e.getAction() == KeyEvent.ACTION_DOWN) handleKey(e);
                    // Because super is not called, key presses do not also reach onPlay and the
                    // other transport callbacks; those fire only for transport-control commands,
                    // and both routes meet in tap().
                    return true;
                }
                @Override public void onPlay() { tap(); }
                @Override public void onPause() { tap(); }
                @Override public void onSkipToNext() { tap(); }
                @Override public void onSkipToPrevious() { tap(); }
                @Override public void onStop() { tap(); }
            });
            session.setPlaybackState(playing());
            session.setActive(true);
            startSilence();
            main.postDelayed(reclaim, RECLAIM_MS);
        } catch (Exception e) {
            // stop() handles partial setup and releases whatever was created before the failure.
            stop();
        }
    }

    void stop() {
        // Reposting is cancelled first, so reclaim cannot reactivate a session that is being
        // released.
        main.removeCallbacks(reclaim);
        stopSilence();
        try { if (session != null) { session.setActive(false); session.release(); } } catch (Exception ignored) {}
        session = null;
    }

    /** 모든 버튼 키가 하나의 탭으로 접힌다. */
    private void handleKey(KeyEvent e) {
        tap();
    }

    /** 모든 버튼 경로의 단일 디바운스 진입구. */
    private void tap() {
        long now = SystemClock.elapsedRealtime();
        // Taps at 1000, 1500 and 1800 ms: the second comes 500 ms after the first and is dropped,
        // and the third comes 800 ms after the last accepted tap and passes.
        if (now - lastTapAt < DEBOUNCE_MS) return;
        lastTapAt = now;
        listener.onTap();
    }

    /** 볼륨 0 무음 AudioTrack을 스트리밍해 미디어 버튼이 이 세션으로 오게 한다. */
    private void startSilence() {
        if (silence != null) return;
        int rate = 8000; // 무음이므로 낮은 샘플레이트로 충분
        try {
            int buf = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a non-positive value on error; 4096 bytes is used instead.
            if (buf <= 0) buf = 4096;
            silence = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(buf)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            silence.setVolume(0f);
            silence.play();
            running = true;
            final int writeLen = buf / 2; // 16비트 샘플 → 샘플 단위 길이
            silenceThread = new Thread(() -> {
                short[] zeros = new short[writeLen];
                while (running) {
                    // In stream mode this write blocks until the track takes the data, which paces
                    // the loop to playback.
                    try { if (silence != null) silence.write(zeros, 0, zeros.length); else break; }
                    catch (Exception e) { break; }
                }
            }, "onerun-silence");
            silenceThread.start();
        } catch (Exception e) {
            stopSilence();
        }
    }

    private void stopSilence() {
        running = false;
        // Waits at most 300 ms for the writer to see running false before the track is stopped and
        // released.
        try { if (silenceThread != null) silenceThread.join(300); } catch (Exception ignored) {}
        silenceThread = null;
        try { if (silence != null) { silence.stop(); silence.release(); } } catch (Exception ignored) {}
        silence = null;
    }

    /** 주기적으로 세션을 다시 활성화하고 재생 상태를 갱신한다. */
    private final Runnable reclaim = new Runnable() {
        @Override public void run() {
            if (session == null) return;
            try { session.setActive(true); session.setPlaybackState(playing()); } catch (Exception ignored) {}
            // Reschedules itself until stop() removes it or the session is gone.
            main.postDelayed(this, RECLAIM_MS);
        }
    };
}
