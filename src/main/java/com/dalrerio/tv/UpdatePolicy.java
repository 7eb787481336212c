/*
 * Static checks used by the update flow. They decide whether an offered build applies, whether a
 * download URL has the single accepted form, whether signer sets match, and when deferral and
 * periodic checks apply. The constants are a 128 MiB size cap, a 6-hour check interval and a
 * 24-hour defer interval.
 */
package com.dalrerio.tv;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;

public final class UpdatePolicy {
  public static final long MAX_BYTES = 128L * 1024 * 1024;
  public static final long CHECK_INTERVAL = 6L * 60 * 60 * 1000;
  public static final long DEFER_INTERVAL = 24L * 60 * 60 * 1000;

  private UpdatePolicy() {}

  public static boolean newer(String installedPkg, long installedCode,
                              String updatePkg, long updateCode,
                              int family, int minSdk, int maxSdk) {
    // Requires the same package and a strictly higher version code, so an equal code is not newer,
    // with family inside the inclusive range minSdk to maxSdk.
    return installedPkg.equals(updatePkg) && updateCode > installedCode
        && family >= minSdk && family <= maxSdk;
  }

  public static boolean safeUrl(String raw) {
    try {
      URI u = new URI(raw);
      // Only https on the default port to the fixed host is accepted, with no credentials, query
      // or fragment, and a path ending in exactly 24 lowercase hex characters. Any parse error
      // yields false.
      return "https".equals(u.getScheme()) && "updates.example".equals(u.getHost())
          && (u.getPort() == -1 || u.getPort() == 443)
          && u.getUserInfo() == null && u.getQuery() == null
          && u.getFragment() == null
          && u.getPath().matches("/api/app-updates/apk/release_[a-f0-9]{24}");
    } catch (Exception e) { return false; }
  }

  public static boolean sameSigners(Collection<String> installed,
                                    Collection<String> downloaded) {
    // An empty installed set never matches. The comparison ignores order and duplicates.
    return !installed.isEmpty() && new HashSet<>(installed).equals(new HashSet<>(downloaded));
  }

  public static boolean deferred(long now, long until,
                                 long deferredVersion, long currentVersion) {
    // A deferral covers only the version it was made for, so a different offered version ends it
    // at once.
    return deferredVersion == currentVersion && now < until;
  }

  public static boolean shouldCheck(long now, long lastCheck, boolean manual) {
    // A clock that moved backwards (now before lastCheck) forces a check instead of waiting.
    return manual || now < lastCheck || now - lastCheck >= CHECK_INTERVAL;
  }
}
