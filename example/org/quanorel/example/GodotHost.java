/*
 * Imitates the Godot engine's host role under Robolectric, so tests can drive plugins without an
 * engine. load reads the application's meta-data and builds every plugin whose key carries the v2
 * prefix by reflection. Only then does it call onMainCreate on all of them. The lifecycle and
 * result methods afterwards pass each callback to every plugin in the map's insertion order.
 * Plugins report back through onSignal, which appends to the shared signals list. named, until and
 * await read that list while worker threads may still append to it, so every loop over it holds
 * the list's lock.
 */
package org.quanorel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;

/**
 * Does the Godot engine's part on a Robolectric activity: finds the plugins through the manifest's
 * meta-data, constructs them with this Godot object, forwards the activity's lifecycle and results,
 * and keeps every signal that they emit.
 */
public class GodotHost extends Godot {
  /**
   * Meta-data keys starting with this are plugin entries. The rest of the key becomes the plugin's
   * name in plugins, and the value is the class to build.
   */
  private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

  /** One emitted signal: the plugin, the signal's name and its arguments. */
  public static final class Signal {
    public final String plugin;
    public final String name;
    public final Object[] args;

    Signal(String plugin, String name, Object[] args) {
      this.plugin = plugin;
      this.name = name;
      this.args = args;
    }

    @Override
    public String toString() {
      // String.valueOf turns a null argument into "null" instead of failing; for example plugin P,
      // name s and args {1, null} print as P.s(1, null).
      final List<String> values = new ArrayList<>();
      for (Object arg : args) values.add(String.valueOf(arg));
      return plugin + "." + name + "(" + String.join(", ", values) + ")";
    }
  }

  /**
   * Keyed by the name after PLUGIN_PREFIX. LinkedHashMap keeps the meta-data iteration order, so
   * every lifecycle callback reaches the plugins in load order.
   */
  public final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
  /**
   * Synchronized because plugins may emit from their own threads. The wrapper only guards single
   * calls, so any code that iterates must hold the list's monitor, as named and await do.
   */
  public final List<Signal> signals = Collections.synchronizedList(new ArrayList<>());

  public GodotHost(Activity activity) {
    super(activity);
  }

  /** As the engine does at start: each plugin named in the meta-data, then onMainCreate. */
  public GodotHost load() throws Exception {
    final Activity activity = getActivity();
    final Bundle metaData =
        activity
            .getPackageManager()
            .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
            .metaData;
    for (String key : metaData.keySet()) {
      // Other meta-data entries are ignored; only prefixed keys name a plugin class.
      if (!key.startsWith(PLUGIN_PREFIX)) continue;
      // Each plugin needs a public constructor taking a Godot. Any failure to find the class or
      // construct it propagates out of load, leaving plugins holding only the ones built so far.
      final GodotPlugin plugin =
          (GodotPlugin)
              Class.forName(metaData.getString(key))
                  .getConstructor(Godot.class)
                  .newInstance(this);
      // For the key PLUGIN_PREFIX + "QuanoRelLocation" the stored name is "QuanoRelLocation".
      plugins.put(key.substring(PLUGIN_PREFIX.length()), plugin);
    }
    // onMainCreate starts only after every plugin is constructed and stored, so all names are in
    // the map before any create callback runs.
    for (GodotPlugin plugin : plugins.values()) plugin.onMainCreate(activity);
    return this;
  }

  @Override
  public void onSignal(String pluginName, String signalName, Object[] args) {
    // Replaces the engine's dispatch: every signal is recorded in arrival order and nothing else
    // is done with it.
    signals.add(new Signal(pluginName, signalName, args));
  }

  public void pause() {
    for (GodotPlugin plugin : plugins.values()) plugin.onMainPause();
  }

  public void resume() {
    for (GodotPlugin plugin : plugins.values()) plugin.onMainResume();
  }

  public void stop() {
    for (GodotPlugin plugin : plugins.values()) plugin.onMainStop();
  }

  public void destroy() {
    for (GodotPlugin plugin : plugins.values()) plugin.onMainDestroy();
  }

  public void permissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    for (GodotPlugin plugin : plugins.values()) {
      plugin.onMainRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  public void activityResult(int requestCode, int resultCode, Intent data) {
    for (GodotPlugin plugin : plugins.values()) {
      plugin.onMainActivityResult(requestCode, resultCode, data);
    }
  }

  /** The signals so far with this name, in order. */
  public List<Signal> named(String name) {
    final List<Signal> found = new ArrayList<>();
    // Holding the list's monitor stops a plugin thread's add from breaking the iteration. The
    // returned copy is unsynchronized and does not see later signals.
    synchronized (signals) {
      for (Signal signal : signals) if (signal.name.equals(name)) found.add(signal);
    }
    return found;
  }

  /**
   * Runs the main looper's work, a few ms at a time, until the condition holds or 10 s have gone by
   * (the updater's worker is a real thread). Returns whether it held.
   */
  public boolean until(BooleanSupplier condition) throws InterruptedException {
    // 2000 rounds with a 5 ms sleep each give the bound of at least 10 s. The looper is idled
    // before each check, so main-thread work posted by a worker runs before the condition is read,
    // and a condition already true returns after one idle.
    for (int round = 0; round < 2000; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return true;
      Thread.sleep(5);
    }
    return false;
  }

  /** Waits, as until does, for a signal that passes the test, and returns it, or null. */
  public Signal await(Predicate<Signal> test) throws InterruptedException {
    // A one-element array lets the lambda hand out its match, since captured locals must be
    // effectively final.
    final Signal[] found = new Signal[1];
    until(
        () -> {
          synchronized (signals) {
            // found[0] is set before each test, so on a true result it already holds the match;
            // the first match in list order wins.
            for (Signal signal : signals) if (test.test(found[0] = signal)) return true;
          }
          // Cleared when nothing passes, so after a timeout await returns null rather than the
          // last signal it looked at.
          found[0] = null;
          return false;
        });
    return found[0];
  }
}
