package com.telsano.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 코치 음성의 "생각" 부분(안드로이드 의존 없음). 서버가 내린 계획(plan)과 관측값으로
 * "지금 무슨 말을 할지(line)"를 결정한다.
 *
 * 우선순위:
 *   0) 거리 카운트다운 > 0-2) 시간 카운트다운 > 1) 스퍼트 시작
 *   2) 킬로 스플릿(거리·페이스·시간) > 3) 페이스 유지(빠름/느림) > 4) 응원 멘트
 * 한 번에 최대 한 문장.
 */
class CoachBrain {
    // ---- 서버 계획 ----
    private boolean off = true;
    private double everyKm = 0.5, earlyKm = 0, earlyEveryKm = 0;
    private boolean sayPace = true, sayDistance = true, sayTime = true, sayCadence = false;
    private int paceStepSec = 20;
    private double spurtKm = 0;
    private boolean cheer = true;
    private int goalPaceSec = 0, goalCadence = 0;
    private double goalKm = 0, goalSec = 0;
    private String fastTpl = "{p}", slowTpl = "{p}", spurtLine = "", startLine = "";
    private String finishTpl = "", weekLine = "", callMe = "";
    private double bestKm = 0;
    private final List<String> cheerLines = new ArrayList<>();

    // ---- 주행 중 상태 ----
    private double lastSaidKm = 0, lastSaidSec = 0;   // 스플릿 기준
    private double lastSegPace = 0;                    // 직전 스플릿의 실제 페이스(s/km)

    /** 페이스 유지 판정을 마지막으로 한 킬로. */
    private double lastCheckKm = 0;
    /**
     * The sentinel is above any real bucket, so the first announcement always passes the "less
     * than" test.
     */
    private int lastCountBucket = 99999;               // 카운트다운: 마지막으로 알린 구간(×0.1km)
    // 시간 카운트다운(마지막 5분은 분 단위, 마지막 1분은 10초 단위). 99999 = 아직 알리지 않음.
    private int lastMinBucket = 99999;                 // 마지막으로 알린 남은 '분'
    private int lastSecBucket = 99999;                 // 마지막으로 알린 남은 '초'(10의 배수)
    private double lastSpokeSec = -999;                // 모든 방송의 쿨다운
    private double lastPaceSec = -999;                 // 페이스 멘트 쿨다운(60s)
    private double lastCheerSec = -999;                // 응원 멘트 주기
    private boolean spurtSaid = false;

    /** 서버 계획 주입. null 이면 무시. */
    void setPlan(JSONObject p) {
        if (p == null) return;
        // Every key absent from p resets to its default instead of keeping the earlier plan's
        // value; without "off" the coach stays silent.
        off = p.optBoolean("off", true);
        everyKm = p.optDouble("everyKm", 0.5);
        earlyKm = p.optDouble("earlyKm", 0);
        earlyEveryKm = p.optDouble("earlyEveryKm", 0);
        sayPace = p.optBoolean("sayPace", true);
        sayDistance = p.optBoolean("sayDistance", true);
        sayTime = p.optBoolean("sayTime", true);
        sayCadence = p.optBoolean("sayCadence", false);
        paceStepSec = p.optInt("paceStepSec", 20);
        spurtKm = p.optDouble("spurtKm", 0);
        cheer = p.optBoolean("cheerOn", true);
        goalPaceSec = p.optInt("goalPaceSec", 0);
        goalCadence = p.optInt("goalCadence", 0);
        goalKm = p.optDouble("goalKm", 0);
        goalSec = p.optDouble("goalSec", 0);
        callMe = p.optString("callMe", "");
        fastTpl = p.optString("fastTpl", "{p}");
        slowTpl = p.optString("slowTpl", "{p}");
        spurtLine = p.optString("spurtLine", "");
        startLine = p.optString("startLine", "");
        finishTpl = p.optString("finishTpl", "");
        weekLine = p.optString("weekLine", "");
        bestKm = p.optDouble("bestKm", 0);
        cheerLines.clear();
        JSONArray cl = p.optJSONArray("cheer");
        if (cl != null) for (int i = 0; i < cl.length(); i++) cheerLines.add(cl.optString(i));
    }

    /** 주행 상태·쿨다운 초기화(계획은 유지). */
    void reset() {
        lastSaidKm = 0; lastSaidSec = 0; lastSegPace = 0; lastCheckKm = 0;
        lastCountBucket = 99999; lastSpokeSec = -999; lastPaceSec = -999; lastCheerSec = -999;
        spurtSaid = false; lastMinBucket = 99999; lastSecBucket = 99999;
    }

    boolean isOff() { return off; }
    /** 주행 시작 멘트(서버 startLine). 없으면 "". */
    String startWord() { return startLine; }

