/*
 * Broadcasts reminder intents straight to LocalReminderReceiver and checks what is posted. The
 * tests cover the title, the text, a tap that opens MainActivity, the channel, and the buttons for
 * medications and installments. They also check that a tag or an off_id with its dose time stops a
 * second showing on the same day. Intents carry the same solvara_ extras the bridge writes.
 */
package solvara.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalReminderReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * The body is the same in every test; a null tag is still added as an extra that holds null.
     */
    private Intent reminder(int notifId, String title, String tag) {
        return new Intent(app, LocalReminderReceiver.class)
                .putExtra("solvara_notif_id", notifId)
                .putExtra("solvara_title", title)
                .putExtra("solvara_body", "متن")
                .putExtra("solvara_tag", tag);
    }

    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues the delivery, so without idling the main looper no
        // notification would exist yet when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shown() {
        return shadowOf(nm).getAllNotifications().size();
    }

    @Test
    public void dueReminderShowsNotificationThatOpensTheApp() {
        deliver(reminder(41, "قرص صبح", "rem-41"));
        Notification n = shadowOf(nm).getNotification(41);
        assertEquals("قرص صبح", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("متن", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertNotNull(nm.getNotificationChannel(LocalReminderReceiver.CHANNEL_ID));

        // A reminder without a title is expected to get a fixed default title.
        deliver(reminder(42, null, "rem-42"));
        assertEquals("یادمون", shadowOf(nm).getNotification(42).extras.getString(Notification.EXTRA_TITLE));
    }

    // ── Action buttons ────────────────────────────────────────────

    private Intent button(int notifId, int index, String action) {
        // Buttons are checked by position, so their order is part of what is tested: index 0
        // first, then index 1.
        Notification.Action a = shadowOf(nm).getNotification(notifId).actions[index];
        Intent intent = shadowOf(a.actionIntent).getSavedIntent();
        assertEquals(NotificationActionReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getStringExtra("solvara_action"));
        return intent;
    }

    @Test
    public void medicationGetsTakenAndSnoozeInstallmentGetsPaidAndSkip() {
        // A med_id makes the buttons "taken" then "snooze", and "taken" must carry med_id 7 and
        // dose time "08:00".
        deliver(reminder(7, "دارو", null).putExtra("solvara_med_id", 7)
                .putExtra("solvara_dose_time", "08:00"));
        Intent taken = button(7, 0, "taken");
        assertEquals(7, taken.getIntExtra("solvara_med_id", 0));
        assertEquals("08:00", taken.getStringExtra("solvara_dose_time"));
        button(7, 1, "snooze");

        // rem_id arrives as the string "12", but both buttons are expected to carry it as int 12.
        deliver(reminder(12, "قسط", null).putExtra("solvara_rem_id", "12"));
        assertEquals(12, button(12, 0, "paid").getIntExtra("solvara_rem_id", 0));
        assertEquals(12, button(12, 1, "skip_month").getIntExtra("solvara_rem_id", 0));
    }

    // ── Delivery rules ────────────────────────────────────────────

    @Test
    public void sameTagTwiceTheSameDayIsSkipped() {
        deliver(reminder(1, "الف", "rem-9"));
        // A second reminder with the same tag on the same day is expected to post nothing, so only
        // the first notification is counted.
        deliver(reminder(2, "الف", "rem-9"));
        assertEquals(1, shown());
    }

    @Test
    public void tagShownOnAnEarlierDayShowsAgain() {
        // Writes the "tag_" record that NotificationPollingService reads, dated 24 hours back, so
        // it falls on the previous calendar day and does not block the reminder.
        app.getSharedPreferences("solvara_delivery", Context.MODE_PRIVATE).edit()
                .putLong("tag_rem-9", System.currentTimeMillis() - 24 * 3600 * 1000L).apply();
        deliver(reminder(1, "الف", "rem-9"));
        assertEquals(1, shown());
    }

    @Test
    public void offIdWithoutTagShowsOnceThenIsSkippedAsDeliveredLocally() {
        Intent installment = reminder(5, "قسط", null)
                .putExtra("solvara_rem_id", "off_5")
                .putExtra("solvara_off_id", "off_5")
                .putExtra("solvara_dose_time", "10:00");
        deliver(installment);
        // Clearing the first notification lets the count show whether the second delivery posted.
        // With no tag set, only the off_id and dose time can be what skips it.
        nm.cancelAll();
        deliver(installment);
        assertEquals(0, shown());
    }
}
