/*
 * Checks that the manifest's plugin meta-data and GodotHost's loading agree. The test activity
 * runs under the expected package, and exactly two plugins are built. Each reports, through
 * getPluginName, the same name it is stored under, and each is an instance of exactly the class
 * its meta-data entry names. The host is destroyed at the end, so the plugins get their final
 * lifecycle call.
 */
package org.quanorel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Map;
import java.util.Set;

import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quanorel.example.GodotHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginManifestTest {
  @Test
  public void everyPluginInTheManifestIsBuiltUnderItsName() throws Exception {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertEquals("com.example.quanorel.granada", activity.getPackageName());
    final Bundle metaData =
        activity
            .getPackageManager()
            .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
            .metaData;
    final GodotHost host = new GodotHost(activity).load();
    assertEquals(Set.of("QuanoRelLocation", "QuanoRelUpdater"), host.plugins.keySet());
    for (Map.Entry<String, GodotPlugin> entry : host.plugins.entrySet()) {
      assertEquals(entry.getKey(), entry.getValue().getPluginName());
      assertEquals(
          metaData.getString("org.godotengine.plugin.v2." + entry.getKey()),
          entry.getValue().getClass().getName());
    }
    host.destroy();
  }
}
