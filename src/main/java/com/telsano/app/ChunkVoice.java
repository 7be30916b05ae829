package com.telsano.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 청크(자주 쓰는 문장) + 단어·숫자(한국어 읽기) 조합으로 방송 문장을 만들어
 * assets 의 mp3 를 하나의 큐로 이어 재생한다.
 *
 * 문장을 파일로 모두 나눌 수 없으면 plan() 이 null 을 돌려주고 say() 는 false 를 돌려준다.
 */
class ChunkVoice {
    private final Context ctx;
    private final String voice;                       // 화자 폴더명(assets/public/voice/<voice>/)
    private final Map<String, String> lines = new LinkedHashMap<>(); // 문장 -> 파일명

    private MediaPlayer player;
    private List<String> queue = new ArrayList<>();
    private int at = 0;
    private Runnable onDone;

    /**
     * Keeps the application context so a long-lived instance does not hold the caller's Activity.
     */
    ChunkVoice(Context c, String voice) { this.ctx = c.getApplicationContext(); this.voice = voice; }

    /** 청크 사전: 통째로 한 파일인 방송 문장(예 "8킬로 완주하셨습니다"). */
    void putLine(String text, String file) {
        if (text != null && !text.isEmpty() && file != null) lines.put(text, file);
    }

    /** 사용 가능(화자 지정 + 기본 파일 존재). */
    boolean ready() { return voice != null && !voice.isEmpty() && exists("d1"); }

    /**
     * 문장을 청크로 재생. 전부 재생 가능한 파일로 구성될 수 없으면 false.
     * @param onDone 전부 끝난 뒤 호출.
     */
    boolean say(String text, Runnable onDone) {
        List<String> plan = plan(text);
        if (plan == null || plan.isEmpty()) return false;
        // Stopping first drops the previous callback without running it, so an interrupted
        // sentence never reports completion.
        stop();
        queue = plan; at = 0; this.onDone = onDone;
        next();
        return true;
    }

    void stop() { queue = new ArrayList<>(); at = 0; onDone = null; release(); }

    // ---------------------------------------------------------------- 분해

    // 단어 -> 파일. 넣은 순서대로 먼저 일치하는 것을 쓰므로 긴 단어를 앞에 둔다.
    private static final Map<String, String> WORDS = new LinkedHashMap<>();
    static {
        WORDS.put("아직 출발 전입니다", "notyet");
        WORDS.put("출발합니다", "go");
        WORDS.put("완주하셨습니다", "finish1");
        WORDS.put("수고하셨습니다", "finish2");
        WORDS.put("이번 주", "week");
        WORDS.put("번째", "nth");
        WORDS.put("모두", "total");
        WORDS.put("남았습니다", "left");
        WORDS.put("지났습니다", "passed");
        WORDS.put("케이던스", "cadence");
        WORDS.put("마지막", "last");
        WORDS.put("페이스", "pace");
        WORDS.put("킬로", "kilo");
        WORDS.put("미터", "meter");
        WORDS.put("오빠", "oppa");
        WORDS.put("언니", "unni");
        WORDS.put("형님", "hyungnim");
        WORDS.put("누님", "nunim");
        WORDS.put("분", "min");
        WORDS.put("초", "sec");
        WORDS.put("점", "jeom");
        // Tens and hundreds come before the bare digits; otherwise "구십" would match "구" first and
        // read as nine, then ten.
        WORDS.put("구십", "t90"); WORDS.put("팔십", "t80"); WORDS.put("칠십", "t70");
        WORDS.put("육십", "t60"); WORDS.put("오십", "t50"); WORDS.put("사십", "t40");
        WORDS.put("삼십", "t30"); WORDS.put("이십", "t20"); WORDS.put("십", "t10");
        WORDS.put("구백", "h900"); WORDS.put("팔백", "h800"); WORDS.put("칠백", "h700");
        WORDS.put("육백", "h600"); WORDS.put("오백", "h500"); WORDS.put("사백", "h400");
        WORDS.put("삼백", "h300"); WORDS.put("이백", "h200"); WORDS.put("백", "h100");
        WORDS.put("천", "h1000");
        WORDS.put("공", "d0"); WORDS.put("일", "d1"); WORDS.put("이", "d2"); WORDS.put("삼", "d3");
        WORDS.put("사", "d4"); WORDS.put("오", "d5"); WORDS.put("육", "d6"); WORDS.put("칠", "d7");
        WORDS.put("팔", "d8"); WORDS.put("구", "d9");
    }
    private static final String[] DIGIT = {"d0","d1","d2","d3","d4","d5","d6","d7","d8","d9"};

