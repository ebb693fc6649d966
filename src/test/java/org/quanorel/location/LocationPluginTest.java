package org.quanorel.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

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
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> statuses() {
    final List<String> found = new ArrayList<>();
    for (GodotHost.Signal signal : host.named("location_status")) found.add((String) signal.args[0]);
    return found;
  }

  /** Asks, as start_tracking does, and answers as the user would through Godot. */
  private int startAndAnswer(boolean grant) {
    final int token = plugin.start_tracking();
    idle();
    final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(BOTH, request.requestedPermissions);
    if (grant) shadowOf(activity.getApplication()).grantPermissions(BOTH);
    final int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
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
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  @Test
  public void startAsksForPermissionThenReportsFixes() {
    final int token = startAndAnswer(true);
    assertEquals(List.of("permission", "requesting"), statuses());
    assertEquals(token, host.named("location_status").get(0).args[1]);

    final Location location = fix(37.18, -3.6, 8f);
    locations.simulateLocation(location);
    idle();
    final List<GodotHost.Signal> updates = host.named("location_updated");
    assertEquals(1, updates.size());
    assertArrayEquals(
        new Object[] {37.18, -3.6, 8.0, (double) location.getTime(), token}, updates.get(0).args);
  }

  @Test
  public void refusedPermissionReportsDenied() {
    startAndAnswer(false);
    assertEquals(List.of("permission", "denied"), statuses());
  }
}
