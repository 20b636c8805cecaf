package cloud.ixvoro.mobile.notify;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import alerts.NotifyStore;

import cloud.ixvoro.mobile.MainActivity;

import com.ixvoro.messages.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import model.HttpResponse;
import model.NotifyItem;
import model.NotifyPage;

/**
 * Holt neue Benachrichtigungen per Poll vom Server, zeigt sie an, nimmt vom Server gemeldete
 * Eintraege wieder zurueck und merkt sich den Cursor je Anmeldung. Die Anmeldedaten liegen im
 * Capacitor-Speicher, der Worker laeuft also auch ohne offene App.
 */
public class NotifyWorker extends Worker {

	/** Hoechstens so viele Seiten je Durchgang; den Rest holt der naechste Durchgang ab dem gespeicherten Cursor. */
	private static final int MAX_PAGES = 3;

	private static final String CAPACITOR_STORAGE = "CapacitorStorage";

	public NotifyWorker(Context context, WorkerParameters parameters) {
		super(context, parameters);
	}

	@Override
	public final Result doWork() {
		Context context = this.getApplicationContext();
		// Without valid credentials there is nothing to poll. Success keeps WorkManager from
		// retrying.
		String[] credentials = getCredentials(context);
		if (credentials == null) {
			return Result.success();
		}
		SharedPreferences state = context.getSharedPreferences("ixvoro_notify", Context.MODE_PRIVATE);
		// The owner key changes whenever the device ID or the pull key changes, and that drops the
		// stored cursor. Only the hash of the key is written to preferences.
		String owner = credentials[0] + ":" + credentials[1].hashCode();
		// cursor bleibt -1 (nur aktueller Stand, kein verpasster Altbestand) nach: erster Sync, neue
		// Anmeldung, Konto-Wechsel.
		long cursor = -1;
		if (owner.equals(state.getString("owner", ""))) {
			cursor = state.getLong("cursor", -1);
		}
		try {
			for (int page = 0; page < MAX_PAGES; page++) {
				String query = "";
				if (cursor >= 0) {
					// Bereits angezeigte Eintraege (hoechstens 50) mitsenden.
					StringBuilder shown = new StringBuilder();
					ArrayList<Long> ids = NotifyStore.shownIds(context);
					for (int i = 0; i < ids.size() && i < 50; i++) {
						if (i > 0) {
							shown.append(',');
						}
						shown.append(ids.get(i));
					}
					// For example, cursor 812 and shown IDs 5 and 9 give "?since=812&shown=5,9".
					query = "?since=" + cursor + "&shown=" + shown;
				}
				HttpResponse response = request("GET", context.getString(R.string.notify_url)
						+ "/api/devices/" + credentials[0] + "/notifications" + query, credentials[1]);
				if (response.status == HttpURLConnection.HTTP_UNAUTHORIZED || response.status == HttpURLConnection.HTTP_NOT_FOUND) {
					return Result.success(); // Geraet widerrufen oder unbekannt - weitere Versuche sind sinnlos
				}
				if (response.status == 429 || response.status >= 500) {
					return Result.retry(); // Server ueberlastet - spaeter erneut
				}
				if (response.status != HttpURLConnection.HTTP_OK) {
					return Result.success(); // sonstiger Fehler - eine Wiederholung aendert nichts
				}
				// A parse failure lands in the generic catch and returns success without saving.
				// The next run asks again from the same cursor.
				NotifyPage result = NotifyStore.parsePage(response.body);
				// Vom Server gemeldete Eintraege aus der Benachrichtigungsleiste nehmen.
				for (long eventId : result.eventIds) {
					// Notification IDs are ints, so event 2147483648 maps to 1. The tag keeps
					// these apart from other notifications with the same number.
					NotificationManagerCompat.from(context).cancel("ixvoro-event", (int) (eventId % Integer.MAX_VALUE));
				}
				// Angezeigt wird nur im Folge-Sync (Cursor bekannt), solange die App nicht im Vordergrund
				// ist und Benachrichtigungen erlaubt sind.
				ArrayList<NotifyItem> presentable = new ArrayList<NotifyItem>();
				// On the first sync the items are dropped, yet the cursor still advances past
				// them. They are never shown later.
				if (cursor >= 0 && !MainActivity.resumed && NotifyStore.isEnabled(context)) {
					presentable.addAll(result.items);
				}
				for (NotifyItem item : presentable) {
					NotifyStore.show(context, item);
				}
				if (!presentable.isEmpty() || !result.eventIds.isEmpty()) {
					// Only called when something was shown or withdrawn.
					NotifyStore.record(context, presentable, result.eventIds);
				}
				// Cursor erst NACH dem Verarbeiten speichern.
				cursor = result.cursor;
				// Saved once per page, so a failure on a later page keeps the pages already
				// handled. Owner and cursor go into one edit so they always match.
				state.edit().putString("owner", owner).putLong("cursor", cursor).apply();
				if (!result.hasMore) {
					break;
				}
			}
			return Result.success();
		} catch (IOException ignored) {
			// Netzfehler - spaeter erneut versuchen.
			return Result.retry();
		} catch (Exception ignored) {
			// Sonstiger Fehler - kein Wiederholen.
			return Result.success();
		}
	}

