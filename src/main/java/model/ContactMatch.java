package model;

import android.net.Uri;

/** The saved contact behind a number: its display name and its thumbnail, if any. */
public final class ContactMatch {

    public final String name;
    // Null when the contact has no photo.
    public final Uri photo;

    public ContactMatch(String name, Uri photo) {
        this.name = name;
        this.photo = photo;
    }
}
