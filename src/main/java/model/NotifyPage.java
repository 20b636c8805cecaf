package model;

import java.util.List;

/** One page of the server's notifications answer. */
public final class NotifyPage {

    /** Events whose notifications are withdrawn. */
    public final List<Long> eventIds;
    public final List<NotifyItem> items;
    /** Where the next request starts (since=). */
    public final long cursor;
    public final boolean hasMore;

    public NotifyPage(List<Long> eventIds, List<NotifyItem> items, long cursor, boolean hasMore) {
        this.eventIds = eventIds;
        this.items = items;
        this.cursor = cursor;
        this.hasMore = hasMore;
    }
}
