package cloud.ixvoro.mobile.phone;

import android.telephony.SubscriptionInfo;

import com.getcapacitor.JSObject;

import java.util.Comparator;

/** Orders SIMs, byte arrays, long arrays or JSON entries, picked by {@code order}. */
public final class MultiComparator implements Comparator {

    public final int order;

    public MultiComparator(int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (order) {
            case 0: // SubscriptionInfo — by slot
                var sa = (SubscriptionInfo) a;
                var sb = (SubscriptionInfo) b;
                return Integer.compare(sa.getSimSlotIndex(), sb.getSimSlotIndex());
            case 1: // byte[] — by length, then the first differing byte
                byte[] x = (byte[]) a;
                byte[] y = (byte[]) b;
                // A shorter array always sorts first, whatever its content.
                if (x.length == y.length) {
                    for (int k = 0; k < x.length; k++)
                        if (x[k] != y[k]) return x[k] - y[k];
                    return 0;
                }
                return x.length - y.length;
            case 2: // long[] — by the first element, ascending
                long[] la = (long[]) a;
                long[] lb = (long[]) b;
                // Only element 0 counts. An empty array throws ArrayIndexOutOfBoundsException.
                return Long.compare(la[0], lb[0]);
            default: // JSObject — newest first, by its "date"
                var ja = (JSObject) a;
                var jb = (JSObject) b;
                // Comparing b before a reverses the order. A missing "date" reads as 0, so such
                // entries sort last.
                return Long.compare(jb.optLong("date"), ja.optLong("date"));
        }
    }
}
