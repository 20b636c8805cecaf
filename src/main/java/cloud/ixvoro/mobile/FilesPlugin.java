/*
 * Takes base64 file data from the web layer through Capacitor, cleans the requested name and
 * writes the decoded bytes on a background thread. On Android 10 (API 29) and later the bytes go
 * into the shared Downloads collection through MediaStore. On older versions they are written to
 * an app cache folder and offered through a share chooser with a FileProvider URI. The call
 * resolves with "downloads" or "shared" to show which path ran, or rejects on any failure.
 */
package cloud.ixvoro.mobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

@CapacitorPlugin(name = "IxvoroFiles")
public class FilesPlugin extends Plugin {

	/**
	 * Bounds the base64 text length, not the decoded size: 96 MiB of characters decodes to about
	 * 72 MiB, since four characters carry three bytes.
	 */
	private static final int MAX_DATA = 96 * 1024 * 1024;

	private String download(String fileName, byte[] bytes) throws IOException {

		final ContentResolver resolver = getContext().getContentResolver();

		final ContentValues values = new ContentValues();
		values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
		values.put(MediaStore.Downloads.MIME_TYPE, mime(fileName));
		// The pending flag hides the entry from other apps until the write finishes and the flag
		// is cleared below.
		values.put(MediaStore.Downloads.IS_PENDING, 1);

		final Uri target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
		if (target == null) {
			throw new IOException("Downloads refused " + fileName);
		}

		try (OutputStream out = resolver.openOutputStream(target)) {
			if (out == null) {
				throw new IOException("Downloads refused " + fileName);
			}
			out.write(bytes);
		} catch (IOException e) {
			// Removes the half-written entry so a failed write leaves no pending item behind.
			resolver.delete(target, null, null);
			throw e;
		}

		values.clear();
		values.put(MediaStore.Downloads.IS_PENDING, 0);
		resolver.update(target, values, null, null);

		return "downloads";
	}

	@PluginMethod
	public void save(PluginCall call) {

		final String fileName = safeName(call.getString("name", null));
		final String base64 = call.getString("data", null);

		if (base64 == null || base64.length() > MAX_DATA) {
			call.reject("no file or file too large", null, (Exception) null);
			return;
		}

		new Thread(() -> {
			try {
				// Malformed base64 throws here and reaches the catch, which rejects the call.
				final byte[] bytes = Base64.decode(base64, Base64.DEFAULT);

				final JSObject result = new JSObject();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					result.put("saved", download(fileName, bytes));
				}
				else {
					result.put("saved", share(fileName, bytes));
				}
				call.resolve(result);
			}
			catch (Exception e) {
				call.reject("file not saved", null, e);
			}
		}, "northwind-files").start();
	}

	public static String mime(String fileName) {
		// "Report.PDF" looks up "pdf" and gives application/pdf; a name with no dot or an unknown
		// extension falls back to octet-stream.
		final int dot = fileName.lastIndexOf('.');
		final String type = dot < 0 ? null
			: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT))
		;
		return type == null ? "application/octet-stream" : type;
	}

	public static String safeName(String name) {

		String result = "";
		if (name != null) {
			// "../a:b.txt" loses its slash and colon to become "..ab.txt", then its leading dots
			// to become "ab.txt".
			result = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim().replaceAll("^\\.+", "").trim();
		}

		if (result.length() > 120) {
			// Keeps the last 120 characters so the extension survives.
			result = result.substring(result.length() - 120);
		}

		return result.isEmpty() ? "northwind-file" : result;
	}

	private void startChooser(Intent intent, String fileName) {
		getActivity().startActivity(Intent.createChooser(intent, fileName));
	}

	private String share(String fileName, byte[] bytes) throws IOException {

		final File dir = new File(getContext().getCacheDir(), "exports");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("no cache directory");
		}

		// An earlier export with the same name is overwritten.
		final File file = new File(dir, fileName);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}

		final Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
		final Intent intent = new Intent(Intent.ACTION_SEND)
			.setType(mime(fileName))
			.putExtra(Intent.EXTRA_STREAM, uri)
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		;

		// Starting the chooser is posted to the UI thread because this runs on the worker thread;
		// "shared" is returned before the user picks a target.
		getActivity().runOnUiThread(() -> startChooser(intent, fileName));

		return "shared";
	}
}
