/*
 * Plain holder set once through its constructor; highlighted is decided by whoever builds it, not
 * computed here.
 */
package app.schedule;

/**
 * One programme of a day's guide; highlighted marks the programme on now.
 */
public class ProgramItem {
    public String hour;
    public String name;
    public boolean highlighted;

    public ProgramItem(String hour, String name, boolean highlighted) {
        this.hour = hour;
        this.name = name;
        this.highlighted = highlighted;
    }
}