    /**
     * 관측값으로 지금 방송할 한 문장을 고른다(상태 갱신). 할 말 없으면 null.
     * @param km 누적 킬로  @param sec 누적 초  @param paceSec 평균 페이스(s/km, 스플릿 페이스 폴백)
     * @param recentPaceSec 최근 페이스(s/km, 페이스 유지 판정용)  @param avgPaceSec 기준 페이스 폴백
     * @param cadence 현재 케이던스  @param stepKm 페이스 유지 판정 간격(km, 예 0.1)
     */
    String next(double km, double sec, double paceSec, double recentPaceSec, double avgPaceSec, int cadence) {
        // Uses a pace-check interval of 0.1 km.
        return next(km, sec, paceSec, recentPaceSec, avgPaceSec, cadence, 0.1);
    }
    String next(double km, double sec, double paceSec, double recentPaceSec, double avgPaceSec, int cadence, double stepKm) {
        if (off) return null;
        // 0) 거리 카운트다운 — 목표 거리 전 spurtKm 구간에서 100m 단위로 알림.
        if (goalKm > 0 && spurtKm > 0) {
            double remK = goalKm - km;
            if (remK > 0 && remK <= spurtKm) {
                // 남은 거리를 100m 단위로 내림
                int bucket = (int) Math.floor(remK * 10);
                // Buckets only fall, so jitter back across a boundary never repeats an
                // announcement.
                if (bucket < lastCountBucket) {
                    lastCountBucket = bucket;
                    // Moves the split anchor to this point, so the next split is measured from
                    // here rather than from a spacing multiple.
                    lastSpokeSec = sec; lastSaidKm = km; lastSaidSec = sec;
                    int rem = (bucket + 1) * 100;               // meters
                    return countdownLine(rem);
                }
            }
        }
        // 0-2) 시간 카운트다운 — 마지막 5분은 남은 분이 줄 때마다 "N분 남았습니다",
        //      마지막 1분은 10초 단위("오십 초" … "마지막 십 초!").
        if (goalSec > 0) {
            double remS = goalSec - sec;
            if (remS > 0 && remS <= 300) {                       // 마지막 5분 = 분 단위
                // Example: 250 s left gives ceil(4.17) = 5, "오분 남았습니다"; 61 s left gives 2.
                int m = Math.min(5, (int) Math.ceil(remS / 60));
                if (m >= 1 && m < lastMinBucket) {               // 남은 분이 줄 때만(같은 분 안에서 안 울림)
                    lastMinBucket = m;
                    lastSpokeSec = sec; lastSaidKm = km; lastSaidSec = sec;
                    return (m == 1 ? call() : "") + MINUTES[m] + "분 남았습니다";
                }
            }
            if (remS > 0 && remS < 60) {                          // 마지막 1분 = 10초 단위(50 ~ 10)
                // Example: 45 s left rounds up to 50, so 50 is first announced once 50 or fewer
                // seconds remain.
                int s = ((int) Math.ceil(remS / 10)) * 10;        // 올림 — 11~20초 남으면 20초 묶음
                if (s >= 10 && s <= 50 && s < lastSecBucket) {
                    lastSecBucket = s;
                    lastSpokeSec = sec; lastSaidKm = km; lastSaidSec = sec;
                    // 10초는 "마지막 십 초!", 나머지는 "N 초"
                    if (s == 10) return call() + "마지막 십 초!";
                    return TENS[s / 10] + " 초";
                }
            }
        }
        // 1) 스퍼트 시작 멘트(스퍼트 구간에 처음 들어설 때 한 번)
        if (!spurtSaid && spurtKm > 0 && goalKm > spurtKm && km >= goalKm - spurtKm && !spurtLine.isEmpty()) {
            spurtSaid = true; lastSpokeSec = sec;
            return spurtLine;
        }
        // 2) 킬로 스플릿 — 처음 earlyKm 까지는 earlyEveryKm 간격, 이후 everyKm 간격.
        double spacing = (earlyKm > 0 && km < earlyKm && earlyEveryKm > 0) ? earlyEveryKm : everyKm;
        if (spacing > 0 && km >= lastSaidKm + spacing) {
            double anchorKm = lastSaidKm, anchorSec = lastSaidSec;
            while (km >= lastSaidKm + spacing) lastSaidKm += spacing;   // 지나친 구간은 한 번에 건너뜀
            // dKm counts whole spacings, while dSec is the real time since the anchor. Example:
            // anchor 1.0 km at 300 s, now 1.52 km at 460 s, spacing 0.5: dKm 0.5, dSec 160, pace
            // 320 s/km.
            double dKm = lastSaidKm - anchorKm, dSec = sec - anchorSec;
            // 이 스플릿의 실제 페이스(구간이 너무 짧으면 평균 페이스)
            double segPace = dKm > 0.05 && dSec > 0 ? dSec / dKm : paceSec;
            // Becomes the base for the pace check when there is no goal pace.
            lastSegPace = segPace;
            lastSaidSec = sec; lastSpokeSec = sec;
            StringBuilder sb = new StringBuilder();
            if (sayDistance) join(sb, trimNum(lastSaidKm) + " 킬로");
            if (sayPace) { String pw = spokenPace(segPace); if (pw != null) join(sb, pw); }
            if (sayTime) join(sb, spokenTime(sec));
            if (sayCadence && cadence > 0) join(sb, cadence + " 케이던스");
            return sb.length() > 0 ? sb.toString() : null;
        }
        // 3) 페이스 유지 — 최근 페이스를 기준(목표 → 직전 스플릿 → 평균)과 비교해 빠름/느림 멘트.
        boolean haveDiff = false; double diff = 0;
        if (paceStepSec > 0 && recentPaceSec > 0 && km >= lastCheckKm + stepKm) {
            // Updated even when nothing is said, so the check runs at most once per stepKm.
            lastCheckKm = km;
            double base = goalPaceSec > 0 ? goalPaceSec : (lastSegPace > 0 ? lastSegPace : avgPaceSec);
            if (base > 0) {
                // A positive diff means slower, with more seconds per km.
                diff = recentPaceSec - base; haveDiff = true;
                // Needs 60 s since the last pace line and 20 s since any announcement.
                if (Math.abs(diff) >= paceStepSec && sec - lastPaceSec >= 60 && sec - lastSpokeSec >= 20) {
                    lastPaceSec = sec; lastSpokeSec = sec;
                    String pw = spokenPace(recentPaceSec);
                    // If the pace cannot be spoken, {p} is replaced with nothing.
                    return (diff > 0 ? slowTpl : fastTpl).replace("{p}", pw != null ? pw : "");
                }
            }
        }
        // 4) 응원 멘트 — 평소 300초, 힘들어할 때(케이던스 처짐 또는 페이스 25초↑ 느림) 180초 간격.
        //    케이던스 처짐: 목표가 있고 현재값이 있으며, 현재가 목표보다 8 이상 낮을 때.
        if (cheer && !cheerLines.isEmpty()) {
            boolean cadDrop = (goalCadence > 0 && cadence > 0 && cadence <= goalCadence - 8);
            // haveDiff is only set when the pace check ran in this same call.
            boolean struggling = cadDrop || (haveDiff && diff >= 25);
            int cool = struggling ? 180 : 300;
            if (sec - lastCheerSec >= cool && sec - lastSpokeSec >= 30) {
                lastCheerSec = sec; lastSpokeSec = sec;
                // The index stays below size because Math.random() is under 1.
                String c = cheerLines.get((int) (Math.random() * cheerLines.size()));
                // 앞에 남은 거리/시간 또는 지난 거리를 붙인다(예 "8.5 킬로 남았습니다, 괜찮아요").
                String rem = null;
                // Example: 8.46 km left rounds to 8.5. At 0.15 km or less it falls through to
                // remaining time, then distance passed.
                if (goalKm > 0 && goalKm - km > 0.15) rem = trimNum(Math.round((goalKm - km) * 10) / 10.0) + " 킬로 남았습니다";
                else if (goalSec > 0 && goalSec - sec > 60) rem = spokenMinutes((int) Math.ceil((goalSec - sec) / 60)) + "분 남았습니다";
                else if (km >= 0.3) rem = trimNum(Math.round(km * 10) / 10.0) + " 킬로 지났습니다";
                return rem == null ? c : rem + ", " + c;
            }
        }
        return null;
    }

