package solvara.ir;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug log: each line goes to logcat and, with its time, to a file in the app's files dir.
 */
public final class DebugLog {

    private static final String TAG = "Solvara";
    private static final String FILE_NAME = "solvara_debug.log";

    private DebugLog() {}

    public static synchronized void log(Context context, String message) {
        Log.d(TAG, message);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " " + message + "\n";
        // A failed write only loses the file copy; logcat still has the line.
        try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_APPEND)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }
}
