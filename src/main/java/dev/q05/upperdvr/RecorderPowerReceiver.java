/*
 * Reacts to the head unit's power status broadcast by storing whether automatic recording is
 * paused and, on status 1, starting recording again.
 */
package dev.q05.upperdvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Pauses or resumes automatic recording on head unit power status broadcasts. */
public final class RecorderPowerReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (intent == null || !"android.intent.action.WT_POWER_STATUS".equals(intent.getAction()))
      return;
    Object raw;
    // Unpacking malformed extras can throw; such broadcasts are dropped, as are values that are
    // not integers or lie outside 1–3.
    try { raw = intent.getExtras() == null ? null : intent.getExtras().get("PowerStatus"); }
    catch (RuntimeException malformed) { return; }
    if (!(raw instanceof Integer)) return;
    int power = (Integer) raw;
    if (power < 1 || power > 3) return;
    // Status 1 clears the pause marker and relaunches recording; 2 and 3 set it.
    RecorderService.settings(context).edit()
        .putBoolean("power_paused", power != 1)
        .commit();
    Log.i("Q05Dvr", "WT_POWER_STATUS " + power);
    // commit writes synchronously, so the flag is already stored before the launch below runs.
    if (power == 1)
      RecorderService.launchAutomatically(context, "WT_POWER_STATUS_1");
  }
}
