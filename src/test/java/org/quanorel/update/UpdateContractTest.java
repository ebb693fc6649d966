/*
 * Unit-tests UpdateContract's pure checks without Robolectric. It covers which URLs trustedUrl
 * accepts for the manifest and for APK files, and which field validate names first when a release
 * is out of bounds. It also covers how matchesDigest compares a hex string with raw digest bytes,
 * and how sameSigners compares certificate lists. Each case varies one input from a baseline that
 * passes, so the expected refusal can only come from that input.
 */
package org.quanorel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class UpdateContractTest {
  private static final String APK = "https://updates.example/releases/quanorel-1.2.0.apk";
  /**
   * 64 lowercase hex characters, the length of a SHA-256 digest in hex, matching no digest
   * computed here.
   */
  private static final String SHA = "ab".repeat(32);

  @Test
  public void trustedUrlTakesOnlyTheReleasePaths() {
    // The manifest URL constant must pass and come back unchanged as a string.
    assertEquals(UpdateContract.MANIFEST_URL, UpdateContract.trustedUrl(UpdateContract.MANIFEST_URL, true).toString());
    // Scheme and host are accepted in upper case, and so is the default port 443 written out.
    UpdateContract.trustedUrl("HTTPS://UPDATES.EXAMPLE:443/releases/stable.json", true);
    UpdateContract.trustedUrl(APK, false);
    // Refused as manifests: plain http, another host, another port, user info, a query, a
    // fragment, another file name, a percent-encoded path, an APK path, and text that is not a
    // URL.
    for (String manifest :
        Arrays.asList(
            "http://updates.example/releases/stable.json",
            "https://updates.example.evil/releases/stable.json",
            "https://updates.example:8443/releases/stable.json",
            "https://user@updates.example/releases/stable.json",
            "https://updates.example/releases/stable.json?v=2",
            "https://updates.example/releases/stable.json#top",
            "https://updates.example/releases/other.json",
            "https://updates.example/releases/%73table.json",
            APK,
            "not a url")) {
      // The URL is the assertion message, so a failure names its case.
      assertThrows(manifest, IllegalArgumentException.class, () -> UpdateContract.trustedUrl(manifest, true));
    }
    // Refused as APKs: dot segments raw or encoded, a name starting with a dot, a subfolder, the
    // root, another extension, and the manifest itself.
    for (String apk :
        Arrays.asList(
            "https://updates.example/releases/../quanorel.apk",
            "https://updates.example/releases/%2e%2e/quanorel.apk",
            "https://updates.example/releases/.hidden.apk",
            "https://updates.example/releases/sub/quanorel.apk",
            "https://updates.example/quanorel.apk",
            "https://updates.example/releases/quanorel.zip",
            UpdateContract.MANIFEST_URL)) {
      assertThrows(apk, IllegalArgumentException.class, () -> UpdateContract.trustedUrl(apk, false));
    }
  }

  /**
   * Turns validate's outcome into a value: null when accepted, otherwise the refusal message,
   * which is the name of the offending field.
   */
  private static String refused(
      String appId, long code, String name, String url, String sha, long size, int sdk, String notes) {
    try {
      UpdateContract.validate(appId, code, name, url, sha, size, sdk, notes);
      return null;
    } catch (IllegalArgumentException refusal) {
      return refusal.getMessage();
    }
  }

  @Test
  public void validateNamesTheFirstFieldOutOfBounds() {
    final String app = UpdateContract.APP_ID;
    final long most = UpdateContract.MAX_APK_BYTES;
    // Lower bounds that pass: version code 1, a size of 1 byte, SDK 24 and empty notes.
    assertEquals(null, refused(app, 1, "1.2.0", APK, SHA, 1, 24, ""));
    // Upper bounds that pass: Integer.MAX_VALUE, a pre-release suffix, MAX_APK_BYTES, SDK 100 and
    // 4096 characters of notes.
    assertEquals(null, refused(app, Integer.MAX_VALUE, "1.2.0-beta.1", APK, SHA, most, 100, "n".repeat(4096)));
    assertEquals("app_id", refused("com.example.other", 2, "1.2.0", APK, SHA, 1, 24, ""));
    assertEquals("version_code", refused(app, 0, "1.2.0", APK, SHA, 1, 24, ""));
    // One past Integer.MAX_VALUE is refused, so a long code must fit an int.
    assertEquals("version_code", refused(app, Integer.MAX_VALUE + 1L, "1.2.0", APK, SHA, 1, 24, ""));
    // A name needs three numeric parts, and a 60-character suffix is too long.
    assertEquals("version_name", refused(app, 2, "1.2", APK, SHA, 1, 24, ""));
    assertEquals("version_name", refused(app, 2, "1.2.0-" + "x".repeat(60), APK, SHA, 1, 24, ""));
    assertEquals("url", refused(app, 2, "1.2.0", UpdateContract.MANIFEST_URL, SHA, 1, 24, ""));
    assertEquals("sha256", refused(app, 2, "1.2.0", APK, SHA.toUpperCase(), 1, 24, ""));
    assertEquals("sha256", refused(app, 2, "1.2.0", APK, SHA.substring(2), 1, 24, ""));
    assertEquals("apk_bytes", refused(app, 2, "1.2.0", APK, SHA, 0, 24, ""));
    assertEquals("apk_bytes", refused(app, 2, "1.2.0", APK, SHA, most + 1, 24, ""));
    // min_sdk must lie from 24 to 100 inclusive, so 23 and 101 both fail.
    assertEquals("min_sdk", refused(app, 2, "1.2.0", APK, SHA, 1, 23, ""));
    assertEquals("min_sdk", refused(app, 2, "1.2.0", APK, SHA, 1, 101, ""));
    // null notes are refused although empty ones pass, and 4097 characters is one too many.
    assertEquals("release_notes", refused(app, 2, "1.2.0", APK, SHA, 1, 24, null));
    assertEquals("release_notes", refused(app, 2, "1.2.0", APK, SHA, 1, 24, "n".repeat(4097)));
  }

  @Test
  public void digestsMatchOnlyAsLowercaseHexOf32Bytes() throws Exception {
    final byte[] digest = MessageDigest.getInstance("SHA-256").digest(new byte[] {7});
    final StringBuilder hex = new StringBuilder();
    // Builds the same lowercase hex as publish does, the one form matchesDigest accepts.
    for (byte value : digest) hex.append(String.format("%02x", value & 0xff));
    assertTrue(UpdateContract.matchesDigest(hex.toString(), digest));
    assertFalse(UpdateContract.matchesDigest(hex.toString().toUpperCase(), digest));
    assertFalse(UpdateContract.matchesDigest(SHA, digest));
    // A 31-byte digest fails even though the first 62 characters of the hex match it.
    assertFalse(UpdateContract.matchesDigest(hex.toString(), Arrays.copyOf(digest, 31)));
    // A null string gives false rather than an exception.
    assertFalse(UpdateContract.matchesDigest(null, digest));
  }

  @Test
  public void signersCompareAsNonEmptySetsWithoutNulls() {
    final String[] installed = {"a", "b"};
    // Order and repeats are ignored: {b, a, b} equals {a, b}.
    assertTrue(UpdateContract.sameSigners(installed, new String[] {"b", "a", "b"}));
    assertFalse(UpdateContract.sameSigners(installed, new String[] {"a"}));
    assertFalse(UpdateContract.sameSigners(installed, new String[] {"a", "c"}));
    // Two empty lists never match, and a null in either list makes the comparison fail.
    assertFalse(UpdateContract.sameSigners(new String[0], new String[0]));
    assertFalse(UpdateContract.sameSigners(installed, new String[] {"a", "b", null}));
    assertFalse(UpdateContract.sameSigners(new String[] {null}, new String[] {null}));
  }
}
