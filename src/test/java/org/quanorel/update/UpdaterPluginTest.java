package org.quanorel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import example.updates.UpdateServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.quanorel.example.GodotHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterPluginTest {
  private static final List<String> ENDS =
      Arrays.asList("available", "up_to_date", "incompatible", "error", "permission", "ready");

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private Activity activity;
  private GodotHost host;
  private QuanoRelUpdaterPlugin updater;
  private UpdateServer server;
  private Path releases;

  @Before
  public void load() throws Exception {
    releases = folder.newFolder("releases").toPath();
    server = new UpdateServer(folder.getRoot().toPath());
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    host = new GodotHost(activity).load();
    updater = (QuanoRelUpdaterPlugin) host.plugins.get("QuanoRelUpdater");
  }

  @After
  public void close() {
    host.destroy();
    server.close();
  }

  /** Publishes stable.json with these fields over a release of the given APK bytes. */
  private JSONObject publish(long versionCode, int minSdk, byte[] apk) throws Exception {
    final String name = "1." + versionCode + ".0";
    Files.write(releases.resolve("quanorel-" + name + ".apk"), apk);
    final StringBuilder sha = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) {
      sha.append(String.format("%02x", value & 0xff));
    }
    final JSONObject release =
        new JSONObject()
            .put("schema", 1)
            .put("app_id", "com.example.quanorel.granada")
            .put("version_code", versionCode)
            .put("version_name", name)
            .put("apk_url", "https://updates.example/releases/quanorel-" + name + ".apk")
            .put("sha256", sha.toString())
            .put("apk_bytes", apk.length)
            .put("min_sdk", minSdk)
            .put("release_notes", "Notas " + name);
    write(release);
    return release;
  }

  private void write(JSONObject release) throws Exception {
    Files.writeString(releases.resolve("stable.json"), release.toString());
  }

  /** The events of this token so far, as JSON. */
  private List<JSONObject> events(int token) throws Exception {
    final List<JSONObject> found = new ArrayList<>();
    for (GodotHost.Signal signal : host.named("update_event")) {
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
    assertNotNull(
        host.await(
            signal -> {
              if (!signal.name.equals("update_event") || !signal.args[1].equals(token)) return false;
              final String json = (String) signal.args[0];
              return ENDS.stream().anyMatch(state -> json.contains("\"state\":\"" + state + "\""));
            }));
    final List<JSONObject> all = events(token);
    return all.get(all.size() - 1);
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
    publish(2, 24, new byte[] {1, 2, 3});
    final int token = updater.check_updates();
    final JSONObject available = end(token);
    assertEquals(List.of("checking", "available"), states(token));
    assertEquals("1.2.0", available.getString("available_version"));
    assertEquals("Notas 1.2.0", available.getString("release_notes"));
    assertEquals("1.0.0", available.getString("current_version"));
    assertTrue(available.getBoolean("can_install"));

    publish(1, 24, new byte[] {1});
    assertEquals("up_to_date", check().getString("state"));
    publish(3, 36, new byte[] {1});
    assertEquals("incompatible", check().getString("state"));
    Files.delete(releases.resolve("stable.json"));
    final JSONObject missing = check();
    assertEquals("error", missing.getString("state"));
    assertTrue(missing.getString("message").contains("aún no está publicada"));
  }

  @Test
  public void checkRefusesManifestsOutsideTheSchema() throws Exception {
    final String release = publish(2, 24, new byte[] {1}).toString();
    final String invalid = "La información de actualización no es válida";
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
}
