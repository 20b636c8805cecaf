package app.wallet;

import android.net.Uri;

import java.util.function.Predicate;

/** Matches the Uris served under one content authority (MainActivity drops this app's own). */
public final class FileProviderFilter implements Predicate<Uri> {

    private final String authority;

    public FileProviderFilter(String authority) {
        this.authority = authority;
    }

    @Override
    public boolean test(Uri u) {
        return authority.equals(u.getAuthority());
    }
}
