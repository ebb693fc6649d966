/*
 * Walks both plugins through one play session from start to end, printing each signal as it is
 * recorded. It loads the plugins from the manifest and asks the location plugin to track. It
 * answers the permission request as granted, feeds one GPS reading, and cycles pause, stop and
 * resume. It then publishes a newer release into a temporary folder, serves it with UpdateServer,
 * runs check_updates and waits for an available event before destroying the host. publish is
 * shared with the updater tests, so both write the same release files.
 */
package org.quanorel.example;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import example.updates.UpdateServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanorel.location.QuanoRelLocationPlugin;
import org.quanorel.update.QuanoRelUpdaterPlugin;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Godot engine for both plugins on a Robolectric activity and prints each
 * signal as it arrives. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void run() throws Exception {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final GodotHost host =
        new GodotHost(activity) {
          @Override
          public void onSignal(String pluginName, String signalName, Object[] args) {
            final Signal signal = new Signal(pluginName, signalName, args);
            signals.add(signal);
            System.out.println("signal  " + signal);
          }
        }.load();
    System.out.println("plugins found through the manifest: " + host.plugins.keySet());

    // Plugins are looked up by the suffix of their meta-data key, so these casts depend on the
    // manifest naming exactly these classes.
    final QuanoRelUpdaterPlugin updater = (QuanoRelUpdaterPlugin) host.plugins.get("QuanoRelUpdater");
    System.out.println("installed_info() = " + updater.installed_info());

    final QuanoRelLocationPlugin location =
        (QuanoRelLocationPlugin) host.plugins.get("QuanoRelLocation");
    System.out.println("start_tracking() = " + location.start_tracking());
    // Idling runs whatever start_tracking posted, so the permission request exists before its
    // request code is read below.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("the player grants location");
    final String[] both = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
    // The shadow application is granted both permissions first, so the app's actual permission
    // state agrees with the result handed to the plugins next.
    shadowOf(activity.getApplication()).grantPermissions(both);
    // Uses the request code of the most recent request, the way the engine forwards the activity's
    // permission result to plugins.
    host.permissionsResult(
        shadowOf(activity).getLastRequestedPermission().requestCode,
        both,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    final Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(37.1773);
    fix.setLongitude(-3.5986);
    fix.setAccuracy(12f);
    // Both the wall-clock time and the elapsed-realtime stamp are set to now. The location tests
    // expect readings with a zero time, or older than the start of tracking, to be dropped.
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("the game goes to the background, then comes back");
    // pause, stop, then resume is the order Android uses when an activity goes to the background
    // and returns.
    host.pause();
    host.stop();
    host.resume();
    shadowOf(Looper.getMainLooper()).idle();

    // The update server stand-in serves a release that is newer than the installed build.
    final Path root = Files.createTempDirectory("updates");
    final Path releases = Files.createDirectories(root.resolve("releases"));
    publish(releases, 2, 24, "a new build".getBytes("UTF-8"));
    // try-with-resources closes the server after the wait, whether or not the event came. await
    // returns null on timeout, and that result is not checked here.
    try (UpdateServer server = new UpdateServer(root)) {
      System.out.println("check_updates() = " + updater.check_updates());
      host.await(
          signal ->
              signal.name.equals("update_event")
                  && ((String) signal.args[0]).contains("\"state\":\"available\""));
    }
    host.destroy();
  }

  /**
   * Writes the APK bytes and stable.json of a release as the publisher would, into the folder that
   * the update server stand-in serves as /releases/. Gives the manifest.
   */
  public static JSONObject publish(Path releases, long versionCode, int minSdk, byte[] apk)
      throws Exception {
    // versionCode 2 gives the name 1.2.0, the file quanorel-1.2.0.apk and an apk_url ending
    // /releases/quanorel-1.2.0.apk.
    final String name = "1." + versionCode + ".0";
    Files.write(releases.resolve("quanorel-" + name + ".apk"), apk);
    final StringBuilder sha = new StringBuilder();
    // The & 0xff turns each byte into its unsigned 0 to 255 value, so -1 prints as ff. The 32-byte
    // digest gives 64 lowercase hex characters.
    for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) {
      sha.append(String.format("%02x", value & 0xff));
    }
    // apk_bytes and sha256 come from the very bytes written above, so they agree with the file
    // unless a caller later changes the file or this JSON.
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
    // Written last, when the APK it names is already on disk.
    Files.writeString(releases.resolve("stable.json"), release.toString());
    return release;
  }
}
