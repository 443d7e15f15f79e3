/*
 * Plain holder for one row of the status list: the message and status texts, the shown duration
 * text, and the start and finish times that getTimeout subtracts.
 */
package org.brirelia.taxikharkiv.entity;

/**
 * One row of the status screen. time is the shown "mm:ss" and stays null until set.
 */
public class StatusItem {

    private String message;
    private String status;
    private String time;
    private long startTime;
    private long finishTime;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * How long the status lasted, in millis.
     */
    public long getTimeout() {
        // Example: start 1000 and finish 61000 give 60000. While finishTime is unset it is 0, so
        // the result is negative for any positive start.
        return finishTime - startTime;
    }
}
