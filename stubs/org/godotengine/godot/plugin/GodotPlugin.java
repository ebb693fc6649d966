// Stand-in for the Godot engine's GodotPlugin base class. The engine constructs a plugin with its
// Godot object, forwards the activity's lifecycle and results to the onMain... methods, and takes
// the signals that the plugin registers in getPluginSignals.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
  private final Godot godot;

  public GodotPlugin(Godot godot) {
    this.godot = godot;
  }

  protected Activity getActivity() {
    return godot.getActivity();
  }

  public abstract String getPluginName();

  public abstract Set<SignalInfo> getPluginSignals();

  public View onMainCreate(Activity activity) {
    return null;
  }

  public void onMainPause() {}

  public void onMainResume() {}

  public void onMainStop() {}

  public void onMainDestroy() {}

  public void onMainRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {}

  public void onMainActivityResult(int requestCode, int resultCode, Intent data) {}

  /**
   * As the engine does, a signal that getPluginSignals doesn't register, or whose arguments don't
   * match its count and types, is refused; an accepted one goes on to the Godot object.
   */
  protected void emitSignal(String signalName, Object... args) {
    // The engine checks against the signals recorded when the plugin registered; this stub calls
    // getPluginSignals again on each emit.
    for (SignalInfo signal : getPluginSignals()) {
      if (!signal.getName().equals(signalName)) continue;
      final Class<?>[] types = signal.getParamTypes();
      if (types.length != args.length) {
        throw new IllegalArgumentException(signalName + ": wrong argument count");
      }
      for (int index = 0; index < types.length; index++) {
        if (!types[index].isInstance(args[index])) {
          throw new IllegalArgumentException(signalName + ": wrong type of argument " + index);
        }
      }
      // The engine queues this on its render thread; here onSignal runs before emitSignal returns.
      godot.onSignal(getPluginName(), signalName, args);
      return;
    }
    throw new IllegalArgumentException("Signal " + signalName + " is not registered");
  }
}
