/*
 * Tests CoachBrain directly with plain JSON plans and no Android runtime. Each test feeds next the
 * distance, time, paces and cadence one tick at a time and checks the single line, or null, it
 * returns. When several lines are due on the same tick, they come out one per call.
 */
package com.telsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the voice coach picks its lines by. */
public class CoachBrainTest {

    private static CoachBrain brain(String plan) throws Exception {
        CoachBrain b = new CoachBrain();
        b.setPlan(new JSONObject(plan));
        return b;
    }

    @Test
    public void countdownsComeBeforeTheSpurtLine() throws Exception {
        CoachBrain b = brain("{\"off\": false, \"goalKm\": 5, \"spurtKm\": 1, \"goalSec\": 1500, "
                + "\"spurtLine\": \"스퍼트!\", \"everyKm\": 1}");
        // At 4.05 of 5 km and 1300 of 1500 s, the distance countdown, the time countdown and the
        // spurt line are all due; repeating the same tick yields them in that order, then null.
        assertEquals("천 미터", b.next(4.05, 1300, 300, 300, 300, 0));
        assertEquals("사분 남았습니다", b.next(4.05, 1300, 300, 300, 300, 0));
        assertEquals("스퍼트!", b.next(4.05, 1300, 300, 300, 300, 0));
        assertNull(b.next(4.05, 1300, 300, 300, 300, 0));
    }

    @Test
    public void splitThenPaceThenCheer() throws Exception {
        CoachBrain b = brain("{\"off\": false, \"everyKm\": 1, \"goalPaceSec\": 300, \"cheer\": [\"힘내요\"]}");
        // First split at 1.0 km after 360 s, reported with its pace and time.
        assertEquals("1 킬로, 육공공, 6분", b.next(1.0, 360, 360, 400, 360, 0));
        // A recent pace of 400 s/km is slower than the 300 goal, so a pace line follows.
        assertEquals("육사공", b.next(1.1, 390, 355, 400, 355, 0));      // slower than the goal
        assertNull(b.next(1.2, 400, 333, 400, 333, 0));                  // 10 s after the pace line
        assertEquals("1.3 킬로 지났습니다, 힘내요", b.next(1.3, 430, 331, 330, 331, 0));
        // A plan with no "off": false leaves the coach silent.
        assertNull(brain("{\"everyKm\": 1}").next(1.0, 360, 360, 400, 360, 0));   // no "off": silent
    }

    @Test
    public void splitPaceIsTheTimeOverTheWholeSpacingsSinceTheLastSplit() throws Exception {
        CoachBrain b = brain("{\"off\": false, \"everyKm\": 0.5, \"sayTime\": false}");
        assertEquals("1 킬로, 오공공", b.next(1.0, 300, 300, 0, 300, 0));
        // From the 1.0 km split at 300 s to 1.52 km at 460 s is one whole 0.5 km spacing: 160 s /
        // 0.5 = 320 s/km.
        assertEquals("1.5 킬로, 오이공", b.next(1.52, 460, 303, 0, 303, 0));
        // Too short a stretch takes the average pace.
        CoachBrain early = brain("{\"off\": false, \"everyKm\": 1, \"earlyKm\": 1, \"earlyEveryKm\": 0.05}");
        // A 0.05 km first stretch is too short for its own pace, so the 330 average pace is spoken
        // instead.
        assertEquals("0.05 킬로, 오삼공, 20초", early.next(0.05, 20, 330, 0, 330, 0));
    }

    @Test
    public void countdownBucketsOnlyFall() throws Exception {
        CoachBrain b = brain("{\"off\": false, \"goalKm\": 5, \"spurtKm\": 0.5, \"everyKm\": 0}");
        assertEquals("오백 미터, 조금만 더", b.next(4.55, 1000, 0, 0, 0, 0));
        // Bucket announcements only move downward: 4.6 km falls in the bucket already announced,
        // and dropping back to 4.62 after 4.65 stays silent.
        assertNull(b.next(4.6, 1010, 0, 0, 0, 0));
        assertEquals("사백 미터", b.next(4.65, 1020, 0, 0, 0, 0));
        assertNull(b.next(4.62, 1030, 0, 0, 0, 0));
        assertEquals("마지막 백 미터!", b.next(4.95, 1080, 0, 0, 0, 0));
        // A spurt zone longer than 1 km counts down from above a kilometre.
        assertEquals("1.5 킬로", brain("{\"off\": false, \"goalKm\": 5, \"spurtKm\": 1.5, \"everyKm\": 0}").next(3.55, 900, 0, 0, 0, 0));

        CoachBrain t = brain("{\"off\": false, \"goalSec\": 600, \"callMe\": \"언니\", \"everyKm\": 0}");
        // With 600 s as the goal, 545 s leaves 55 s, which is announced as the one-minute bucket
        // with the runner's callMe name in front.
        assertEquals("언니, 일분 남았습니다", t.next(1, 545, 0, 0, 0, 0));
        assertNull(t.next(1, 546, 0, 0, 0, 0));
        assertEquals("오십 초", t.next(1, 551, 0, 0, 0, 0));
        assertEquals("언니, 마지막 십 초!", t.next(1, 591, 0, 0, 0, 0));
    }

    @Test
    public void spokenPaceAndTime() {
        assertEquals("삼삼공", CoachBrain.spokenPace(210));
        assertEquals("일이공오", CoachBrain.spokenPace(725));
        // 359.6 rounds to 360 before it is spoken; 3599.6 likewise rounds up to a whole 60 minutes
        // below.
        assertEquals("육공공", CoachBrain.spokenPace(359.6));
        // Paces under 60 s or from 3600 s up, and NaN, have no spoken form.
        assertNull(CoachBrain.spokenPace(59));
        assertNull(CoachBrain.spokenPace(3600));
        assertNull(CoachBrain.spokenPace(Double.NaN));
        assertEquals("1분 30초", CoachBrain.spokenTime(90));
        assertEquals("10분", CoachBrain.spokenTime(600));
        assertEquals("45초", CoachBrain.spokenTime(45));
        assertEquals("60분", CoachBrain.spokenTime(3599.6));
    }

    @Test
    public void finishLineAddsTheWeekAndTheBestDistance() throws Exception {
        CoachBrain b = brain("{\"finishTpl\": \"{km}킬로 완주하셨습니다\", \"weekLine\": \"이번 주 세 번째\", \"bestKm\": 5}");
        // The best-distance sentence is added only when the distance is above bestKm: 5.004 gets
        // it and 4.999 does not. The template rounds both to 5.
        assertEquals("5킬로 완주하셨습니다. 이번 주 세 번째. 오늘이 제일 멀리 뛴 날입니다", b.finishLine(5.004));
        assertEquals("5킬로 완주하셨습니다. 이번 주 세 번째", b.finishLine(4.999));
        // An empty plan has no finish template, so there is no finish line.
        assertNull(brain("{}").finishLine(5));
    }
}
