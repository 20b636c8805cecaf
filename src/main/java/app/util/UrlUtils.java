package app.util;

import java.net.URI;

public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * The trimmed URL when it is absolute and holds no whitespace or control characters, else
     * null. It is returned as given otherwise (no case change), so prefix checks still hold.
     */
    public static String sanitize(String url) {
        if (url == null) return null;
        String trimmed = url.trim();
        if (trimmed.isEmpty()) return null;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) return null;
        }
        try {
            URI uri = new URI(trimmed);
            return uri.isAbsolute() && uri.getHost() != null ? trimmed : null;
        } catch (Exception e) {
            return null;
        }
    }
}
