/*
 * Runs the updater plugin against UpdateServer and a release folder, with Robolectric's package
 * manager and installer shadowed, so the check, download, verify and install flow shows up as
 * update_event signals. Each test gets release 1.2.0 published in a fresh temporary folder, a new
 * host and a cleared install grant. Downloads run on a real worker thread, so tests wait with
 * until or end instead of idling once. What the downloaded file parses as is set in advance with
 * setPackageArchiveInfo. The installer's answer is replayed by sending the IntentSender kept at
 * commit.
 */
package org.quanorel.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import example.updates.UpdateServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.quanorel.example.GodotHost;
import org.quanorel.example.StartExample;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdaterPluginTest.KeptSession.class)
public class UpdaterPluginTest {
  private static final String APP = "com.example.quanorel.granada";
  /**
   * Published as version 2; their length and SHA-256 go into stable.json.
   */
  private static final byte[] APK = "quanoRel 1.2.0 build".getBytes(StandardCharsets.UTF_8);
  /**
   * The installed app is given this certificate in load; archives signed with it pass the signer
   * check.
   */
  private static final byte[] SIGNER = {1, 2, 3};
  /**
   * update_event states after which an operation is finished; end waits for the first of these for
   * a token.
   */
  private static final List<String> ENDS =
      Arrays.asList("available", "up_to_date", "incompatible", "error", "permission", "ready");

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private Activity activity;
  private GodotHost host;
  private QuanoRelUpdaterPlugin updater;
  private UpdateServer server;
  private Path releases;
  private ShadowPackageManager packages;
  private PackageInstaller installer;
  private int session;

  /**
   * Plays Android's installer for a session: keeps the bytes written and the committed status
   * receiver, which the test then answers as Android would.
   */
  @Implements(PackageInstaller.Session.class)
  public static class KeptSession extends ShadowPackageInstaller.ShadowSession {
    /**
     * Volatile because the plugin's worker thread sets them while the test thread polls them.
     */
    static volatile ByteArrayOutputStream written;
    static volatile IntentSender committed;

    @Implementation
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
      // Each openWrite replaces the stream, so only the latest session's bytes are kept.
      return written = new ByteArrayOutputStream();
    }

