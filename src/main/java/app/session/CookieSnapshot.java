/*
 * Holds an immutable capture of SSO cookies together with its sequence number, session and expiry.
 * It can tell whether the capture is still usable and whether another snapshot describes the same
 * capture.
 */
package app.session;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Snapshot of SSO cookies; an expired snapshot holds no cookies.
 */
public final class CookieSnapshot {
  public final long sequence;
  public final String session;
  public final String cookie;
  public final long expiry;
  public final boolean expired;
  public final Map cookies;

  public CookieSnapshot(long sequence, String session, String cookie, long expiry,
      boolean expired, LinkedHashMap cookies) {
    this.sequence = sequence;
    this.session = session;
    this.cookie = cookie;
    this.expiry = expiry;
    this.expired = expired;
    // A null map is treated like an expired one and stored as empty; otherwise the caller's map is
    // wrapped read-only.
    this.cookies = expired || cookies == null ? Collections.emptyMap()
        : Collections.unmodifiableMap(cookies);
  }

  /**
   * A snapshot is usable only if it is not expired, has a session and at least one cookie, and its
   * expiry is strictly after the deadline, so an expiry equal to the deadline fails.
   */
  public final boolean isValidAt(long deadline) {
    return !expired && session != null && expiry > deadline && !cookies.isEmpty();
  }

  /**
   * Compares only the sequence, the expired flag and the session; cookie values and expiry are
   * ignored.
   */
  public final boolean matches(CookieSnapshot other) {
    return other != null && sequence == other.sequence && expired == other.expired
        && Objects.equals(session, other.session);
  }
}
