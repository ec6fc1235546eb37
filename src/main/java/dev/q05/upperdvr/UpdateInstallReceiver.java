package dev.q05.upperdvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"dev.q05.upperdvr.APK_INSTALL_RESULT".equals(action)
                && !"dev.q05.upperdvr.UPDATE_PREPARATION_TIMEOUT".equals(action)
                && !Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        PendingResult pending = goAsync();
        UpdateInstallation.get(context).dispatch(intent, pending::finish);
    }
}
