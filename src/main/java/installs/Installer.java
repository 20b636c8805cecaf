package installs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

import app.session.ActionTask;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The one installer of the process, shared by the plugin, the download task and the update
 * worker: it holds the jobs (one per app id) and tells the listener of every change.
 */
public final class Installer {

    private static Installer instance;

    /** The application context. */
    public final Context context;
    /** Told of every job change; null while no plugin listens. */
    public volatile Consumer<Job> listener;
    /** Confirmation screens held back while the UI is paused, by job id. */
    public final ConcurrentHashMap<String, Intent> pending = new ConcurrentHashMap<>();
    /** The jobs under way, by app id. */
    public final ConcurrentHashMap<String, Job> jobs = new ConcurrentHashMap<>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean paused;

    private Installer(Context context) {
        this.context = context;
    }

    public static synchronized Installer of(Context context) {
        if (instance == null) instance = new Installer(context.getApplicationContext());
        return instance;
    }

    public static long versionCode(PackageInfo info) {
        return PackageInfoCompat.getLongVersionCode(info);
    }

    /** Claims the id and starts download, verify and install in the background; false if busy. */
    public boolean enqueue(String id, String url, String sha256, long size, String title, boolean auto) {
        Job job = new Job(id, title, size, auto);
        if (jobs.putIfAbsent(id, job) != null) return false;
        publish(job);
        executor.execute(new ActionTask(this, job, url, sha256));
        return true;
    }

    public void publish(Job job) {
        Consumer<Job> listener = this.listener;
        if (listener != null) listener.accept(job);
    }

    public void setState(Job job, String state, String error) {
        job.state = state;
        job.error = error;
        publish(job);
    }

    /** Ends the job: it leaves the map, so the id is free again, and the page sees its end state. */
    public void finish(Job job, String state, String error) {
        jobs.remove(job.id, job);
        setState(job, state, error);
    }

    /** The UI went to the background: confirmation screens are held in pending until it resumes. */
    public void pause() {
        paused = true;
    }

    public IntentSender resultSender(String id, String action, boolean auto) {
        throw new UnsupportedOperationException("[store]");
    }

    public void download(Job job, String url, String sha256, File apk) throws IOException {
        throw new UnsupportedOperationException("[store]");
    }

    /** Null when the file may be installed for id, otherwise the error. */
    public String verify(String id, File apk) {
        throw new UnsupportedOperationException("[store]");
    }

    public void install(Job job, File apk) throws IOException {
        throw new UnsupportedOperationException("[store]");
    }
}
