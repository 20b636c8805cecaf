package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Stand-in for the system's package installer, which Robolectric's PackageInstaller shadow only records: the APK written
 * into a committed session is read (PackageManager.getPackageArchiveInfo) and installed in Robolectric's package
 * manager with this app as its installer; an uninstall removes the package. Each outcome comes as the system sends it:
 * the package broadcasts (PACKAGE_ADDED, and PACKAGE_REPLACED for an update; PACKAGE_REMOVED, PACKAGE_FULLY_REMOVED),
 * then the status (EXTRA_STATUS, EXTRA_PACKAGE_NAME) to the caller's IntentSender. With askUser set the system first
 * asks the user (STATUS_PENDING_USER_ACTION and a confirmation intent); confirm(intent) is the user's yes.
 * Both shadows are named in src/test/resources/robolectric.properties, so the start and every test have them.
 */
public final class SystemInstaller {

    /** The system asks the user before each install and uninstall. */
    public static volatile boolean askUser;

    private static final Map<Integer, Runnable> asked = new ConcurrentHashMap<>();
    private static final AtomicInteger askedIds = new AtomicInteger();

    private SystemInstaller() {
    }

    /** The user's yes on a confirmation screen the system asked for. */
    public static void confirm(Intent confirmation) {
        asked.remove(confirmation.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, 0)).run();
    }

    private static void answer(IntentSender sender, String pkg, String confirm, Runnable work) {
        Runnable done = () -> {
            work.run();
            send(sender, pkg, PackageInstaller.STATUS_SUCCESS, null);
        };
        if (!askUser) {
            done.run();
            return;
        }
        int id = askedIds.incrementAndGet();
        asked.put(id, done);
        send(sender, pkg, PackageInstaller.STATUS_PENDING_USER_ACTION,
            new Intent(confirm).putExtra(PackageInstaller.EXTRA_SESSION_ID, id));
    }

    private static void send(IntentSender sender, String pkg, int status, Intent confirmation) {
        Intent fillIn = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg);
        if (confirmation != null) fillIn.putExtra(Intent.EXTRA_INTENT, confirmation);
        try {
            sender.sendIntent(RuntimeEnvironment.getApplication(), 0, fillIn, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void broadcast(String action, String pkg, boolean replacing) {
        RuntimeEnvironment.getApplication().sendBroadcast(
            new Intent(action, Uri.fromParts("package", pkg, null)).putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    /** The installer: uninstalls. */
    @Implements(PackageInstaller.class)
    public static class Installer extends ShadowPackageInstaller {

        @Implementation
        @Override
        protected void uninstall(String packageName, IntentSender sender) {
            super.uninstall(packageName, sender);
            answer(sender, packageName, Intent.ACTION_UNINSTALL_PACKAGE, () -> {
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(packageName);
                broadcast(Intent.ACTION_PACKAGE_REMOVED, packageName, false);
                broadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, packageName, false);
            });
        }
    }

    /** One session: keeps what is written and installs it on commit. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {

        private final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private boolean open;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            open = true;
            return new FilterOutputStream(written) {
                @Override
                public void write(byte[] b, int off, int len) {
                    written.write(b, off, len);
                }

                @Override
                public void close() {
                    open = false;
                }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender sender) {
            if (open) throw new SecurityException("OutputStream still open");
            Application app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            PackageInfo info;
            try {
                File apk = File.createTempFile("session", ".apk", app.getCacheDir());
                Files.write(apk.toPath(), written.toByteArray());
                info = pm.getPackageArchiveInfo(apk.getPath(), 0);
                apk.delete();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (info == null) {
                send(sender, null, PackageInstaller.STATUS_FAILURE_INVALID, null);
                return;
            }
            answer(sender, info.packageName, "android.content.pm.action.CONFIRM_INSTALL", () -> {
                boolean replacing;
                try {
                    pm.getPackageInfo(info.packageName, 0);
                    replacing = true;
                } catch (PackageManager.NameNotFoundException e) {
                    replacing = false;
                }
                shadowOf(pm).installPackage(info);
                shadowOf(pm).setInstallSourceInfo(info.packageName, app.getPackageName(), app.getPackageName());
                broadcast(Intent.ACTION_PACKAGE_ADDED, info.packageName, replacing);
                if (replacing) broadcast(Intent.ACTION_PACKAGE_REPLACED, info.packageName, true);
            });
        }
    }
}
