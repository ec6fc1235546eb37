package dev.q05.upperdvr;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

final class UpdateAudit {
    private static final int LIMIT = 128 * 1024;
    private UpdateAudit() {}
    static synchronized void record(Context context, String event, JSONObject detail) {
        try {
            byte[] bytes = new JSONObject().put("event", event)
                    .put("uid", android.os.Process.myUid()).put("pid", android.os.Process.myPid())
                    .put("wall_ms", System.currentTimeMillis())
                    .put("elapsed_ms", SystemClock.elapsedRealtime())
                    .put("boot", Settings.Global.getInt(context.getContentResolver(),
                            Settings.Global.BOOT_COUNT, -1))
                    .put("detail", detail).toString().concat("\n")
                    .getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 8192) return;
            File current = new File(context.getFilesDir(), "update-install-audit.ndjson");
            if (current.length() + bytes.length > LIMIT) {
                File previous = new File(context.getFilesDir(),
                        "update-install-audit.previous.ndjson");
                if (previous.exists() && !previous.delete()) return;
                if (current.exists() && !current.renameTo(previous)) return;
            }
            try (FileOutputStream output = new FileOutputStream(current, true)) {
                output.write(bytes);
            }
        } catch (Exception e) {
            Log.d("Q05Update", "Update audit unavailable");
        }
    }

    static synchronized void export(Context context) {
        try {
            File external = context.getExternalFilesDir(null);
            File source = new File(context.getFilesDir(), "update-install-audit.ndjson");
            if (external == null || !source.isFile() || source.length() > LIMIT) return;
            byte[] bytes = Files.readAllBytes(source.toPath());
            if (bytes.length > LIMIT) return;
            AtomicFile target = new AtomicFile(
                    new File(external, "update-install-audit.ndjson"));
            FileOutputStream output = null;
            try {
                output = target.startWrite();
                output.write(bytes);
                target.finishWrite(output);
            } catch (Exception e) {
                if (output != null) target.failWrite(output);
            }
        } catch (Exception ignored) {
        }
    }
}
