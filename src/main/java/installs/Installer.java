package installs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import app.session.ActionTask;

import cloud.ixvoro.mobile.phone.ContentApiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
    /** No UI is in front until the plugin is resumed. */
    private volatile boolean paused = true;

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

    /** The UI is in front again: confirmation screens start at once. */
    public void resume() {
        paused = false;
    }

    /** Where the system tells the outcome of an install or uninstall of id: the Results receiver. */
    public IntentSender resultSender(String id, String action, boolean auto) {
        // The action and the package: URI make one PendingIntent per job; mutable, so that the
        // system can add its status.
        Intent intent = new Intent(action, Uri.fromParts("package", id, null), context, Results.class)
            .putExtra("auto", auto);
        return PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender();
    }

    /**
     * Fetches url into apk and checks its SHA-256 (lowercase hex);
     * returns early, with the file incomplete, once the job is cancelled.
     */
    public void download(Job job, String url, String sha256, File apk) throws IOException {
        if (job.cancelled) return;
        setState(job, "downloading", null);
        apk.getParentFile().mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            if (job.total == 0) job.total = Math.max(connection.getContentLengthLong(), 0);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Progress is told about every percent, and at least every 64 KiB.
            long step = Math.max(job.total / 100, 1 << 16);
            long next = step;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(apk)) {
                byte[] chunk = new byte[1 << 16];
                for (int read; (read = in.read(chunk)) > 0; ) {
                    if (job.cancelled) return;
                    out.write(chunk, 0, read);
                    digest.update(chunk, 0, read);
                    job.done += read;
                    if (job.done >= next) {
                        next = job.done + step;
                        publish(job);
                    }
                }
            }
            if (!String.format("%064x", new BigInteger(1, digest.digest())).equals(sha256)) {
                throw new IOException("sha256");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    /** Null when the file may be installed for id, otherwise the error. */
    public String verify(String id, File apk) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null) return "archive";
        // The archive must be the app asked for, not another one.
        return id.equals(info.packageName) ? null : "package";
    }

    /** Writes apk into one install session and commits it; the outcome comes to Results. */
    public void install(Job job, File apk) throws IOException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(job.id);
        if (Build.VERSION.SDK_INT >= 31) ContentApiHelper.setNoUserAction(params);
        try (PackageInstaller.Session session = packageInstaller.openSession(packageInstaller.createSession(params))) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] chunk = new byte[1 << 16];
                for (int read; (read = in.read(chunk)) > 0; ) out.write(chunk, 0, read);
                session.fsync(out);
            }
            // The copy is done once commit returns, so the caller may delete the file.
            session.commit(resultSender(job.id, "install", job.auto));
        }
    }

    /**
     * The system's answer to an install or uninstall (resultSender): it finishes the job, or
     * starts the confirmation screen the system asks for, held in pending while the UI is paused.
     */
    public static final class Results extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Installer installer = Installer.of(context);
            Job job = installer.jobs.get(intent.getData().getSchemeSpecificPart());
            if (job == null) return;
            // A missing status is no success.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // Started from the application context, so in a task of its own.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (installer.paused) {
                    installer.pending.put(job.id, confirm);
                } else {
                    try {
                        installer.context.startActivity(confirm);
                    } catch (RuntimeException e) {
                        installer.finish(job, "failed", "blocked");
                        return;
                    }
                }
                installer.publish(job);
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                installer.finish(job, "install".equals(intent.getAction()) ? "installed" : "uninstalled", null);
                if (intent.getBooleanExtra("auto", false)) StoreUtils.updated(context, job.id);
            } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                installer.finish(job, "cancelled", null);
            } else {
                installer.finish(job, "failed", "status " + status);
            }
        }
    }
}
