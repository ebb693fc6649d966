/*
 * Drives the location plugin through a GodotHost on Robolectric, checking its status and update
 * signals against simulated permissions, providers and readings. Each test starts from load, which
 * builds a fresh activity and host and enables the network provider. Most tests then go through
 * startAndAnswer to request tracking and answer the permission prompt. The clock moves only when
 * the tests idle the main looper, so idleFor can make timeouts and staleness fire at exact
 * millisecond boundaries. Readings are either simulated through the location manager or handed
 * straight to the GPS listener.
 */
package org.quanorel.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanorel.example.GodotHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {
  private static final String[] BOTH = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};

  private Activity activity;
  private GodotHost host;
  private QuanoRelLocationPlugin plugin;
  private ShadowLocationManager locations;

  @Before
  public void load() throws Exception {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    host = new GodotHost(activity).load();
    plugin = (QuanoRelLocationPlugin) host.plugins.get("QuanoRelLocation");
    locations = shadowOf(activity.getSystemService(LocationManager.class));
    // With the network provider on as well, a later test can turn GPS off and still expect no new
    // status until network goes off too.
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> statuses() {
    final List<String> found = new ArrayList<>();
    // The first argument of location_status is the status word; the test at the start of the suite
    // shows the second is the token.
    for (GodotHost.Signal signal : host.named("location_status")) found.add((String) signal.args[0]);
    return found;
  }

  /** Asks, as start_tracking does, and answers as the user would through Godot. */
  private int startAndAnswer(boolean grant) {
    // The returned token ties later signals to this call. Idling lets the plugin's permission
    // request reach the shadow activity before it is read.
    final int token = plugin.start_tracking();
    idle();
    final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Coarse and fine are expected together in one request, in this order.
    assertArrayEquals(BOTH, request.requestedPermissions);
    // The shadow grant is made only when granting, so a refusal leaves the app without the
    // permission as well as answering denied.
    if (grant) shadowOf(activity.getApplication()).grantPermissions(BOTH);
    final int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    // Both entries get the same answer; coarseGrantWatchesTheNetworkAlone covers a split answer.
    host.permissionsResult(request.requestCode, BOTH, new int[] {answer, answer});
    idle();
    return token;
  }

  private static Location fix(double latitude, double longitude, float accuracy) {
    final Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(accuracy);
    location.setTime(System.currentTimeMillis());
    // Elapsed realtime comes from the Robolectric clock, which moves only as the looper is idled,
    // so readings built at the same moment share a stamp.
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  @Test
  public void startAsksForPermissionThenReportsFixes() {
    final int token = startAndAnswer(true);
    // The request is reported before the answer, and after a grant the plugin reports requesting
    // while it waits for a reading.
    assertEquals(List.of("permission", "requesting"), statuses());
    assertEquals(token, host.named("location_status").get(0).args[1]);

    final Location location = fix(37.18, -3.6, 8f);
    locations.simulateLocation(location);
    idle();
    final List<GodotHost.Signal> updates = host.named("location_updated");
    assertEquals(1, updates.size());
    // Coordinates pass through as doubles, accuracy 8f arrives as 8.0, the wall-clock time in ms
    // as a double, and the token comes last.
    assertArrayEquals(
        new Object[] {37.18, -3.6, 8.0, (double) location.getTime(), token}, updates.get(0).args);
  }

  @Test
  public void refusedPermissionReportsDenied() {
    startAndAnswer(false);
    assertEquals(List.of("permission", "denied"), statuses());
  }

  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Hands fixes straight to the plugin's listener, as Android does, with no throttling. */
  private void deliver(List<Location> fixes) {
    for (Location location : fixes) {
      // Index 0 is the plugin's GPS listener. Calling it directly passes every reading in the list
      // to the plugin, even ones that share stamps.
      locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0).onLocationChanged(location);
    }
  }

  private int updates() {
    return host.named("location_updated").size();
  }

  @Test
  public void onlyPlausibleNewerFixesAreReported() {
    startAndAnswer(true);
    final Location beforeWatch = fix(37.18, -3.6, 8f);
    // One nanosecond before now is before the watch began, so this reading is not reported.
    beforeWatch.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 1L);
    deliver(List.of(beforeWatch));
    // The watch began 31 s ago, so a fix 30 s old is still newer than the watch.
    idleFor(31_000);
    // now is 31 s after the watch began; each reading below breaks one rule and none may be
    // reported.
    final long now = SystemClock.elapsedRealtimeNanos();
    final List<Location> dropped = new ArrayList<>();
    // In order: latitude, time and stamp set but no accuracy; latitude 90.5; longitude -180.5; a
    // stamp exactly 30 s old; a stamp 2.001 s ahead; a wall time 3 s ahead; and a wall time of 0.
    dropped.add(new Location(LocationManager.GPS_PROVIDER));
    dropped.get(0).setLatitude(37.18);
    dropped.get(0).setTime(System.currentTimeMillis());
    dropped.get(0).setElapsedRealtimeNanos(now);
    dropped.add(fix(90.5, -3.6, 8f));
    dropped.add(fix(37.18, -180.5, 8f));
    dropped.add(fix(37.18, -3.6, 8f));
    dropped.get(3).setElapsedRealtimeNanos(now - 30_000_000_000L);
    dropped.add(fix(37.18, -3.6, 8f));
    dropped.get(4).setElapsedRealtimeNanos(now + 2_001_000_000L);
    dropped.add(fix(37.18, -3.6, 8f));
    dropped.get(5).setTime(System.currentTimeMillis() + 3_000L);
    dropped.add(fix(37.18, -3.6, 8f));
    dropped.get(6).setTime(0L);
    deliver(dropped);
    // None of the seven may reach Godot as location_updated.
    assertEquals(0, updates());

    final Location first = fix(37.18, -3.6, 8f);
    // 29.999 s old is accepted while exactly 30 s was refused above, so the age limit excludes 30
    // s itself.
    first.setElapsedRealtimeNanos(now - 29_999_000_000L);
    deliver(List.of(first, fix(37.19, -3.61, 5f), fix(37.2, -3.62, 5f)));
    // The third came at the same time as the second: not newer, so dropped.
    assertEquals(2, updates());
  }

  @Test
  public void statusReportsTimeoutStaleAndDisabled() {
    startAndAnswer(true);
    // With no reading, the timeout fires exactly 20 000 ms after the grant; 19 999 ms is one
    // short.
    idleFor(19_999);
    assertEquals(List.of("permission", "requesting"), statuses());
    idleFor(1);
    assertEquals("timeout", statuses().get(2));

    locations.simulateLocation(fix(37.18, -3.6, 8f));
    // After a reading, stale follows 30 000 ms with no newer one; the reading itself adds no
    // status.
    idleFor(29_999);
    assertEquals(3, statuses().size());
    idleFor(1);
    assertEquals("stale", statuses().get(3));

    // Turning GPS off adds no status while network stays on. Only when both are off is disabled
    // reported and every listener removed.
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    idle();
    assertEquals(4, statuses().size());
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    idle();
    assertEquals("disabled", statuses().get(4));
    assertTrue(locations.getLocationUpdateListeners().isEmpty());

    // Starting again while both providers are off reports disabled straight away, with no
    // permission status before it.
    plugin.start_tracking();
    idle();
    assertEquals("disabled", statuses().get(5));
  }

  @Test
  public void coarseGrantWatchesTheNetworkAlone() {
    // A coarse-only answer still leads to requesting, with one listener on network and none on
    // GPS.
    plugin.start_tracking();
    idle();
    shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
    host.permissionsResult(
        shadowOf(activity).getLastRequestedPermission().requestCode,
        BOTH,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    idle();
    assertEquals(List.of("permission", "requesting"), statuses());
    assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
  }

  @Test
  public void stopEndsUpdatesForTheToken() {
    startAndAnswer(true);
    // After stop_tracking no listener remains, so the simulated reading and 31 s of idling give no
    // update and no stale or timeout status.
    plugin.stop_tracking();
    idle();
    assertTrue(locations.getLocationUpdateListeners().isEmpty());
    locations.simulateLocation(fix(37.18, -3.6, 8f));
    idleFor(31_000);
    assertEquals(0, updates());
    assertEquals(List.of("permission", "requesting"), statuses());
  }

  @Test
  public void backgroundPausesOnceAndResumeRestarts() {
    final int token = startAndAnswer(true);
    // pause then stop give only one foreground_changed, with false first and the token third, and
    // one paused status.
    host.pause();
    host.stop();
    final List<GodotHost.Signal> changes = host.named("foreground_changed");
    assertEquals(1, changes.size());
    assertEquals(false, changes.get(0).args[0]);
    assertEquals(token, changes.get(0).args[2]);
    assertEquals(List.of("permission", "requesting", "paused"), statuses());
    assertTrue(locations.getLocationUpdateListeners().isEmpty());

    // resume reports foreground true and requesting again, and registers listeners anew.
    host.resume();
    idle();
    assertEquals(true, host.named("foreground_changed").get(1).args[0]);
    assertEquals("requesting", statuses().get(3));
    assertEquals(false, locations.getLocationUpdateListeners().isEmpty());

    // If the permission is revoked while paused, resume reports denied and makes no new request:
    // the last request stays the same object.
    final ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    host.pause();
    shadowOf(activity.getApplication()).denyPermissions(BOTH);
    host.resume();
    assertEquals("denied", statuses().get(5));
    assertSame(asked, shadowOf(activity).getLastRequestedPermission());

    // Once destroy has run, a start_tracking made just before it emits nothing, even after the
    // looper runs its posted work.
    final int signals = host.signals.size();
    plugin.start_tracking();
    host.destroy();
    idle();
    assertEquals(signals, host.signals.size());
  }
}
