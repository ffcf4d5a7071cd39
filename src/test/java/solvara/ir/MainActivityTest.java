/*
 * Checks that MainActivity loads baseUrl() with its progress bar and refresh layout present. It
 * also tests the bridge from end to end. A reminder scheduled through the bridge sets an alarm at
 * its "at" time, and firing that alarm posts the notification. A medication marked deleted first
 * posts nothing.
 */
package solvara.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Field initialisers run for each test, and setupActivity runs onCreate, so every test gets a
     * fresh activity whose bridge is already registered.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private final WebView webView = activity.findViewById(R.id.webView);
    private final NotificationManager nm = activity.getSystemService(NotificationManager.class);

    private MainActivity.Bridge bridge() {
        return (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    private String medReminder(long at) {
        // med_id is the number 7 here, while the deletion test marks the text "7". That test
        // relies on the receiver turning the int extra into the same text.
        return "{\"at\":" + at + ",\"notif_id\":77,\"title\":\"قرص\",\"body\":\"یک عدد\","
                + "\"category\":\"medication\",\"med_id\":7,\"dose_time\":\"08:00\"}";
    }

    // Fires the next alarm when due, as the alarm service would
    private void fireNextAlarm(long expectedAt) {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger time must equal "at" exactly, so the bridge's alarm is checked as set
        // unchanged.
        assertEquals(expectedAt, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAndLoadsTheWebApp() {
        assertNotNull(activity.findViewById(R.id.progressBar));
        assertNotNull(activity.findViewById(R.id.swipeRefreshLayout));
        assertEquals(MainActivity.baseUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    // ── Bridge ────────────────────────────────────────────────────

    @Test
    public void reminderScheduledThroughTheBridgeShowsWhenDue() {
        // One minute ahead keeps the trigger time in the future.
        long at = System.currentTimeMillis() + 60_000;
        bridge().scheduleReminder(medReminder(at));
        fireNextAlarm(at);
        Notification n = shadowOf(nm).getNotification(77);
        assertEquals("قرص", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("یک عدد", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void medicationDeletedThroughTheBridgeIsSkipped() {
        long at = System.currentTimeMillis() + 60_000;
        bridge().markMedDeleted("7");
        bridge().scheduleReminder(medReminder(at));
        fireNextAlarm(at);
        // No notification at all, so the deleted medication's reminder is dropped when its alarm
        // fires.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