	/** Meldet dem Server eine gelesene Benachrichtigung; Netzfehler werden bis zu fuenfmal wiederholt. */
	public static class ReadWorker extends Worker {

		public ReadWorker(Context context, WorkerParameters parameters) {
			super(context, parameters);
		}

		@Override
		public final Result doWork() {
			// Missing input reads as 0 and ends without a request.
			long event = getInputData().getLong("event", 0);
			Context context = this.getApplicationContext();
			String[] credentials = NotifyWorker.getCredentials(context);
			if (credentials != null && event > 0) {
				// Network errors retry while getRunAttemptCount is below 5. It starts at 0, so
				// this allows six attempts at most. Overload answers retry without that cap.
				try {
					int status = NotifyWorker.request("POST", context.getString(R.string.notify_url) + "/api/devices/"
							+ credentials[0] + "/notifications/" + event + "/read", credentials[1]).status;
					// Any other status ends the work, including 401, 404 and redirects.
					if (status != 429 && status < 500) {
						return Result.success();
					}
					return Result.retry(); // Server ueberlastet - spaeter erneut
				} catch (IOException ignored) {
					// Netzfehler beim Quittieren: erneut versuchen, aber nicht endlos.
					return getRunAttemptCount() < 5 ? Result.retry() : Result.success();
				}
			}
			return Result.success();
		}
	}

	/**
	 * Liest Geraete-ID und Pull-Key aus dem Capacitor-Speicher; null, wenn etwas fehlt oder das
	 * Format nicht passt.
	 */
	public static String[] getCredentials(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(CAPACITOR_STORAGE, Context.MODE_PRIVATE);
		String deviceId = preferences.getString("ixvoro.deviceId", null);
		String pullKey = preferences.getString("ixvoro.pullKey", null);
		// The device ID must be 36 hex digits or hyphens and is lowercased. The pull key must be
		// 32 to 128 letters, digits, "_" or "-". Both go into the URL or header as they are, so
		// the patterns keep them to characters that need no escaping there.
		if (deviceId == null || pullKey == null || !deviceId.matches("[0-9a-fA-F-]{36}")
				|| !pullKey.matches("[A-Za-z0-9_-]{32,128}")) {
			return null;
		}
		return new String[] { deviceId.toLowerCase(Locale.ROOT), pullKey };
	}

	/**
	 * Stoesst einen sofortigen Sync an; innerhalb von 20 s nach dem letzten Anstoss passiert nichts.
	 * Ein vorhandener Auftrag gleichen Namens wird ersetzt.
	 */
	public static void enqueue(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("ixvoro_notify", Context.MODE_PRIVATE);
		long last = preferences.getLong("queued", 0L);
		long jetzt = System.currentTimeMillis();
		// For example, with last at 100000 ms a call at 115000 is skipped and one at 125000
		// enqueues. If the clock was set back to 90000, it enqueues too.
		if (jetzt - last < 20_000 && jetzt >= last) {
			return; // gerade erst angestossen (Drossel; laeuft die Uhr rueckwaerts, gilt sie nicht)
		}
		// The time is stored before enqueueing, so calls within the next 20 s are skipped even if
		// enqueueing fails.
		preferences.edit().putLong("queued", jetzt).apply();
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotifyWorker.class)
				.setConstraints(NotifyWorker.defaultConstraints())
				.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
				.build();
		// REPLACE cancels any pending or running work under this name and starts this request
		// instead.
		WorkManager.getInstance(context).enqueueUniqueWork("ixvoro-notify-now",
				ExistingWorkPolicy.REPLACE, request);
	}

	public static Constraints defaultConstraints() {
		return new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();
	}

	public static HttpResponse request(String method, String url, String token) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(15_000);
			connection.setReadTimeout(20_000);
			// Redirects are not followed, so a 3xx comes back as a non-200 status with an empty
			// body.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Authorization", "Device " + token);
			connection.setRequestProperty("Accept", "application/json");
			if ("POST".equals(method)) {
				connection.setDoOutput(true);
				// Sends an empty POST body with Content-Length 0.
				connection.setFixedLengthStreamingMode(0);
				connection.getOutputStream().close();
			}
			int status = connection.getResponseCode();
			// Non-200 bodies are never read; callers see only the status.
			if (status != HttpURLConnection.HTTP_OK) {
				return new HttpResponse("", status);
			}
			try (InputStream stream = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int read;
				while ((read = stream.read(chunk)) > 0) {
					body.write(chunk, 0, read);
					// Going past 1000000 bytes throws IOException, which the sync worker treats as
					// a network error and retries.
					if (body.size() > 1_000_000) { // Antwort auf rund 1 MB begrenzen
						throw new IOException("too large");
					}
				}
				return new HttpResponse(body.toString(StandardCharsets.UTF_8.name()), status);
			}
		} finally {
			// Runs on every path, including the size-limit exception.
			connection.disconnect();
		}
	}
}
