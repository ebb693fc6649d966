package org.quanorel.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Receives PackageInstaller results without coupling to either plugin lifecycle. */
public final class UpdateInstallReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing or different action is ignored.
    if (!QuanoRelUpdaterPlugin.INSTALL_ACTION.equals(intent.getAction())) return;
    // When no plugin is alive, results other than a pending user action are dropped.
    final QuanoRelUpdaterPlugin plugin = QuanoRelUpdaterPlugin.instance();
    if (plugin != null) {
      plugin.handleInstallResult(intent);
    } else if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // No plugin is alive to prompt the user, so drop the pending session.
      final int sessionId = intent.getIntExtra("quanorel_session", -1);
      // -1 means the extra was absent, so there is no session to abandon.
      if (sessionId >= 0) {
        try {
          context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
        } catch (RuntimeException ignored) {
        }
      }
    }
  }
}
