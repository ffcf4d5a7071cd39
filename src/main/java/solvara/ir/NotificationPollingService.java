package solvara.ir;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Delivery records shared by the reminder receivers, kept in SharedPreferences:
 * the tags shown today, the off_ids delivered locally, and the local wait times.
 */
public final class NotificationPollingService {

    private static final String PREFS = "solvara_delivery";

    private NotificationPollingService() {}

    // ── Tags shown today ──────────────────────────────────────────

    public static boolean isTagShownToday(Context context, String tag) {
        if (tag == null || tag.isEmpty()) return false;
        return sameDay(prefs(context).getLong("tag_" + tag, -1), System.currentTimeMillis());
    }

    public static void markTagShownToday(Context context, String tag) {
        if (tag == null || tag.isEmpty()) return;
        prefs(context).edit().putLong("tag_" + tag, System.currentTimeMillis()).apply();
    }

    // ── Local deliveries by off_id and dose time ──────────────────

    public static boolean isLocalDelivered(Context context, String offId, String doseTime, long now) {
        return sameDay(prefs(context).getLong("local_" + offId + "_" + doseTime, -1), now);
    }

    public static void markLocalDelivered(Context context, String offId, String doseTime, long now) {
        prefs(context).edit().putLong("local_" + offId + "_" + doseTime, now).apply();
    }

    public static void recordLocalWait(Context context, String offId, String doseTime, long now) {
        prefs(context).edit().putLong("wait_" + offId + "_" + doseTime, now).apply();
    }

    // ── Helpers ───────────────────────────────────────────────────

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Same calendar day in the device's time zone; -1 means never recorded
    private static boolean sameDay(long a, long b) {
        if (a < 0) return false;
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return day.format(new Date(a)).equals(day.format(new Date(b)));
    }
}
