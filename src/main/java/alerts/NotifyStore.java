/*
 * Posts the server's event notifications on one channel and remembers which event ids are still on
 * screen. show posts to CHANNEL, which init creates, and isEnabled checks both the app-wide switch
 * and that channel's importance. Each notification is tagged TAG with an int id folded from the
 * event id. record keeps the shown ids as a comma-separated string, newest first, in shared
 * preferences; it and shownIds are synchronized so their read-modify-write steps do not
 * interleave. parsePage turns one JSON page into a NotifyPage of new items, withdrawn event ids
 * and a cursor.
 */
package alerts;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cloud.ixvoro.mobile.MainActivity;

import com.ixvoro.messages.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import model.NotifyItem;
import model.NotifyPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's event notifications on this device: the channel, the notifications shown (tag
 * "ixvoro-event", id from the event id) and the ids of those still shown, kept in the prefs
 * "ixvoro_notify" beside NotifyWorker's owner, cursor and queued.
 */
public final class NotifyStore {

    public static final String CHANNEL = "ixvoro-events";
    public static final String TAG = "ixvoro-event";

    private NotifyStore() {
    }

    public static void init(Context context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
            new NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.notify_channel))
                .build());
    }

    /** Notifications are allowed for the app and the channel is not switched off. */
    public static boolean isEnabled(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        NotificationChannelCompat channel = manager.getNotificationChannelCompat(CHANNEL);
        // A channel that does not exist yet counts as enabled, so only an existing channel set to
        // IMPORTANCE_NONE turns notifications off here.
        return manager.areNotificationsEnabled()
            && (channel == null || channel.getImportance() != NotificationManagerCompat.IMPORTANCE_NONE);
    }

    /** The event ids still shown, the newest first. */
    public static synchronized ArrayList<Long> shownIds(Context context) {
        ArrayList<Long> ids = new ArrayList<>();
        // With nothing stored, "" splits into one empty string, which is skipped, so the result is
        // an empty list.
        for (String s : prefs(context).getString("shown", "").split(",")) {
            if (!s.isEmpty()) ids.add(Long.parseLong(s));
        }
        return ids;
    }

    /** Shows one event; a tap opens MainActivity with the event id and the item's page. */
    public static void show(Context context, NotifyItem item) {
        // Folds the long id into an int; for example, 2147483649 gives 2. Ids that fold to the
        // same value share one notification slot and one PendingIntent request code, so a later
        // one replaces an earlier one.
        int id = (int) (item.id % Integer.MAX_VALUE);
        Intent intent = new Intent(context, MainActivity.class)
            .putExtra("cloud.ixvoro.mobile.EVENT", item.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (item.url != null) intent.putExtra("cloud.ixvoro.mobile.OPEN_URL", item.url);
        // The request code is the folded id, so each event keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the code is reused.
        PendingIntent tap = PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(item.title)
            .setContentText(item.body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(item.body))
            .setContentIntent(tap)
            .setAutoCancel(true);
        // Cancelling this notification later needs both TAG and the same folded id.
        NotificationManagerCompat.from(context).notify(TAG, id, builder.build());
    }

    /** Adds the ids of the events shown and drops those withdrawn or read. */
    public static synchronized void record(Context context, List<NotifyItem> shown, Collection<Long> withdrawn) {
        ArrayList<Long> ids = shownIds(context);
        ids.removeAll(withdrawn);
        // Removing before inserting at the front moves a re-shown id without duplicating it. For
        // example, stored [5,3] with shown items 3 then 7 gives [3,5], then [7,3,5].
        for (NotifyItem item : shown) {
            ids.remove(Long.valueOf(item.id));
            ids.add(0, item.id);
        }
        StringBuilder s = new StringBuilder();
        for (Long id : ids) {
            if (s.length() > 0) s.append(',');
            s.append(id);
        }
        // apply() writes in the background; the synchronized method keeps two callers from
        // overwriting each other's ids.
        prefs(context).edit().putString("shown", s.toString()).apply();
    }

    /**
     * One page of GET /api/devices/{id}/notifications:
     * {"items":[{"id":1,"title":"…","body":"…","url":"https://…"}],"eventIds":[2],"cursor":812,"hasMore":false}.
     */
    public static NotifyPage parsePage(String json) throws JSONException {
        JSONObject page = new JSONObject(json);
        ArrayList<NotifyItem> items = new ArrayList<>();
        JSONArray list = page.optJSONArray("items");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            // A missing title or body becomes "". A missing or JSON-null url gives null, so show
            // adds no OPEN_URL extra. A missing id throws JSONException.
            items.add(new NotifyItem(o.getLong("id"), o.optString("title", ""), o.optString("body", ""),
                o.isNull("url") ? null : o.optString("url", null)));
        }
        ArrayList<Long> eventIds = new ArrayList<>();
        JSONArray gone = page.optJSONArray("eventIds");
        for (int i = 0; gone != null && i < gone.length(); i++) {
            eventIds.add(gone.getLong(i));
        }
        // A missing cursor throws JSONException, and hasMore defaults to false. Missing "items" or
        // "eventIds" arrays give empty lists.
        return new NotifyPage(eventIds, items, page.getLong("cursor"), page.optBoolean("hasMore", false));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ixvoro_notify", Context.MODE_PRIVATE);
    }
}
