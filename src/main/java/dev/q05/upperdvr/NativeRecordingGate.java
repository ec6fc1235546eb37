/*
 * Hands recording over from the built-in recorder to this app and back, using EvsClient queries
 * and commands. acquire() journals the native settings in SharedPreferences and then stops native
 * recording. leaveOff() discards the journal, and restore() uses it to start native recording
 * again.
 */
package dev.q05.upperdvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

final class NativeRecordingGate {
    private final EvsClient evs;
    private final SharedPreferences journal;
    NativeRecordingGate(Context context, EvsClient evs) {
        this.evs = evs;
        // The journal is persisted, so restore() can still act after the process restarts.
        journal = context.getSharedPreferences("native_recording_handover", Context.MODE_PRIVATE);
    }

    void acquire() throws Exception {
        if (evs == null) throw new IOException("Нет связи со штатным регистратором");
        boolean nativeOn = evs.query(1010);
        Log.i("Q05Dvr", "NATIVE_RECORDING before=" + nativeOn);
        if (nativeOn) {
            // Save both flags before stopping native recording, so restore()
            // can start it again with the same settings.
            boolean water = evs.query(1026);
            boolean voice = evs.query(1021);
            // commit() writes synchronously and its result is checked before the stop command, so
            // native recording is never stopped without a saved restore record.
            if (!journal.edit().putBoolean("restore", true)
                    .putBoolean("water", water).putBoolean("voice", voice).commit())
                throw new IOException("Не удалось сохранить состояние штатной записи");
            evs.command(1002, new byte[0], Collections.emptyList());
        }
        // Re-queried after stopping; throwing here leaves the journal set so restore() can start
        // native recording again.
        if (evs.query(1010))
            throw new IOException("Штатная запись не остановилась. Наша запись не запущена");
        Log.i("Q05Dvr", "NATIVE_RECORDING confirmed OFF");
    }

    void leaveOff() throws IOException {
        if (!journal.edit().clear().commit())
            throw new IOException("Не удалось завершить переключение записи");
    }

    void restore() throws Exception {
        if (!journal.getBoolean("restore", false)) return;
        if (evs == null) throw new IOException("Не удалось восстановить штатную запись: нет связи");
        // Starts native recording only if it is off, sending the saved flags as two payload bytes;
        // missing keys default to 1 and 0.
        if (!evs.query(1010)) evs.command(1001,
                new byte[] {(byte) (journal.getBoolean("water", true) ? 1 : 0),
                        (byte) (journal.getBoolean("voice", false) ? 1 : 0)},
                Arrays.asList("HV_NOR_%Y%m%d_%H%M%S", "/Evs/CYCLE/DVR/"));
        if (!evs.query(1010))
            throw new IOException("Не удалось подтвердить восстановление штатной записи");
        // The journal is cleared only after the state is confirmed on, so a failed restore can be
        // retried.
        leaveOff();
        Log.i("Q05Dvr", "NATIVE_RECORDING restored ON after failed start/recording");
    }
}
