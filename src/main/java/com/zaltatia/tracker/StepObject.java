/*
 * Records one bulk-log step at the moment it is constructed. It stamps the current time and takes
 * only the label of the previous step of its group, plus the milliseconds elapsed since that step.
 * generateLog then flattens these fields into one JSON object per step.
 */
package com.zaltatia.tracker;

import org.json.JSONObject;

/**
 * One step of the bulk log. It keeps the label and time of the previous step of its group rather
 * than the step itself, so a long chain is not held in memory.
 */
public class StepObject {
    private final String category, action, label, detail, sessionId, playerId, detail1, detail2, detail3;
    private final long time;
    private final String lastLabel;
    private final long duration;

    public StepObject(String category, String action, String label, String detail, String session_id, String player_id,
                      StepObject lastStep, String detail1, String detail2, String detail3) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.detail = detail;
        this.sessionId = session_id;
        this.playerId = player_id;
        this.detail1 = detail1;
        this.detail2 = detail2;
        this.detail3 = detail3;
        time = System.currentTimeMillis();
        // The first step of a group has no previous label and no duration.
        lastLabel = lastStep == null ? "" : lastStep.label;
        // Example: a previous step at 1000 ms and this one at 1350 ms give a duration of 350. A
        // clock set back between the two can make the duration negative.
        duration = lastStep == null ? 0 : time - lastStep.time;
    }

    /** Returns null when the JSON cannot be built, so the step is left out of the batch. */
    public JSONObject generateLog() {
        try {
            JSONObject log = new JSONObject();
            // JSONObject.put returns the same object, so the calls chain. A null field value makes
            // put remove that key rather than fail.
            log.put("category", category).put("action", action).put("label", label).put("detail", detail);
            log.put("player_id", playerId).put("session_id", sessionId);
            log.put("detail1", detail1).put("detail2", detail2).put("detail3", detail3);
            log.put("time", time).put("last_label", lastLabel).put("duration", duration);
            return log;
        } catch (Exception e) {
            return null;
        }
    }
}
