package solvara.ir;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * BroadcastReceiver that handles notification action button taps:
 *   - "taken"      → marks a medication dose as taken today
 *   - "snooze"     → reschedules the notification after 15 minutes
 *   - "paid"       → sends a ping to the server to mark installment as paid
 *   - "skip_month" → sends a ping to the server to skip this month
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    /**
     * These keys must match the extra names LocalReminderReceiver reads and writes.
     */
    private static final String EXTRA_ACTION    = "solvara_action";
    private static final String EXTRA_NOTIF_ID  = "solvara_notif_id";
    private static final String EXTRA_TITLE     = "solvara_title";
    private static final String EXTRA_BODY      = "solvara_body";
    private static final String EXTRA_REM_ID    = "solvara_rem_id";
    private static final String EXTRA_MED_ID    = "solvara_med_id";
    private static final String EXTRA_DOSE_TIME = "solvara_dose_time";
    private static final String EXTRA_TAG       = "solvara_tag";
    /**
     * This must equal LocalReminderReceiver.CHANNEL_ID so both receivers post to one channel.
     */
    private static final String CHANNEL_ID      = "solvara_reminders_channel";

    private static final String ACTION_TAKEN   = "taken";
    private static final String ACTION_SNOOZE  = "snooze";
    private static final String ACTION_PAID    = "paid";
    private static final String ACTION_SKIP    = "skip_month";

    // Special action fired by the snooze alarm to re-show the notification
    private static final String ACTION_SHOW_SNOOZED = "solvara.ir.SHOW_SNOOZED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action   = intent.getStringExtra(EXTRA_ACTION);
        String alarmAct = intent.getAction();

        // ── Snooze alarm has fired → re-post the notification ─────
        if (ACTION_SHOW_SNOOZED.equals(alarmAct)) {
            // The fallback id is the low 32 bits of the current time, which may be negative.
            int notifId   = intent.getIntExtra(EXTRA_NOTIF_ID, (int) System.currentTimeMillis());
            String title  = intent.getStringExtra(EXTRA_TITLE);
            String body   = intent.getStringExtra(EXTRA_BODY);
            int    medId  = intent.getIntExtra(EXTRA_MED_ID, 0);
            String doseTime = intent.getStringExtra(EXTRA_DOSE_TIME);
            postNotification(context, notifId,
                    title  != null ? title  : "یادمون",
                    body   != null ? body   : "",
                    medId, doseTime);
            return;
        }

        // Unknown action strings fall through the switch and do nothing.
        if (action == null) return;

        int    notifId  = intent.getIntExtra(EXTRA_NOTIF_ID, 0);
        int    medId    = intent.getIntExtra(EXTRA_MED_ID, 0);
        // This extra must be an int. If it is missing or stored under another type it reads as 0,
        // and then paid and skip only dismiss.
        int    remId    = intent.getIntExtra(EXTRA_REM_ID, 0);
        String title    = intent.getStringExtra(EXTRA_TITLE);
        String body     = intent.getStringExtra(EXTRA_BODY);
        String doseTime = intent.getStringExtra(EXTRA_DOSE_TIME);

        switch (action) {
            case ACTION_SNOOZE:
                // Dismiss current notification, re-show after 15 minutes
                // via an alarm broadcast with action SHOW_SNOOZED.
                dismissNotification(context, notifId);
                // The current notification is cancelled first. The same notifId is then re-posted
                // when the alarm fires.
                scheduleSnooze(context, notifId, title, body, medId, doseTime);
                break;

            case ACTION_TAKEN:
                // Dismiss and mark medication as taken on the server
                dismissNotification(context, notifId);
                // With no positive medId the tap only dismisses the notification.
                if (medId > 0) markTakenOnServer(context, medId, doseTime);
                break;

            case ACTION_PAID:
                // Dismiss and mark installment as paid on the server
                dismissNotification(context, notifId);
                if (remId > 0) postReminderAction(context, remId, "pay_installment");
                break;

            case ACTION_SKIP:
                // Dismiss and tell the server to skip this month
                dismissNotification(context, notifId);
                if (remId > 0) postReminderAction(context, remId, "skip_installment");
                break;
        }
    }

    // ── Re-show a notification (used by the snooze alarm) ─────────

    private void postNotification(Context context, int notifId, String title,
                                   String body, int medId, String doseTime) {
        // On API 26 and above a notification posted to a missing channel is not shown, so the
        // channel is ensured before notify().
        ensureChannel(context);
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifId, openIntent, piFlags);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent);

        // "Taken" and "snooze" action buttons
        builder.addAction(0, "خوردم 💊",
                buildActionPendingIntent(context, notifId, ACTION_TAKEN, medId, 0, title, body, doseTime));
        // remId is always 0 here, so a re-posted notification only offers the medication buttons.
        builder.addAction(0, "بعدا میخورم ⏳",
                buildActionPendingIntent(context, notifId, ACTION_SNOOZE, medId, 0, title, body, doseTime));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(notifId, builder.build());
    }

    // ── Schedule a snooze re-post 15 min later ────────────────────

    private void scheduleSnooze(Context context, int notifId, String title,
                                 String body, int medId, String doseTime) {
        // The PI fired at alarm-time carries the "show snoozed" action so
        // onReceive() re-posts the notification. medId is passed on so the
        // re-posted action buttons work, while notifId drives the request code.
        Intent snoozeIntent = new Intent(context, NotificationActionReceiver.class);
        snoozeIntent.setAction(ACTION_SHOW_SNOOZED);
        snoozeIntent.putExtra(EXTRA_ACTION,   ACTION_SHOW_SNOOZED);
        snoozeIntent.putExtra(EXTRA_NOTIF_ID, notifId);
        snoozeIntent.putExtra(EXTRA_TITLE,    title);
        snoozeIntent.putExtra(EXTRA_BODY,     body);
        snoozeIntent.putExtra(EXTRA_MED_ID,   medId);
        if (doseTime != null) {
            snoozeIntent.putExtra(EXTRA_DOSE_TIME, doseTime);
        }

        // Separate request code and action so this PI is not confused with
        // the "taken"/"snooze" buttons on the original notification.
        int reqCode = notifId + 1000;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getBroadcast(context, reqCode, snoozeIntent, flags);

        // 15 minutes is 900,000 ms.
        long snoozeAt = System.currentTimeMillis() + 15 * 60 * 1000L;
        setAlarm(context, snoozeAt, pi);
    }

    // ── Set an alarm, exact when allowed (snooze and scheduled reminders) ──

    static void setAlarm(Context context, long triggerAt, PendingIntent pi) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // Prefer exact alarm so the alarm fires right on time, fall back to inexact
        // if the user hasn't granted SCHEDULE_EXACT_ALARM (Android 12+).
        try {
            // From API 31 exact alarms need permission, so canScheduleExactAlarms() is checked
            // first. Below that, the exact call is used directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            } else {
                // setExactAndAllowWhileIdle exists only from API 23.
                am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
        } catch (Exception e) {
            // If the exact call throws, for example from missing permission, this inexact alarm is
            // used instead. It may be deferred while the device idles.
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    // ── Build a PendingIntent for an action button ────────────────

    private PendingIntent buildActionPendingIntent(Context context, int notifId, String action,
                                                    int medId, int remId,
                                                    String title, String body, String doseTime) {
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction("solvara.ir.NOTIF_ACTION." + action);
        intent.putExtra(EXTRA_ACTION,   action);
        intent.putExtra(EXTRA_MED_ID,   medId);
        intent.putExtra(EXTRA_REM_ID,   remId);
        intent.putExtra(EXTRA_NOTIF_ID, notifId);
        intent.putExtra(EXTRA_TITLE,    title);
        intent.putExtra(EXTRA_BODY,     body);
        if (doseTime != null) {
            intent.putExtra(EXTRA_DOSE_TIME, doseTime);
        }

        // For example, notifId 4100 gives 41001..41020. "taken" and "snooze" also differ in intent
        // action, so they never resolve to the same PendingIntent.
        int reqCode = notifId * 10 + Math.abs(action.hashCode()) % 20 + 1;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(context, reqCode, intent, flags);
    }

    // ── Dismiss a notification ────────────────────────────────────

    private void dismissNotification(Context context, int notifId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An id of 0 is treated as "no notification" and nothing is cancelled.
        if (nm != null && notifId != 0) nm.cancel(notifId);
    }

    // ── Server API helpers ────────────────────────────────────────

    /**
     * Mark a medication dose as taken for today directly on the server,
     * without bringing the app to foreground.
     */
    private void markTakenOnServer(Context context, int medId, String doseTime) {
        // The request runs off the main thread because onReceive runs there and network I/O is not
        // allowed on it. Failures are swallowed with no retry. goAsync keeps the receiver's
        // process alive until the request ends.
        PendingResult pending = goAsync();
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(MainActivity.baseUrl() + "/api/medications/" + medId + "/take_today");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                String token = getSessionToken(context);
                // The Authorization header is sent only when a non-empty token was found.
                if (token != null && !token.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);
                // The body is {"time": doseTime} when a dose time exists, otherwise an empty
                // object.
                String jsonBody = (doseTime != null && !doseTime.isEmpty())
                        ? new JSONObject().put("time", doseTime).toString()
                        : "{}";
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(jsonBody.getBytes("UTF-8"));
                }
                // This call sends the request and waits for the status. The status and response
                // body are not used.
                conn.getResponseCode(); // Fire & forget
            } catch (Exception ignored) {
            } finally {
                // The connection is released on both success and failure.
                if (conn != null) conn.disconnect();
                pending.finish();
            }
        }).start();
    }

    /**
     * Generic POST to a reminders action endpoint (pay_installment / skip_installment).
     */
    private void postReminderAction(Context context, int remId, String actionPath) {
        PendingResult pending = goAsync();
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(MainActivity.baseUrl() + "/api/reminders/" + remId + "/" + actionPath);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                String token = getSessionToken(context);
                if (token != null && !token.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    // "{}" is plain ASCII, so the default charset encodes it identically.
                    os.write("{}".getBytes());
                }
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
                pending.finish();
            }
        }).start();
    }

    // ── Token helper ──────────────────────────────────────────────

    private String getSessionToken(Context context) {
        try {
            android.content.SharedPreferences prefs =
                    context.getSharedPreferences("solvara_secure_prefs", Context.MODE_PRIVATE);
            String saved = prefs.getString("saved_session", "");
            // A stored session of 10 characters or fewer counts as absent.
            if (saved != null && saved.length() > 10) {
                JSONObject sessionObj = new JSONObject(saved);
                String token = sessionObj.optString("session_token", "");
                // The order is session_token first, then a positive user_id as a string, then
                // null. That includes null on a JSON parse failure.
                if (!token.isEmpty()) return token;
                long uid = sessionObj.optLong("user_id", 0);
                if (uid > 0) return String.valueOf(uid);
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ── Ensure channel exists ─────────────────────────────────────

    static void ensureChannel(Context context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm == null) return;
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "یادآوری‌های یادمون",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("اعلان سررسید رویدادها، مصرف داروها و اقساط");
            channel.enableVibration(true);
            channel.enableLights(true);
            nm.createNotificationChannel(channel);
        }
    }
}
