/*
 * Plain holder set once through its constructor; the times and duration stay text and are not
 * parsed here.
 */
package app.schedule;

/**
 * One row of the now-on schedule: a channel and the programme it shows now.
 */
public class ScheduleItem {
    /**
     * showPlayerWithAd sends this and mediaName to ScheduleActivity to open the channel's guide.
     */
    public String mediaNo;
    public String mediaName;
    public String logoUrl;
    public String contentName;
    public String startTime;
    public String endTime;
    public String duration;

    public ScheduleItem(String mediaNo, String mediaName, String logoUrl, String contentName, String startTime, String endTime, String duration) {
        this.mediaNo = mediaNo;
        this.mediaName = mediaName;
        this.logoUrl = logoUrl;
        this.contentName = contentName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
    }
}