    /** 문장을 파일 큐로 분해. 조각이 하나라도 안 되면 null. */
    private List<String> plan(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ' || c == ',' || c == '.' || c == '!' || c == '?' || c == '~') { i++; continue; }

            // 1) 청크 사전의 문장(가장 긴 일치) — 있으면 그 문장 전체를 한 파일로.
            String whole = matchLine(s, i);
            // Chunk lines are tried before digits, so a line starting with a number, like "8킬로
            // 완주하셨습니다", plays as one file.
            if (whole != null) {
                // A matched line whose file is missing fails the whole plan; it does not fall back
                // to word pieces.
                if (!exists(lines.get(whole))) return null;
                out.add(lines.get(whole));
                i += whole.length();
                continue;
            }
            // 2) 숫자열 -> 한 자리씩 한국어 읽기
            if (c >= '0' && c <= '9') {
                int j = i;
                // A full stop belongs to the number only as a decimal point, with a digit after it.
                while (j < s.length() && ((s.charAt(j) >= '0' && s.charAt(j) <= '9')
                        || (s.charAt(j) == '.' && j + 1 < s.length() && Character.isDigit(s.charAt(j + 1))))) j++;
                String num = s.substring(i, j);
                if (!readNumber(num, out)) return null;
                i = j;
                continue;
            }
            // 3) 단어(사전 순서상 첫 일치)
            String w = matchWord(s, i);
            // Any character not covered by a line, a digit run or a word fails the whole sentence.
            if (w == null) return null;
            String f = WORDS.get(w);
            if (exists(f)) out.add(f); else return null;
            i += w.length();
        }
        return out;
    }

    /**
     * The longest key wins. On equal length the first inserted key stays, since only a strictly
     * longer key replaces it.
     */
    private String matchLine(String s, int i) {
        String best = null;
        for (String k : lines.keySet()) {
            if (!k.isEmpty() && s.startsWith(k, i) && (best == null || k.length() > best.length())) best = k;
        }
        return best;
    }

    /**
     * Takes the first hit in insertion order, not the longest, which is why WORDS lists longer
     * words ahead of their prefixes.
     */
    private String matchWord(String s, int i) {
        for (String k : WORDS.keySet()) if (s.startsWith(k, i)) return k;
        return null;
    }

    /** 숫자를 한 자리씩 읽는다: 31 -> 삼 일, 2.5 -> 이 점 오. 실패하면 false. */
    private boolean readNumber(String num, List<String> out) {
        // Digits are never combined: "10" gives d1 d0, not t10.
        for (int k = 0; k < num.length(); k++) {
            char c = num.charAt(k);
            if (c == '.') {                          // 소수점 "점"
                if (!exists("jeom")) return false;
                out.add("jeom");
            } else if (c >= '0' && c <= '9') {
                String f = DIGIT[c - '0'];
                if (!exists(f)) return false;
                out.add(f);
            } else return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- 재생

    private String path(String file) { return "public/voice/" + voice + "/" + file + ".mp3"; }

    /**
     * openFd throws for assets stored compressed, so such a file counts as missing here and is
     * skipped in next().
     */
    private boolean exists(String file) {
        if (file == null) return false;
        try (AssetFileDescriptor fd = ctx.getAssets().openFd(path(file))) { return fd != null; }
        catch (Exception e) { return false; }
    }

    private void next() {
        release();
        if (at >= queue.size()) {
            // Cleared before running, so a callback that calls say() keeps its new callback and
            // this one cannot fire twice.
            Runnable d = onDone; onDone = null;
            if (d != null) d.run();
            return;
        }
        // The index advances before playback, so a file that fails is skipped and never retried.
        String file = queue.get(at++);
        try (AssetFileDescriptor fd = ctx.getAssets().openFd(path(file))) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            // The platform allows closing the descriptor once setDataSource returns, which the try
            // block does.
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setOnCompletionListener(mp -> next());
            // Returning true keeps the player from also calling the completion listener, so next()
            // runs once per error.
            player.setOnErrorListener((mp, what, extra) -> { next(); return true; });
            // prepare() is synchronous and blocks the calling thread while the file loads.
            player.prepare();
            player.start();
        } catch (Exception e) {
            // 파일 하나가 안 열리면 그 조각만 건너뛰고 계속
            next();
        }
    }

    private void release() {
        if (player == null) return;
        // stop() can throw in some player states; release() still has to run.
        try { player.stop(); } catch (Exception ignored) {}
        try { player.release(); } catch (Exception ignored) {}
        player = null;
    }
}
