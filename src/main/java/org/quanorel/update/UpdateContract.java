/*
 * Holds the pure rules that decide whether update metadata is acceptable, with no state.
 * trustedUrl limits URLs to one HTTPS host, and validate checks each manifest field, calls
 * trustedUrl for the APK and throws IllegalArgumentException carrying the field's name.
 * matchesDigest compares a hex SHA-256 string with raw digest bytes, and sameSigners compares
 * signer sets.
 */
package org.quanorel.update;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Pure update decisions. */
public final class UpdateContract {
  public static final String APP_ID = "com.example.quanorel.granada";
  public static final String HOST = "updates.example";
  public static final String MANIFEST_URL = "https://" + HOST + "/releases/stable.json";
  /**
   * 65536 bytes; 256 MiB for the APK.
   */
  public static final int MAX_MANIFEST_BYTES = 64 * 1024;
  public static final long MAX_APK_BYTES = 256L * 1024L * 1024L;

  private UpdateContract() {}

  /**
   * Rejects user info, a query, a fragment and any port but 443; every failure, including a syntax
   * error, becomes "url". The raw path is checked, so percent-encoded characters fail:
   * "/releases/app-1.2.apk" passes, while "/releases/.x.apk" and "/releases/a/b.apk" fail.
   */
  public static URI trustedUrl(String value, boolean manifest) {
    if (value == null) throw new IllegalArgumentException("url");
    try {
      URI uri = new URI(value);
      if (!"https".equalsIgnoreCase(uri.getScheme())
          || !HOST.equalsIgnoreCase(uri.getHost())
          || (uri.getPort() != -1 && uri.getPort() != 443)
          || uri.getRawUserInfo() != null
          || uri.getRawQuery() != null
          || uri.getRawFragment() != null) {
        throw new IllegalArgumentException("url");
      }
      final String path = uri.getRawPath();
      if (manifest) {
        if (!"/releases/stable.json".equals(path)) throw new IllegalArgumentException("url");
      } else if (path == null || !path.matches("/releases/[A-Za-z0-9_-][A-Za-z0-9._-]*\\.apk")) {
        throw new IllegalArgumentException("url");
      }
      return uri;
    } catch (URISyntaxException invalid) {
      throw new IllegalArgumentException("url");
    }
  }

  public static void validate(
      String appId,
      long versionCode,
      String version,
      String apkUrl,
      String sha256,
      long size,
      int minSdk,
      String notes) {
    if (!APP_ID.equals(appId)) throw new IllegalArgumentException("app_id");
    // The version code must fit in a positive int.
    if (versionCode < 1 || versionCode > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("version_code");
    }
    // "1.4.0-rc.1" passes, "1.4" does not, and the name may be at most 64 characters.
    if (version == null
        || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?")
        || version.length() > 64) {
      throw new IllegalArgumentException("version_name");
    }
    trustedUrl(apkUrl, false);
    // Only lowercase hex is accepted here and in matchesDigest.
    if (sha256 == null || !sha256.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("sha256");
    }
    if (size <= 0 || size > MAX_APK_BYTES) throw new IllegalArgumentException("apk_bytes");
    if (minSdk < 24 || minSdk > 100) throw new IllegalArgumentException("min_sdk");
    if (notes == null || notes.length() > 4096) throw new IllegalArgumentException("release_notes");
  }

  public static boolean matchesDigest(String hex, byte[] digest) {
    if (hex == null || !hex.matches("[a-f0-9]{64}") || digest == null || digest.length != 32) {
      return false;
    }
    final byte[] expected = new byte[32];
    for (int index = 0; index < expected.length; index++) {
      // Each pair of hex digits becomes one byte: "ff" gives 255, which the cast turns into -1.
      expected[index] = (byte) Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
    }
    return MessageDigest.isEqual(expected, digest);
  }

  /**
   * Order and duplicates are ignored; null arrays, empty arrays or any null entry give false.
   */
  public static boolean sameSigners(String[] installed, String[] candidate) {
    if (installed == null || candidate == null || installed.length == 0 || candidate.length == 0) {
      return false;
    }
    final Set<String> left = new HashSet<>(Arrays.asList(installed));
    final Set<String> right = new HashSet<>(Arrays.asList(candidate));
    if (left.contains(null) || right.contains(null)) return false;
    return left.equals(right);
  }
}