    @Implementation
    protected void commit(IntentSender statusReceiver) {
      // Only records the receiver and leaves the session open; result() later sends the outcome.
      committed = statusReceiver;
    }
  }

  @Before
  public void load() throws Exception {
    // releases sits under the folder root, so the server serves it as /releases/.
    releases = folder.newFolder("releases").toPath();
    server = new UpdateServer(folder.getRoot().toPath());
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Android has one installer; Robolectric keeps sessions in each PackageInstaller object, made
    // lazily. Made here, before the plugin's worker can race to make a second one.
    installer = activity.getPackageManager().getPackageInstaller();
    host = new GodotHost(activity).load();
    updater = (QuanoRelUpdaterPlugin) host.plugins.get("QuanoRelUpdater");
    packages = shadowOf(activity.getPackageManager());
    // The installed package is signed with SIGNER, the certificate the archives are compared with.
    packages.getInternalMutablePackageInfo(APP).signingInfo = signing(SIGNER);
    // The grant to install packages is kept across tests, so each starts without it.
    packages.setCanRequestPackageInstalls(false);
    KeptSession.committed = null;
    // Every test starts from version 2 with min SDK 24, newer than the installed version 1.
    publish(2, 24, APK);
  }

  @After
  public void close() {
    host.destroy();
    server.close();
  }

  private JSONObject publish(long versionCode, int minSdk, byte[] apk) throws Exception {
    return StartExample.publish(releases, versionCode, minSdk, apk);
  }

  /** The events of this token so far, as JSON. */
  private List<JSONObject> events(int token) throws Exception {
    final List<JSONObject> found = new ArrayList<>();
    for (GodotHost.Signal signal : host.named("update_event")) {
      // args[1] is the operation's token and args[0] the event as a JSON string; signals of other
      // tokens are skipped.
      if (signal.args[1].equals(token)) found.add(new JSONObject((String) signal.args[0]));
    }
    return found;
  }

  private List<String> states(int token) throws Exception {
    final List<String> found = new ArrayList<>();
    for (JSONObject event : events(token)) found.add(event.getString("state"));
    return found;
  }

  /** Waits for the token's operation to end in one of ENDS, and returns that event. */
  private JSONObject end(int token) throws Exception {
    final GodotHost.Signal ended =
        host.await(
            signal -> {
              // Matches the raw JSON text, so it expects "state":"value" written with no space
              // after the colon.
              if (!signal.name.equals("update_event") || !signal.args[1].equals(token)) return false;
              final String json = (String) signal.args[0];
              return ENDS.stream().anyMatch(state -> json.contains("\"state\":\"" + state + "\""));
            });
    // await gives null after about 10 s, which fails here rather than with a null pointer later.
    assertNotNull(ended);
    return new JSONObject((String) ended.args[0]);
  }

  private JSONObject check() throws Exception {
    return end(updater.check_updates());
  }

  @Test
  public void installedInfoGivesTheManifestsVersion() throws Exception {
    final JSONObject info = new JSONObject(updater.installed_info());
    assertEquals("1.0.0", info.getString("version_name"));
    assertEquals(1, info.getInt("version_code"));
  }

  @Test
  public void checkReportsEachOutcome() throws Exception {
    // check_updates returns a token at once; its events arrive from the worker, checking first.
    final int token = updater.check_updates();
    final JSONObject available = end(token);
    assertEquals(List.of("checking", "available"), states(token));
    assertEquals("1.2.0", available.getString("available_version"));
    assertEquals("Notas 1.2.0", available.getString("release_notes"));
    assertEquals("1.0.0", available.getString("current_version"));
    assertTrue(available.getBoolean("can_install"));

    // Version 1 is not newer than the installed 1, so up_to_date.
    publish(1, 24, new byte[] {1});
    assertEquals("up_to_date", check().getString("state"));
    // Version 3 needing SDK 36 is expected to be incompatible with the SDK the test runs on.
    publish(3, 36, new byte[] {1});
    assertEquals("incompatible", check().getString("state"));
    // A missing stable.json ends in error with a message saying the release is not published yet.
    Files.delete(releases.resolve("stable.json"));
    final JSONObject missing = check();
    assertEquals("error", missing.getString("state"));
    assertTrue(missing.getString("message").contains("aún no está publicada"));
  }

  @Test
  public void checkRefusesManifestsOutsideTheSchema() throws Exception {
    final String release = publish(2, 24, new byte[] {1}).toString();
    final String invalid = "La información de actualización no es válida";
    // Each case swaps one piece of a valid manifest: schema 2, a code as a string, min_sdk as a
    // float, another app id, or padding past MAX_MANIFEST_BYTES. Only the oversized one lacks the
    // rejected-file suffix.
    final String[][] cases = {
      {"\"schema\":1", "\"schema\":2", invalid + "; archivo rechazado"},
      {"\"version_code\":2", "\"version_code\":\"2\"", invalid + "; archivo rechazado"},
      {"\"min_sdk\":24", "\"min_sdk\":24.0", invalid + "; archivo rechazado"},
      {"\"app_id\":\"com.example.quanorel.granada\"", "\"app_id\":\"com.example.other\"", invalid + "; archivo rechazado"},
      {"}", "}" + " ".repeat(UpdateContract.MAX_MANIFEST_BYTES), invalid},
    };
    for (String[] change : cases) {
      Files.writeString(releases.resolve("stable.json"), release.replace(change[0], change[1]));
      final JSONObject refused = check();
      assertEquals(change[1], "error", refused.getString("state"));
      assertEquals(change[1], change[2], refused.getString("message"));
    }
  }

  private static SigningInfo signing(byte[] certificate) {
    // SigningInfo offers no public constructor for this, so Robolectric makes one and its shadow
    // sets a single signature.
    final SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(info).setSignatures(new Signature[] {new Signature(certificate)});
    return info;
  }

  /** What Android's archive parser would read from the downloaded file. */
  private static PackageInfo archive(String packageName, long versionCode, int minSdk, byte[] signer) {
    final PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.setLongVersionCode(versionCode);
    info.versionName = "1." + versionCode + ".0";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.minSdkVersion = minSdk;
    info.signingInfo = signing(signer);
    return info;
  }

  private File downloads() {
    return new File(activity.getCacheDir(), "quanorel-updates");
  }

  /** check_updates, then download_install, whose file reads as this archive; gives its token. */
  private int download(PackageInfo archive) throws Exception {
    final int check = updater.check_updates();
    assertEquals("available", end(check).getString("state"));
    // The file is named after download_install's token, expected to be the check's plus one; a
    // check token of 3 gives update-4.part and update-4.apk. Both the partial and the finished
    // file get the archive info.
    for (String end : List.of(".part", ".apk")) {
      packages.setPackageArchiveInfo(
          new File(downloads(), "update-" + (check + 1) + end).getAbsolutePath(), archive);
    }
    return updater.download_install();
  }

  /** Downloads with the install grant until the session is committed; gives the token. */
  private int committedInstall() throws Exception {
    // With the grant already given, the download goes on to install without the settings screen.
    packages.setCanRequestPackageInstalls(true);
    KeptSession.committed = null;
    final int token = download(archive(APP, 2, 24, SIGNER));
    // Waits for the worker to reach commit; the session id is then taken from the most recently
    // created session.
    assertTrue(host.until(() -> KeptSession.committed != null));
    final List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
    session = sessions.get(sessions.size() - 1).getSessionId();
    return token;
  }

  /** Android's installer answers through the committed PendingIntent. */
  private void result(int status, Intent confirmation) throws Exception {
    // The installer's fill-in: status and session id, plus the confirmation intent only when one
    // is given.
    final Intent fillIn =
        new Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session);
    if (confirmation != null) fillIn.putExtra(Intent.EXTRA_INTENT, confirmation);
    // Sending the kept IntentSender delivers the fill-in to the plugin's receiver. Idling lets the
    // main-thread handling run before the assertions.
    KeptSession.committed.sendIntent(activity, 0, fillIn, null, null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private JSONObject last(int token) throws Exception {
    final List<JSONObject> all = events(token);
    return all.get(all.size() - 1);
  }

  @Test
  public void downloadVerifiesAsksForTheGrantThenStagesTheSession() throws Exception {
    // Without the install grant, the download is verified and then stops at permission, opening
    // the unknown-sources settings for this package.
    final int first = download(archive(APP, 2, 24, SIGNER));
    assertEquals("permission", end(first).getString("state"));
    final List<String> states = states(first);
    assertEquals("downloading", states.get(0));
    assertEquals(List.of("verifying", "permission"), states.subList(states.size() - 2, states.size()));
    final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    assertEquals("package:" + APP, settings.intent.getDataString());
    assertEquals(58738, settings.requestCode);

    packages.setCanRequestPackageInstalls(true);
    // Coming back with the grant given turns the same operation to ready rather than starting the
    // install.
    host.activityResult(settings.requestCode, Activity.RESULT_OK, null);
    assertEquals("ready", last(first).getString("state"));

    // A second download_install reuses the file already downloaded: its states begin at verifying,
    // and the session receives exactly the published bytes.
    final int second = updater.download_install();
    assertTrue(host.until(() -> KeptSession.committed != null));
    assertEquals(List.of("verifying", "installing"), states(second));
    assertArrayEquals(APK, KeptSession.written.toByteArray());
    assertEquals(APP, installer.getAllSessions().get(0).getAppPackageName());
  }

  @Test
  public void installResultsReachThePlugin() throws Exception {
    final int token = committedInstall();
    final Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // Pending user action reports confirming and starts the confirmation intent the installer
    // supplied.
    result(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
    assertEquals("confirming", last(token).getString("state"));
    assertEquals(confirmation.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    // Success reports installed with can_install false, and the downloads folder is then emptied.
    result(PackageInstaller.STATUS_SUCCESS, null);
    assertEquals("installed", last(token).getString("state"));
    assertFalse(last(token).getBoolean("can_install"));
    assertTrue(host.until(() -> downloads().list().length == 0));

    final int again = committedInstall();
    // An aborted session is reported as cancelled.
    result(PackageInstaller.STATUS_FAILURE_ABORTED, null);
    assertEquals("cancelled", last(again).getString("state"));
  }

  @Test
  public void withNoPluginAliveOnlyPendingSessionsAreAbandoned() throws Exception {
    // With the host destroyed no plugin is alive, so the broadcasts reach only
    // UpdateInstallReceiver.
    host.destroy();
    final PackageInstaller.SessionParams parameters =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    final int pending = installer.createSession(parameters);
    final int finished = installer.createSession(parameters);
    // Session ids travel in the quanorel_session extra. The pending session is expected to be
    // abandoned and the finished one left alone.
    for (int id : new int[] {pending, finished}) {
      activity.sendBroadcast(
          new Intent(activity, UpdateInstallReceiver.class)
              .setAction(QuanoRelUpdaterPlugin.INSTALL_ACTION)
              .putExtra("quanorel_session", id)
              .putExtra(
                  PackageInstaller.EXTRA_STATUS,
                  id == pending
                      ? PackageInstaller.STATUS_PENDING_USER_ACTION
                      : PackageInstaller.STATUS_SUCCESS));
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(installer.getSessionInfo(pending));
    assertNotNull(installer.getSessionInfo(finished));
  }

  @Test
  public void cancelEndsTheOperationSilently() throws Exception {
    final int token = committedInstall();
    final int seen = events(token).size();
    // cancel abandons the session and clears the downloads, and a later installer answer adds no
    // event.
    updater.cancel();
    assertNull(installer.getSessionInfo(session));
    assertTrue(host.until(() -> downloads().list().length == 0));
    result(PackageInstaller.STATUS_SUCCESS, null);
    assertEquals(seen, events(token).size());
  }

  @Test
  public void startCleansLeftoversAndDestroyLeavesNoDownload() throws Exception {
    // Starts from a dead host so leftovers can be planted before a new load.
    host.destroy();
    assertTrue(downloads().mkdirs());
    // update-7.part and update-8.apk follow the download naming and are removed at load. notes.txt
    // and update-x.apk, which has no number, stay.
    for (String name : List.of("update-7.part", "update-8.apk", "notes.txt", "update-x.apk")) {
      assertTrue(new File(downloads(), name).createNewFile());
    }
    final PackageInstaller.SessionParams parameters =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    parameters.setAppPackageName(APP);
    // A session for this app is an orphan to abandon; the one for another package is left alone.
    final int orphan = installer.createSession(parameters);
    parameters.setAppPackageName("com.example.other");
    final int other = installer.createSession(parameters);

    host = new GodotHost(activity).load();
    updater = (QuanoRelUpdaterPlugin) host.plugins.get("QuanoRelUpdater");
    assertTrue(host.until(() -> installer.getSessionInfo(orphan) == null));
    assertNotNull(installer.getSessionInfo(other));
    assertEquals(Set.of("notes.txt", "update-x.apk"), Set.of(downloads().list()));

    // After permission, the kept file is named after the download's token, and destroy removes it.
    final int token = download(archive(APP, 2, 24, SIGNER));
    assertEquals("permission", end(token).getString("state"));
    assertTrue(new File(downloads(), "update-" + token + ".apk").isFile());
    host.destroy();
    assertEquals(Set.of("notes.txt", "update-x.apk"), Set.of(downloads().list()));
  }

  /**
   * Downloads with the given archive and returns the error message, failing if the operation ends
   * in any other state.
   */
  private String refusal(PackageInfo archive) throws Exception {
    final JSONObject end = end(download(archive));
    assertEquals("error", end.getString("state"));
    return end.getString("message");
  }

  @Test
  public void verificationRefusesAnyOtherFile() throws Exception {
    // The grant is given so every case gets as far as verification.
    packages.setCanRequestPackageInstalls(true);
    final String otherFile = "El archivo no corresponde a esta actualización de quanoRel";
    // Another package, or a version code other than the published 2, is refused as a different
    // update.
    assertEquals(otherFile, refusal(archive("com.example.other", 2, 24, SIGNER)));
    assertEquals(otherFile, refusal(archive(APP, 3, 24, SIGNER)));
    // An archive needing SDK 26 is refused as incompatible, although the manifest says 24.
    assertEquals(
        "El archivo no es compatible con esta versión de Android",
        refusal(archive(APP, 2, 26, SIGNER)));
    assertEquals(
        "La firma no coincide con el quanoRel instalado; actualización rechazada",
        refusal(archive(APP, 2, 24, new byte[] {9})));

    final byte[] tampered = APK.clone();
    // Flipping the low bit of the first byte keeps the size but changes the SHA-256.
    tampered[0] ^= 1;
    Files.write(releases.resolve("quanorel-1.2.0.apk"), tampered);
    assertEquals(
        "La verificación SHA-256 falló; el archivo fue rechazado",
        refusal(archive(APP, 2, 24, SIGNER)));
    final String release = Files.readString(releases.resolve("stable.json"));
    // Raising apk_bytes by one, with the bytes unchanged, is refused as a size mismatch.
    Files.writeString(
        releases.resolve("stable.json"),
        release.replace("\"apk_bytes\":" + APK.length, "\"apk_bytes\":" + (APK.length + 1)));
    assertEquals(
        "El tamaño publicado no coincide; descarga rechazada", refusal(archive(APP, 2, 24, SIGNER)));
  }
}