    /** N분을 한국어로: 29→"이십구", 30→"삼십", 54→"오십사". 0 이하면 "", 100 이상은 숫자 그대로. */
    private static String spokenMinutes(int m) {
        if (m <= 0) return "";
        if (m >= 100) return String.valueOf(m);
        if (m < 10) return ONES[m];
        String t = TENS_WORD[m / 10];
        int o = m % 10;
        return o == 0 ? t : t + ONES[o];
    }

    /** 카운트다운 문장(미터). 100m 이하는 "마지막 …!", 500·300·200m 는 응원 멘트를 붙이고
     *  (응원 멘트가 없으면 "조금만 더"), 그 외는 거리만. */
    private String countdownLine(int rem) {
        // rem is a multiple of 100; 1000 has its own word because HUNDREDS stops at 900, and more
        // than 1000 is read in kilometres.
        String upto = (rem > 1000) ? trimNum(rem / 1000.0) + " 킬로" : (rem == 1000) ? "천 미터" : HUNDREDS[rem/100] + " 미터";
        if (rem <= 100) return "마지막 " + upto + "!";
        // Example: 400 m and 600–900 m give the distance only; 500, 300 and 200 m add a cheer
        // line.
        if (rem > 300 && rem != 500) return upto;
        String ment;
        if (cheerLines.isEmpty()) ment = "조금만 더";
        else ment = cheerLines.get((int) (Math.random() * cheerLines.size()));
        return upto + ", " + ment;
    }

