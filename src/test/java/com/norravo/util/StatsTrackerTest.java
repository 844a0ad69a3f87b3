/*
 * Checks StatsTracker's five-percent rule and its replacement of reports by id; the ssrc helper is
 * also used by MediaTest to build reports.
 */
package com.norravo.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.webrtc.StatsReport;

public class StatsTrackerTest {

    /**
     * Builds an ssrc report with one packet counter and packetsLost, both as decimal strings,
     * which is the form StatsTracker parses.
     */
    public static StatsReport ssrc(String id, String counted, int packets, int lost) {
        return new StatsReport(id, "ssrc", 0, new StatsReport.Value[] {
                new StatsReport.Value(counted, Integer.toString(packets)), new StatsReport.Value("packetsLost", Integer.toString(lost))});
    }

    @Test
    public void goodWhileUnderFivePercentOfCountedPacketsAreLost() {
        StatsTracker tracker = new StatsTracker();
        assertTrue("nothing counted yet", tracker.isGood());
        tracker.update(new StatsReport[] {new StatsReport("bwe", "VideoBwe", 0, new StatsReport.Value[] {new StatsReport.Value("packetsLost", "9")})});
        // A VideoBwe report with 9 lost is ignored.
        assertTrue("only ssrc reports count", tracker.isGood());
        tracker.update(new StatsReport[] {ssrc("ssrc_1_send", "packetsSent", 96, 4)});
        assertTrue("4 of 100", tracker.isGood());
        tracker.update(new StatsReport[] {ssrc("ssrc_1_send", "packetsSent", 95, 5)});
        // Same id, so it replaces the first report: 5 of 100 is not under 5.
        assertFalse("5 of 100", tracker.isGood());
    }

    @Test
    public void latestReportOfEachIdFromAllPeersCounts() {
        StatsTracker tracker = new StatsTracker();
        tracker.update(new StatsReport[] {ssrc("ssrc_1_recv", "packetsReceived", 10, 10)});
        assertFalse(tracker.isGood());
        tracker.update(new StatsReport[] {ssrc("ssrc_2_recv", "packetsReceived", 400, 0)});
        // 10 lost of 20 + 400 = 420 counted, which is under 21.
        assertTrue("10 of 420 over both peers", tracker.isGood());
        tracker.update(new StatsReport[] {ssrc("ssrc_2_recv", "packetsReceived", 100, 0)});
        // 10 lost of 20 + 100 = 120 counted, which is not under 6.
        assertFalse("10 of 120 once the second report is replaced", tracker.isGood());
    }
}
