package installs;

/**
 * One install or uninstall of one app, as the page sees it in "state" events. The plugin thread,
 * the installer's executor and the main thread all touch the mutable fields.
 */
public final class Job {

    public final String id;
    public final String title;
    /** True for a job the automatic update check started. */
    public final boolean auto;

    /** queued, downloading, verifying, installing, uninstalling, or an end state. */
    public volatile String state = "queued";
    public volatile long done;
    /** Bytes expected; 0 when unknown. */
    public volatile long total;
    public volatile String error;
    public volatile boolean cancelled;

    public Job(String id, String title, long total, boolean auto) {
        this.id = id;
        this.title = title;
        this.total = total;
        this.auto = auto;
    }
}
