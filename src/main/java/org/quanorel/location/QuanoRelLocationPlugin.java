/*
 * Reports the device's location to Godot through signals, and only while the app is in the
 * foreground. start_tracking and stop_tracking each take a new value from a shared generation
 * counter on the calling thread, then post their work to the main thread, so only the latest call
 * takes effect. ensureStarted gets permission first if needed, startUpdates registers one listener
 * for GPS and network, and accept filters readings before emitting location_updated. Timers report
 * "timeout" and "stale" statuses, and the lifecycle callbacks pause and restart the watch. A
 * second counter, watchGeneration, invalidates the listener and timers of each earlier
 * registration.
 */
package org.quanorel.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

// Single foreground-gated authority for incremental device-location updates.
public final class QuanoRelLocationPlugin extends GodotPlugin {
  /**
   * The request code passed to requestPermissions; onMainRequestPermissionsResult ignores results
   * that carry any other code.
   */
  private static final int PERMISSION_REQUEST = 58737;
  /**
   * 30 seconds in nanoseconds: readings this old are dropped, and a stale status fires once a
   * reading reaches this age with no newer one accepted.
   */
  private static final long STALE_NANOS = 30_000_000_000L;

  /**
   * Bumped by every start or stop call and by destroy; a posted task, timer or status whose
   * captured token no longer matches does nothing. It is atomic because Godot calls may come from
   * a thread other than main.
   */
  private final AtomicInteger generation = new AtomicInteger();
  private final Handler main = new Handler(Looper.getMainLooper());
  private LocationManager manager;
  private LocationListener listener;
  private Runnable staleTimeout;
  private Runnable startupTimeout;
  private int activeToken;
  /**
   * Bumped on every stopUpdates, so a listener or timer from an earlier registration fails
   * current() even when the token is unchanged.
   */
  private int watchGeneration;
  private boolean requested;
  private boolean foreground = true;
  private boolean permissionPending;
  private boolean disposed;
  private long lastFixNanos;
  private long watchStartedNanos;

  public QuanoRelLocationPlugin(Godot godot) {
    super(godot);
  }

  @Override
  public String getPluginName() {
    return "QuanoRelLocation";
  }

  @Override
  public Set<SignalInfo> getPluginSignals() {
    return new HashSet<>(
        Arrays.asList(
            new SignalInfo(
                "location_updated",
                Double.class,
                Double.class,
                Double.class,
                Double.class,
                Integer.class),
            new SignalInfo("location_status", String.class, Integer.class),
            new SignalInfo("foreground_changed", Boolean.class, Double.class, Integer.class)));
  }

  @UsedByGodot
  public int start_tracking() {
    // The counter is bumped before posting, so a later call cancels this one even if this task has
    // not run yet: start returns 5, stop makes 6, and task 5 then returns early.
    final int token = generation.incrementAndGet();
    main.post(
        () -> {
          if (disposed || token != generation.get()) return;
          stopUpdates();
          activeToken = token;
          requested = true;
          if (!foreground) {
            status("paused", token);
          } else {
            ensureStarted(true);
          }
        });
    return token;
  }

  @UsedByGodot
  public void stop_tracking() {
    final int token = generation.incrementAndGet();
    main.post(
        () -> {
          if (token != generation.get()) return;
          requested = false;
          stopUpdates();
        });
  }

