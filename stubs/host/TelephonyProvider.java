package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for the phone's telephony providers, which Robolectric lacks: "sms" (text messages), "mms" (MMS rows, their
 * addresses and parts, part data as files) and "mms-sms" (threads as conversations, canonical addresses, thread ids
 * for recipients), in one in-memory SQLite database with the columns the app reads and writes. Like the system's
 * providers it files a message under the thread of its address when none is given, derives each conversation's date,
 * snippet and count from its messages, and tells observers of the URI it changed and of content://mms-sms/ of every
 * change. Registered by AppHost.start under the authorities "sms", "mms" and "mms-sms".
 */
public final class TelephonyProvider extends ContentProvider {

    private static final String[] BOXES = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};
    // The newest start's database; a new start closes the one before.
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (db != null) db.close();
        db = SQLiteDatabase.create(null);
        for (String sql : new String[] {
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER,"
                        + " date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, type INTEGER,"
                        + " status INTEGER DEFAULT -1, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0)",
                "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                        + " msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_type INTEGER, v INTEGER,"
                        + " ct_t TEXT, m_cls TEXT, sub TEXT, sub_cs INTEGER, tr_id TEXT, m_id TEXT, ct_l TEXT,"
                        + " sub_id INTEGER DEFAULT -1)",
                "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
                "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
                        + " chset INTEGER, cl TEXT, cid TEXT, text TEXT)",
                "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
                "CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)",
                "CREATE VIEW messages AS SELECT thread_id, date, body AS snippet, 0 AS snippet_cs, 0 AS attachment FROM sms"
                        + " UNION ALL SELECT thread_id, date * 1000, sub, sub_cs, EXISTS (SELECT 1 FROM part WHERE mid = pdu._id"
                        + " AND ct NOT IN ('text/plain', 'application/smil')) FROM pdu",
                "CREATE VIEW conversations AS SELECT _id, recipient_ids,"
                        + " (SELECT max(date) FROM messages m WHERE m.thread_id = t._id) AS date,"
                        + " (SELECT snippet FROM messages m WHERE m.thread_id = t._id ORDER BY date DESC LIMIT 1) AS snippet,"
                        + " (SELECT snippet_cs FROM messages m WHERE m.thread_id = t._id ORDER BY date DESC LIMIT 1) AS snippet_cs,"
                        + " (SELECT ifnull(max(attachment), 0) FROM messages m WHERE m.thread_id = t._id) AS has_attachment,"
                        + " (SELECT count(*) FROM messages m WHERE m.thread_id = t._id) AS message_count FROM threads t"}) {
            db.execSQL(sql);
        }
        return true;
    }

    /** The table a URI names, the row selection its path adds and that selection's arguments. */
    private String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        String last = path.isEmpty() ? "" : path.get(path.size() - 1);
        switch (uri.getAuthority()) {
            case "sms": {
                int box = Arrays.asList(BOXES).indexOf(first);
                boolean row = last.matches("\\d+");
                if (box > 0) {
                    return row ? new String[] {"sms", "type = ? AND _id = ?", String.valueOf(box), last}
                            : new String[] {"sms", "type = ?", String.valueOf(box)};
                }
                return row ? new String[] {"sms", "_id = ?", last} : new String[] {"sms", null};
            }
            case "mms":
                if (path.size() == 2 && path.get(1).equals("addr")) return new String[] {"addr", "msg_id = ?", first};
                if (path.size() == 2 && path.get(1).equals("part")) return new String[] {"part", "mid = ?", first};
                if (first.equals("part")) {
                    return path.size() > 1 ? new String[] {"part", "_id = ?", last} : new String[] {"part", null};
                }
                return last.matches("\\d+") ? new String[] {"pdu", "_id = ?", last} : new String[] {"pdu", null};
            default:
                // Any other mms-sms path, such as conversations/<thread id>, gives every
                // conversation, because the path adds no row filter. Android's mms-sms provider
                // instead returns the messages of that one thread for such a URI.
                return new String[] {first.equals("canonical-addresses") ? "canonical_addresses" : "conversations", null};
        }
    }

    /** The path's arguments, then the caller's. */
    private static String[] args(String[] target, String[] selectionArgs) {
        List<String> all = new ArrayList<>(Arrays.asList(target).subList(2, target.length));
        if (selectionArgs != null) all.addAll(Arrays.asList(selectionArgs));
        return all.toArray(new String[0]);
    }

    private static String and(String a, String b) {
        return a == null ? b : b == null ? a : "(" + a + ") AND (" + b + ")";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        if ("threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {threadOf(uri.getQueryParameters("recipient"))});
            return cursor;
        }
        String[] target = target(uri);
        return db.query(target[0], projection, and(target[1], selection), args(target, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String[] target = target(uri);
        ContentValues row = new ContentValues(values);
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        int box = Arrays.asList(BOXES).indexOf(first);
        if (target[0].equals("sms")) {
            if (box > 0) row.put("type", box);
            if (!row.containsKey("date")) row.put("date", System.currentTimeMillis());
            if (!row.containsKey("thread_id")) row.put("thread_id", threadOf(List.of(row.getAsString("address"))));
        } else if (target[0].equals("pdu") && box > 0 && !row.containsKey("msg_box")) {
            row.put("msg_box", box);
        } else if (target[0].equals("addr")) {
            row.put("msg_id", uri.getPathSegments().get(0));
        } else if (target[0].equals("part") && !first.equals("part")) {
            row.put("mid", first);
        }
        long id = db.insertOrThrow(target[0], null, row);
        String base = target[0].equals("sms") ? "content://sms/" : target[0].equals("part") ? "content://mms/part/"
                : target[0].equals("pdu") ? "content://mms/" : uri + "/";
        Uri inserted = Uri.parse(base + id);
        changed(inserted);
        return inserted;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        int count = db.update(target[0], values, and(target[1], selection), args(target, selectionArgs));
        if (count > 0) changed(uri);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        String where = and(target[1], selection);
        if (target[0].equals("pdu")) {
            // a message's addresses and parts go with it
            String ids = "IN (SELECT _id FROM pdu" + (where == null ? "" : " WHERE " + where) + ")";
            db.execSQL("DELETE FROM addr WHERE msg_id " + ids, args(target, selectionArgs));
            db.execSQL("DELETE FROM part WHERE mid " + ids, args(target, selectionArgs));
        }
        int count = db.delete(target[0], where, args(target, selectionArgs));
        if (count > 0) changed(uri);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getDir("telephony-parts", 0), uri.getLastPathSegment());
        if (mode.startsWith("r") && !file.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The thread of a set of recipients, made with their canonical addresses when new. */
    private long threadOf(List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String address : recipients) ids.add(canonicalId(address));
        StringBuilder joined = new StringBuilder();
        for (Long id : ids) joined.append(joined.length() > 0 ? " " : "").append(id);
        try (Cursor cursor = db.query("threads", new String[] {"_id"}, "recipient_ids = ?",
                new String[] {joined.toString()}, null, null, null)) {
            if (cursor.moveToFirst()) return cursor.getLong(0);
        }
        ContentValues thread = new ContentValues();
        thread.put("recipient_ids", joined.toString());
        return db.insertOrThrow("threads", null, thread);
    }

    private long canonicalId(String address) {
        try (Cursor cursor = db.query("canonical_addresses", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (PhoneNumberUtils.compare(cursor.getString(1), address)) return cursor.getLong(0);
            }
        }
        ContentValues row = new ContentValues();
        row.put("address", address);
        return db.insertOrThrow("canonical_addresses", null, row);
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
    }
}
