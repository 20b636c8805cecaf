package cloud.ixvoro.mobile.phone;

/** One active SIM as the phone screens show it. */
public final class SimInfo {

    public final int subscriptionId;
    // 0-based slot index.
    public final int slot;
    // Opaque ARGB colour.
    public final int color;
    public final String carrier;
    // Null when unknown.
    public final String number;
    // The label: the custom name, else "SIM n".
    public final String name;
    // The name the user gave it, or null.
    public final String custom;

    public SimInfo(int subscriptionId, int slot, int color, String carrier, String number, String name, String custom) {
        this.subscriptionId = subscriptionId;
        this.slot = slot;
        this.color = color;
        this.carrier = carrier;
        this.number = number;
        this.name = name;
        this.custom = custom;
    }
}
