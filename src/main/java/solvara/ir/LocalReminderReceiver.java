package solvara.ir;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BroadcastReceiver that fires a local notification for a medication
 * or installment reminder.
 */
public class LocalReminderReceiver extends BroadcastReceiver {

    public static final String CHANNEL_ID = "solvara_reminders_channel";

    @Override
    public void onReceive(Context context, Intent intent) {
        int notifId    = intent.getIntExtra("solvara_notif_id", 0);
        String title   = intent.getStringExtra("solvara_title");
        String body    = intent.getStringExtra("solvara_body");
        String category = intent.getStringExtra("solvara_category");
        // ── Dedupe identifiers ───────────────────────────────────────
        String remIdStr   = intent.getStringExtra("solvara_rem_id");

        String offId      = intent.getStringExtra("solvara_off_id");
        int medId         = intent.getIntExtra("solvara_med_id", 0);

        // Time of the medication dose
        String doseTime   = intent.getStringExtra("solvara_dose_time");

        // The dedupe identifiers are read as String extras. A solvara_rem_id or solvara_med_id
        // stored under a different type reads here as null or 0 and disables that path.
        DebugLog.log(context, "LocalReminderReceiver FIRED notifId=" + notifId + " medId=" + medId + " remId=" + remIdStr + " action=" + intent.getAction() + " title=" + title);

        // ─────────────────────────────────────────────────────────────
        // Tag-based deduplication (solvara_tag):
        //   - Medications: "med-{id}-{doseTime}"
        //   - Reminders: "rem-{id}"
        // A tag already shown today is not shown again.
        // ─────────────────────────────────────────────────────────────
        String solvaraTag = intent.getStringExtra("solvara_tag");
        // Build a tag when the intent carries none
        if (solvaraTag == null || solvaraTag.isEmpty()) {
            if (medId > 0) {
                // For example, medId 7 with doseTime "08:00" gives "med-7-08:00". Without a dose
                // time every dose of that medication shares "med-7".
                solvaraTag = "med-" + medId + (doseTime != null && !doseTime.isEmpty() ? "-" + doseTime : "");
            } else if (remIdStr != null && !remIdStr.isEmpty() && !remIdStr.startsWith("off_")) {
                // Ids with the "off_" prefix get no tag. They are deduplicated only by the off_id
                // and dose-time check further down.
                solvaraTag = "rem-" + remIdStr;
            } else {
                solvaraTag = null; // installments/fallback rely on off_id gate below
            }
        }
        // Skip if user already deleted this med
        if (category != null && category.equals("medication")) {
            // This check applies only when category is exactly "medication". It runs before the
            // shown-today check, so a deleted medication is never shown or marked.
            if (medId > 0 && MainActivity.isMedDeleted(context, String.valueOf(medId))) {
                DebugLog.log(context, "LocalReminderReceiver SKIP deleted med medId=" + medId);
                return;
            }
        }
        // Skip if we've already shown this exact tag today
        if (NotificationPollingService.isTagShownToday(context, solvaraTag)) {
            DebugLog.log(context, "LocalReminderReceiver SKIP already shown today tag=" + solvaraTag);
            return;
        }

        // Central dedupe — if this off_id was already delivered locally, SKIP silently.
        if (offId != null && doseTime != null && !doseTime.isEmpty()
                && NotificationPollingService.isLocalDelivered(context, offId, doseTime, System.currentTimeMillis())) {
            DebugLog.log(context, "LocalReminderReceiver SKIP already delivered locally offId=" + offId);
            return;
        }

        if (title == null) title = "یادمون";
        // The mask keeps 16 bits, so generated ids fall in 4000..69535. For example, a low half of
        // 100 gives 4100. The same title always maps to the same id, so a later notification with
        // that title replaces the earlier one.
        if (notifId == 0) notifId = (title.hashCode() & 0xFFFF) + 4000;

        // Tap action - open app
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Request code 0 and an extra-free intent mean every notification from here shares one tap
        // PendingIntent. FLAG_IMMUTABLE is only applied on API 23 and above.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, piFlags);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body != null ? body : "")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent);

        // Installment detection; the action buttons are attached below
        boolean isInstallment = false;
        // A reminder counts as an installment when remIdStr parses to a non-zero int or starts
        // with "off_". A null or non-numeric value throws and leaves it false.
        int remId = 0;
        try {
            remId = Integer.parseInt(remIdStr);
            if (remId != 0) isInstallment = true;
        } catch (Exception ignored) {}

        if (remIdStr != null && remIdStr.startsWith("off_")) {
            isInstallment = true;
        }

        // Action buttons, handled by NotificationActionReceiver. An off_ id gives remId 0, so
        // paid and skip only dismiss.
        if (medId > 0) {
            builder.addAction(0, "خوردم 💊",
                    makeAction(context, notifId, "taken", 0, medId, title, body, doseTime));
            builder.addAction(0, "بعدا میخورم ⏳",
                    makeAction(context, notifId, "snooze", 0, medId, title, body, doseTime));
        } else if (isInstallment) {
            builder.addAction(0, "پرداخت شد ✅",
                    makeAction(context, notifId, "paid", remId, 0, title, body, doseTime));
            builder.addAction(0, "این ماه نه ⏭",
                    makeAction(context, notifId, "skip_month", remId, 0, title, body, doseTime));
        }

        // Show it
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the NotificationManager is unavailable, nothing is shown and nothing is marked, so a
        // later delivery can still show this reminder.
        if (nm != null) {
            NotificationActionReceiver.ensureChannel(context);
            nm.notify(notifId, builder.build());
            // Record shown-tag so the polling service doesn't re-show it later
            NotificationPollingService.markTagShownToday(context, solvaraTag);
            // Central local marker — polling service will respect this
            if (offId != null && doseTime != null && !doseTime.isEmpty()) {
                NotificationPollingService.markLocalDelivered(
                        context, offId, doseTime, System.currentTimeMillis());
                // Also record the local wait window for the polling service
                NotificationPollingService.recordLocalWait(
                        context, offId, doseTime, System.currentTimeMillis());
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────

    private boolean containsAction(JSONArray acts, String actionName) {
        // Elements that are not JSON objects are skipped rather than failing the search.
        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.optJSONObject(i);
            if (a != null && actionName.equals(a.optString("action"))) return true;
        }
        return false;
    }

    private PendingIntent makeAction(Context ctx, int notifId, String action, int remId,
                                      int medId, String title, String body,
                                      String doseTime) {

        Intent intent = new Intent(ctx, NotificationActionReceiver.class);
        // The action name is part of the intent action. This makes each button's intent differ
        // under PendingIntent matching, which ignores extras.
        intent.setAction("solvara.ir.NOTIF_ACTION." + action);
        intent.putExtra("solvara_action",   action);
        intent.putExtra("solvara_rem_id",   remId);
        intent.putExtra("solvara_med_id",   medId);
        intent.putExtra("solvara_notif_id", notifId);
        intent.putExtra("solvara_title",    title);
        intent.putExtra("solvara_body",     body);
        if (doseTime != null) {
            intent.putExtra("solvara_dose_time", doseTime);
        }

        // Request code derived from notifId and action, offset by 5000
        int reqCode = notifId * 10 + 5000 + Math.abs(action.hashCode()) % 20 + 1;

        int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        return PendingIntent.getBroadcast(ctx, reqCode, intent, flags);
    }
}
