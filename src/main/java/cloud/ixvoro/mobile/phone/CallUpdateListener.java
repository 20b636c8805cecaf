package cloud.ixvoro.mobile.phone;

/// Marker type of the call screens registered in [CallManager#listeners].
public interface CallUpdateListener {
}