  private boolean hasPermission() {
    final Activity activity = getActivity();
    // Either permission is enough to start; startUpdates uses GPS only when fine permission is
    // granted.
    return activity != null
        && (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
  }

  private void ensureStarted(boolean prompt) {
    if (!requested || !foreground || disposed || activeToken != generation.get()) return;
    // A dialog is already open, so the status is reported again instead of prompting a second
    // time.
    if (permissionPending) {
      status("permission", activeToken);
      return;
    }
    if (!hasPermission()) {
      // Resume passes false, so a refused permission ends tracking with "denied" instead of
      // prompting on every resume.
      if (!prompt) {
        fail("denied");
        return;
      }
      final Activity activity = getActivity();
      if (activity == null) {
        fail("unavailable");
        return;
      }
      // Set before the request so that another start or resume in the meantime does not prompt
      // again; it is cleared by the result callback or by the catch below.
      permissionPending = true;
      status("permission", activeToken);
      try {
        activity.requestPermissions(
            new String[] {
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.ACCESS_FINE_LOCATION
            },
            PERMISSION_REQUEST);
      } catch (RuntimeException permissionFailure) {
        permissionPending = false;
        fail("error");
      }
      return;
    }
    startUpdates();
  }

  @Override
  public void onMainRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != PERMISSION_REQUEST) return;
    // Cleared even for a stale request, so a later start can prompt again.
    permissionPending = false;
    if (!requested || disposed || activeToken != generation.get()) return;
    if (!hasPermission()) {
      fail("denied");
    } else if (foreground) {
      startUpdates();
    }
  }

  private void startUpdates() {
    // stopUpdates bumps watchGeneration, so the value captured next identifies this registration
    // alone.
    stopUpdates();
    final int token = activeToken;
    final int localWatch = watchGeneration;
    if (!current(token, localWatch)) return;
    final Activity activity = getActivity();
    if (activity == null) {
      fail("unavailable");
      return;
    }
    manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    if (manager == null) {
      fail("unavailable");
      return;
    }
    // Baseline for accept: readings stamped before this moment, such as cached ones, are rejected.
    watchStartedNanos = SystemClock.elapsedRealtimeNanos();
    lastFixNanos = 0L;
    listener =
        new LocationListener() {
          @Override
          public void onLocationChanged(Location location) {
            accept(location, token, localWatch);
          }

          @Override
          public void onProviderEnabled(String provider) {}

          @Override
          public void onProviderDisabled(String provider) {
            if (!current(token, localWatch)) return;
            // Fail only once no usable provider is on: GPS counts only with fine permission.
            if (!(granted(Manifest.permission.ACCESS_FINE_LOCATION)
                    && enabled(LocationManager.GPS_PROVIDER))
                && !enabled(LocationManager.NETWORK_PROVIDER)) {
              fail("disabled");
            }
          }

          @Override
          public void onStatusChanged(String provider, int state, Bundle extras) {}
        };
    try {
      boolean watching = false;
      // Both providers share one listener, with a 1000 ms minimum interval and no minimum
      // distance; accept drops readings that are not newer than the last one.
      if (granted(Manifest.permission.ACCESS_FINE_LOCATION)
          && enabled(LocationManager.GPS_PROVIDER)) {
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, 1_000L, 0f, listener, Looper.getMainLooper());
        watching = true;
      }
      if (enabled(LocationManager.NETWORK_PROVIDER)) {
        manager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER, 1_000L, 0f, listener, Looper.getMainLooper());
        watching = true;
      }
      if (!watching) {
        fail("disabled");
        return;
      }
      status("requesting", token);
      // After 20 s with no accepted reading this reports "timeout", but the listener stays
      // registered.
      startupTimeout = () -> {
        if (current(token, localWatch) && lastFixNanos == 0L) status("timeout", token);
      };
      main.postDelayed(startupTimeout, 20_000L);
    } catch (SecurityException permissionFailure) {
      fail("denied");
    } catch (RuntimeException providerFailure) {
      fail("unavailable");
    }
  }

  private boolean enabled(String provider) {
    try {
      // A provider whose query throws counts as off.
      return manager != null && manager.isProviderEnabled(provider);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private boolean granted(String permission) {
    final Activity activity = getActivity();
    return activity != null
        && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private boolean current(int token, int localWatch) {
    return !disposed
        && requested
        && foreground
        && token == generation.get()
        && token == activeToken
        && localWatch == watchGeneration;
  }

  private void accept(Location location, int token, int localWatch) {
    // Readings with no accuracy are dropped before any range checks.
    if (!current(token, localWatch) || location == null || !location.hasAccuracy()) return;
    final double latitude = location.getLatitude();
    final double longitude = location.getLongitude();
    final double accuracy = location.getAccuracy();
    final long fixNanos = location.getElapsedRealtimeNanos();
    // Age uses the elapsed-realtime clock, which wall-clock changes do not move.
    final long age = SystemClock.elapsedRealtimeNanos() - fixNanos;
    final long unixMillis = location.getTime();
    // Up to 2 s in the future is tolerated on both clocks; a reading must also be under 30 s old,
    // come after the watch started, and be strictly newer than the last one accepted.
    if (!finite(latitude)
        || latitude < -90.0
        || latitude > 90.0
        || !finite(longitude)
        || longitude < -180.0
        || longitude > 180.0
        || !finite(accuracy)
        || accuracy < 0.0
        || unixMillis <= 0L
        || fixNanos < watchStartedNanos
        || fixNanos <= lastFixNanos
        || age < -2_000_000_000L
        || age >= STALE_NANOS
        || unixMillis > System.currentTimeMillis() + 2_000L) {
      return;
    }
    lastFixNanos = fixNanos;
    if (startupTimeout != null) main.removeCallbacks(startupTimeout);
    if (staleTimeout != null) main.removeCallbacks(staleTimeout);
    emitSignal(
        "location_updated",
        latitude,
        longitude,
        accuracy,
        (double) unixMillis,
        Integer.valueOf(token));
    // Comparing lastFixNanos with this reading's time means any newer accepted reading also
    // disarms this check.
    staleTimeout = () -> {
      if (current(token, localWatch) && lastFixNanos == fixNanos) status("stale", token);
    };
    // The delay is the rest of the 30 s window in milliseconds: age 5 s gives (30e9 − 5e9) / 1e6 =
    // 25000 ms, and a negative age is clamped to 0, which gives 30000 ms.
    main.postDelayed(
        staleTimeout,
        Math.max(1L, (STALE_NANOS - Math.max(0L, age)) / 1_000_000L));
  }

  private static boolean finite(double value) {
    return !Double.isNaN(value) && !Double.isInfinite(value);
  }

  private void status(String value, int token) {
    // Statuses from a superseded generation are dropped; fail passes activeToken, so nothing is
    // sent while a newer start is still queued.
    if (!disposed && token == generation.get()) {
      emitSignal("location_status", value, Integer.valueOf(token));
    }
  }

  private void fail(String reason) {
    stopUpdates();
    // Tracking now needs a new start_tracking; resume will not restart it.
    requested = false;
    status(reason, activeToken);
  }

  private void stopUpdates() {
    // Increment before touching the platform so a callback already queued by the
    // provider cannot re-arm or signal this stop from an older generation.
    watchGeneration++;
    if (startupTimeout != null) {
      main.removeCallbacks(startupTimeout);
    }
    if (staleTimeout != null) {
      main.removeCallbacks(staleTimeout);
    }
    startupTimeout = null;
    staleTimeout = null;
    if (manager != null && listener != null) {
      try {
        manager.removeUpdates(listener);
      } catch (RuntimeException ignored) {
      }
    }
    listener = null;
    // Reset so the next registration's startup timeout can see that no reading has arrived.
    lastFixNanos = 0L;
  }

  @Override
  public void onMainPause() {
    // Set first so that current() fails for anything still queued on the main thread.
    foreground = false;
    stopUpdates();
    // requested stays true, so onMainResume restarts the same token.
    if (requested && !disposed && activeToken == generation.get()) {
      emitSignal(
          "foreground_changed",
          false,
          (double) System.currentTimeMillis(),
          Integer.valueOf(activeToken));
      status("paused", activeToken);
    }
  }

  @Override
  public void onMainResume() {
    foreground = true;
    if (requested && !disposed && activeToken == generation.get()) {
      emitSignal(
          "foreground_changed",
          true,
          (double) System.currentTimeMillis(),
          Integer.valueOf(activeToken));
      // No dialog on resume: if the permission is missing, tracking ends with "denied".
      ensureStarted(false);
    }
  }

  @Override
  public void onMainStop() {
    // Android pauses before it stops, so the pause handling runs here only if no pause came first.
    if (foreground) onMainPause();
  }

  @Override
  public void onMainDestroy() {
    // The generation bump makes queued start tasks and pending status checks do nothing.
    disposed = true;
    requested = false;
    generation.incrementAndGet();
    stopUpdates();
  }
}
