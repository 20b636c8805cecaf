package model;

/** One event notification from the server: its event id, texts and the app page it opens. */
public final class NotifyItem {

    public final long id;
    public final String title;
    public final String body;
    /** May be null: the tap then opens the app without a page. */
    public final String url;

    public NotifyItem(long id, String title, String body, String url) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.url = url;
    }
}
