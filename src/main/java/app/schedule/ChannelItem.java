/*
 * Plain holder filled by MainActivity.showMediaList from one entry of the channels array, each
 * field from its own key, and read back field by field when the channel is opened.
 */
package app.schedule;

/**
 * One channel of the media list: what the channel tabs show, and the media fields that
 * MediaLauncher.openByType takes. categories holds "|"-separated category numbers; position is
 * the sort key the favourites tab writes.
 */
public class ChannelItem {
    public String id;
    public String name;
    public String logoUrl;
    public String description;
    /**
     * For example "3|7" puts the channel in categories 3 and 7.
     */
    public String categories;
    /**
     * Not set by the constructor, so it stays 0 until the favourites tab writes it.
     */
    public int position;
    public String mediaUrl;
    public String mediaType;
    public String playerType;
    public String playerControl;
    public String openType;
    public String patternText;
    public String staticText;
    public String linkIndex;
    /**
     * Kept as the text the server sent; nothing here parses it.
     */
    public String headers;
    public String userAgent;

    public ChannelItem(String id, String name, String logoUrl, String description, String categories, String mediaUrl, String mediaType, String playerType, String playerControl, String openType, String patternText, String staticText, String linkIndex, String headers, String userAgent) {
        this.id = id;
        this.name = name;
        this.logoUrl = logoUrl;
        this.description = description;
        this.categories = categories;
        this.mediaUrl = mediaUrl;
        this.mediaType = mediaType;
        this.playerType = playerType;
        this.playerControl = playerControl;
        this.openType = openType;
        this.patternText = patternText;
        this.staticText = staticText;
        this.linkIndex = linkIndex;
        this.headers = headers;
        this.userAgent = userAgent;
    }
}
