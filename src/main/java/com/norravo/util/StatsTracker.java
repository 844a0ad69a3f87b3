/*
 * update and isGood are synchronized on the tracker, so stats callbacks can feed the map on one
 * thread while another thread asks for the verdict.
 */
package com.norravo.util;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.StatsReport;

/**
 * Keeps the latest values of every "ssrc" report by report id, from all peers fed in, and judges
 * the network by the share of packets lost.
 */
public class StatsTracker {

    /** Good while less than this share of the counted packets is lost */
    private static final double MAX_LOSS = 0.05;

    private final Map<String, Map<String, String>> ssrcReports = new HashMap<>();

    public synchronized void update(StatsReport[] reports) {
        for (StatsReport report : reports) {
            if ("ssrc".equals(report.type)) {
                Map<String, String> values = new HashMap<>();
                for (StatsReport.Value value : report.values) {
                    values.put(value.name, value.value);
                }
                // Keyed by id, so a newer report with the same id replaces its old values instead
                // of adding to them, while reports with other ids add up.
                ssrcReports.put(report.id, values);
            }
        }
    }

    /**
     * Counted packets are those sent or received plus those lost; good when none are counted yet.
     */
    public synchronized boolean isGood() {
        long lost = 0;
        long counted = 0;
        for (Map<String, String> values : ssrcReports.values()) {
            long reportLost = count(values, "packetsLost");
            lost += reportLost;
            counted += count(values, "packetsSent") + count(values, "packetsReceived") + reportLost;
        }
        // Example: 95 sent and 5 lost count 100, and 5 < 0.05 * 100 is false, so the network is
        // bad; 96 sent and 4 lost give 4 < 5, so it is good.
        return counted == 0 || lost < MAX_LOSS * counted;
    }

    private static long count(Map<String, String> values, String name) {
        String value = values.get(name);
        // A missing counter counts as 0; a value that is not a long makes parseLong throw
        // NumberFormatException out of isGood.
        return value == null ? 0 : Long.parseLong(value);
    }
}
