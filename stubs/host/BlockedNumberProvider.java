package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.provider.BlockedNumberContract.BlockedNumbers;
import android.telephony.PhoneNumberUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the phone's blocked-number provider, which Robolectric lacks: the blocked list in memory, the calls
 * BlockedNumberContract makes (can the user block, is a number blocked, unblock) and the list's rows. A number
 * matches a blocked one when PhoneNumberUtils.compare says they are the same number. Registered by AppHost.start under
 * the authority "com.android.blockednumber".
 */
public final class BlockedNumberProvider extends ContentProvider {

    private final Map<Long, String> numbers = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        switch (method) {
            case BlockedNumberContract.METHOD_CAN_CURRENT_USER_BLOCK_NUMBERS:
                // A fixed true in this stub, whereas the platform provider works the answer out
                // from the current user.
                result.putBoolean(BlockedNumberContract.RES_CAN_BLOCK_NUMBERS, true);
                break;
            case BlockedNumberContract.METHOD_IS_BLOCKED:
                result.putBoolean(BlockedNumberContract.RES_NUMBER_IS_BLOCKED, numbers.values().stream()
                        .anyMatch(blocked -> PhoneNumberUtils.compare(blocked, arg)));
                break;
            case BlockedNumberContract.METHOD_UNBLOCK:
                int deleted = 0;
                for (Iterator<String> it = numbers.values().iterator(); it.hasNext(); ) {
                    if (PhoneNumberUtils.compare(it.next(), arg)) {
                        it.remove();
                        deleted++;
                    }
                }
                result.putInt(BlockedNumberContract.RES_NUM_ROWS_DELETED, deleted);
                break;
            default:
                throw new IllegalArgumentException("Unsupported method " + method);
        }
        return result;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        numbers.put(id, values.getAsString(BlockedNumbers.COLUMN_ORIGINAL_NUMBER));
        return ContentUris.withAppendedId(BlockedNumbers.CONTENT_URI, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // Every row is returned whatever the selection, its arguments, the sort order or the URI,
        // while the platform provider applies them.
        MatrixCursor cursor = new MatrixCursor(projection);
        numbers.forEach((id, number) -> cursor.newRow().add(BlockedNumbers.COLUMN_ID, id)
                .add(BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number));
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws in this stub, whereas the platform provider deletes the matching rows; unblocking
        // here goes through call instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
