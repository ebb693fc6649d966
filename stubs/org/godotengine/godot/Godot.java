// Stand-in for the Godot engine's Godot object, which needs the native engine and can't run here.
// It holds the game's activity and takes the plugins' signals, where a host (the example, a test)
// reads them by overriding onSignal.
package org.godotengine.godot;

import android.app.Activity;

public class Godot {
  private final Activity activity;

  public Godot(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  /** Called for each signal that a plugin emits, on the thread that emits it. */
  public void onSignal(String pluginName, String signalName, Object[] args) {}
}
