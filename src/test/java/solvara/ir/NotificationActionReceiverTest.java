package solvara.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private ApiStandIn server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; port() reads the one actually bound.
        server = new ApiStandIn(0);
        System.setProperty("solvara.base_url", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        // System properties are JVM-wide, so leaving this set would send later tests' requests to
        // a stopped server.
        System.clearProperty("solvara.base_url");
    }

    // Shows a reminder through LocalReminderReceiver and returns its buttons
    private Notification.Action[] remind(int notifId, String extra, Object value) {
        Intent intent = new Intent(app, LocalReminderReceiver.class)
                .putExtra("solvara_notif_id", notifId)
                .putExtra("solvara_title", "یادآوری")
                .putExtra("solvara_dose_time", "08:00");
        // Integer values become int extras and anything else is cast to String: med_id 7 goes as
        // an int, rem_id "12" as a string.
        if (value instanceof Integer) intent.putExtra(extra, (int) value);
        else intent.putExtra(extra, (String) value);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Fails with a NullPointerException if the receiver posted no notification with that id.
        return shadowOf(nm).getNotification(notifId).actions;
    }

    private void tap(PendingIntent pi) throws Exception {
        pi.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Each request runs on its own thread: waits, with a bound, for the stand-in to record it
    private Map<String, String> awaitRecords(String caller, int count) throws Exception {
        // Polls up to 100 times 50 ms, which is 5 s, and stops early once the count is reached.
        // The assert then requires exactly that count, so an extra request also fails.
        for (int i = 0; i < 100 && server.records(caller).size() < count; i++) Thread.sleep(50);
        assertEquals(count, server.records(caller).size());
        return server.records(caller);
    }

    @Test
    public void takenSendsTheDoseWithTheSavedSessionToken() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        ((MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("Android"))
                .saveSession("{\"session_token\":\"abc123def456\",\"user_id\":7}");

        tap(remind(7, "solvara_med_id", 7)[0].actionIntent);
        assertNull(shadowOf(nm).getNotification(7));
        String record = awaitRecords("abc123def456", 1).values().iterator().next();
        assertTrue(record, record.contains("\"medication_id\":7") && record.contains("\"time\":\"08:00\""));
    }

    @Test
    public void paidAndSkipSendTheirActionsAndAnOffIdOnlyDismisses() throws Exception {
        // Tapping the first button for the rem_id "off_5" is expected only to dismiss the
        // notification.
        tap(remind(5, "solvara_rem_id", "off_5")[0].actionIntent);
        assertNull(shadowOf(nm).getNotification(5));

        Notification.Action[] buttons = remind(12, "solvara_rem_id", "12");
        tap(buttons[0].actionIntent);
        tap(buttons[1].actionIntent);
        assertNull(shadowOf(nm).getNotification(12));
        // No session is saved in this test, so requests come with no bearer token and are filed
        // under the empty caller.
        Map<String, String> records = awaitRecords("", 2);
        assertTrue(records.toString(), records.containsKey("pay_installment 12"));
        // The skip key ends with the current month, so only its prefix is matched.
        assertTrue(records.toString(), records.keySet().stream().anyMatch(k -> k.startsWith("skip_installment 12 ")));
    }

    @Test
    public void snoozeRepostsTheNotificationFifteenMinutesLater() throws Exception {
        long before = System.currentTimeMillis();
        // Button index 1 is snooze.
        tap(remind(7, "solvara_med_id", 7)[1].actionIntent);
        assertNull(shadowOf(nm).getNotification(7));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Measured from before the tap: the trigger must fall 15 minutes later, with 10 s of slack
        // for the test's own run time; before + 900000 + 40 ms passes.
        long delay = alarm.getTriggerAtMs() - before;
        assertTrue("delay " + delay, delay >= 15 * 60_000L && delay < 15 * 60_000L + 10_000);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        // The reposted notification keeps id 7 and the same two buttons.
        Notification.Action[] again = shadowOf(nm).getNotification(7).actions;
        assertEquals("taken", shadowOf(again[0].actionIntent).getSavedIntent().getStringExtra("solvara_action"));
        assertEquals("snooze", shadowOf(again[1].actionIntent).getSavedIntent().getStringExtra("solvara_action"));
    }

    @Test
    public void snoozeBeforeAndroid6SetsAnExactAlarm() throws Exception {
        // The notification and its PendingIntent are built under the real SDK, so only the tap's
        // alarm call sees the older version.
        PendingIntent snooze = remind(7, "solvara_med_id", 7)[1].actionIntent;
        int sdk = Build.VERSION.SDK_INT;
        // Fakes API 22 for the tap alone; the finally block restores the value so later tests see
        // the real version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            tap(snooze);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // setExactAndAllowWhileIdle is missing before API 23; setExact is the exact call there
        assertFalse(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().isAllowWhileIdle());
    }
}