    /** 호칭+쉼표(없으면 빈 문자열). */
    private String call() { return (callMe == null || callMe.isEmpty()) ? "" : callMe + ", "; }

    /** 완주 멘트(서버 finishTpl 있으면). 주간 멘트·최장거리 멘트를 뒤에 붙인다. 없으면 null. */
    String finishLine(double totalKm) {
        if (finishTpl.isEmpty()) return null;
        // {km} is rounded to two decimals, while the best-distance check below uses the unrounded
        // total.
        StringBuilder fl = new StringBuilder(finishTpl.replace("{km}", trimNum(Math.round(totalKm * 100) / 100.0)));
        if (!weekLine.isEmpty()) fl.append(". ").append(weekLine);
        // 지금까지의 최장 거리를 넘었을 때만
        if (bestKm > 0 && totalKm > bestKm) fl.append(". 오늘이 제일 멀리 뛴 날입니다");
        return fl.toString();
    }

    /** 즉석 현재 상태 멘트. 말할 항목 설정은 따른다. 할 말 없으면 null. */
    String nowLine(double km, double sec, double paceSec, int cadence) {
        StringBuilder sb = new StringBuilder();
        if (sayDistance) join(sb, trimNum(Math.round(km * 100) / 100.0) + " 킬로");
        if (sayPace) { String pw = spokenPace(paceSec); if (pw != null) join(sb, pw); }
        if (sayTime) join(sb, spokenTime(sec));
        if (sayCadence && cadence > 0) join(sb, cadence + " 케이던스");
        return sb.length() > 0 ? sb.toString() : null;
    }

    // ---------------------------------------------------------------- 포맷(한국어 음성)
    private static void join(StringBuilder sb, String s) { if (sb.length() > 0) sb.append(", "); sb.append(s); }
    /**
     * Rounds to two decimals and drops a zero fraction: 3.0 gives "3", 2.999 gives "3", 2.5 gives
     * "2.5".
     */
    private static String trimNum(double v) { double r = Math.round(v * 100) / 100.0; return Math.abs(r - Math.round(r)) < 0.001 ? String.valueOf(Math.round(r)) : String.valueOf(r); }

    /** 분의 십의 자리 한국어 — spokenMinutes 용. */
    private static final String[] TENS_WORD = {"", "십", "이십", "삼십", "사십", "오십", "육십", "칠십", "팔십", "구십"};
    /** 분의 일의 자리 한국어 — spokenMinutes 용. */
    private static final String[] ONES = {"", "일", "이", "삼", "사", "오", "육", "칠", "팔", "구"};
    /** 남은 '분' 한국어(1~5). */
    private static final String[] MINUTES = {"", "일", "이", "삼", "사", "오"};
    /** 남은 '초'(10의 배수, 10~50) 한국어: 30→"삼십", 50→"오십". */
    private static final String[] TENS = {"", "십", "이십", "삼십", "사십", "오십"};
    private static final String[] HUNDREDS = {"", "백", "이백", "삼백", "사백", "오백", "육백", "칠백", "팔백", "구백"};
    /** 페이스(초/킬로)를 한국어 음성으로. 3:30 → "삼삼공", 12:05 → "일이공오", 10:15 → "일공일오".
     *  초는 반올림해 항상 두 자리로 읽는다. 값이 잘못됐거나 분이 1~59 밖이면 null. */
    static String spokenPace(double secPerKm) {
        if (secPerKm <= 0 || Double.isNaN(secPerKm) || Double.isInfinite(secPerKm)) return null;
        // Example: 359.6 s/km gives 5 min and round(59.6) = 60 s, carried to 6:00, "육공공".
        int m = (int) (secPerKm / 60);
        int s = (int) Math.round(secPerKm % 60);
        if (s == 60) { m++; s = 0; }
        // Below 60 s/km the minute is 0, so the result is null.
        if (m < 1 || m > 59) return null;
        String[] digits = {"공", "일", "이", "삼", "사", "오", "육", "칠", "팔", "구"};
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(m).toCharArray()) sb.append(digits[c - '0']);
        sb.append(digits[s / 10]).append(digits[s % 10]);   // 초는 항상 두 자리("공오")
        return sb.toString();
    }
    /** 경과시간을 음성 문장으로. 90초 → "1분 30초", 600초 → "10분". */
    static String spokenTime(double total) {
        // There is no hour unit: 3599.6 s rounds to 3600 and reads "60분".
        long t = Math.round(total);
        long m = t / 60, s = t % 60;
        if (m <= 0) return s + "초";
        return s > 0 ? (m + "분 " + s + "초") : (m + "분");
    }
}
