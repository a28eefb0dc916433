/*
 * Has no constructor, so every field stays null until whoever creates the row sets it.
 */
package app.schedule;

/**
 * One row of MediaListAdapter; tags holds "|"-separated tags.
 */
public class MediaItem {
    public String number;
    public String name;
    public String logoUrl;
    public String tags;
    public String keywords;
}
