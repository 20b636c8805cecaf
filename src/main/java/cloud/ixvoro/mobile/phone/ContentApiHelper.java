/*
 * Each method passes its arguments straight to a single newer-API platform call, with no checks
 * and no version test. Callers must therefore run them only where the API level supports them.
 */
package cloud.ixvoro.mobile.phone;

import android.app.job.JobInfo;
import android.content.ClipData;
import android.content.pm.PackageInstaller;
import android.graphics.Paint;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

/// Thin wrappers over newer platform APIs: content info, job and installer
/// flags, and text shaping.
public abstract class ContentApiHelper {

    /**
     * Lets the install session proceed without asking the user to confirm, where the platform
     * allows it.
     */
    public static void setNoUserAction(final PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }

    public static void markJobExpedited(final JobInfo.Builder builder) {
        // Marks the job as expedited.
        builder.setExpedited(true);
    }

    public static ContentInfo.Builder newContentBuilder(final ClipData data, final int source) {
        return new ContentInfo.Builder(data, source);
    }

    public static void setContentExtras(final ContentInfo.Builder builder, final Bundle extras) {
        builder.setExtras(extras);
    }

    public static void setContentLinkUri(final ContentInfo.Builder builder, final Uri linkUri) {
        builder.setLinkUri(linkUri);
    }

    public static void setContentFlags(final ContentInfo.Builder builder, final int flags) {
        builder.setFlags(flags);
    }

    public static PositionedGlyphs shapeSpace(final Paint paint) {
        // Shapes a single space: text " ", range 0–1 with context 0–1, placed at the origin,
        // left-to-right, using the paint's font settings.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0f, 0f, false, paint);
    }
}
