/*
 * Drives the app headless under Robolectric and prints what happens instead of asserting anything.
 * It launches MainActivity, passes the bridge a session and reminders taken from system
 * properties, and fires every scheduled alarm. With -Dtap it then sends the matching button's
 * PendingIntent and waits for the threads the tap started. A second alarm pass catches alarms the
 * tap set.
 */
package solvara.ir;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import java.util.Date;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts the app with Robolectric as its host (see README): -Dsession=JSON -Dreminders=[JSON,...]
 * and -Dtap=NOTIF_ID:ACTION. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Test
    public void run() throws Exception {
        // ── Launcher start ────────────────────────────────────────
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs onCreate, so the bridge is registered and baseUrl() loaded before the
        // bridge is fetched below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("MainActivity loads " + shadowOf(webView).getLastLoadedUrl());

        // ── What the page hands the app ───────────────────────────
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("Android");
        String session = System.getProperty("session");
        if (session != null) bridge.saveSession(session);
        JSONArray reminders = new JSONArray(System.getProperty("reminders", "[]"));
        // Each element is turned back into JSON text because scheduleReminder parses a string.
        for (int i = 0; i < reminders.length(); i++) bridge.scheduleReminder(reminders.get(i).toString());
        fireDueAlarms();

        // ── A tap on a button ─────────────────────────────────────
        String tap = System.getProperty("tap");
        if (tap == null) return;
        // The tap value is "NOTIF_ID:ACTION": "7:taken" gives notifId 7 and action "taken". A
        // value without a colon throws here.
        int notifId = Integer.parseInt(tap.split(":")[0]);
        String action = tap.split(":")[1];
        // Threads alive before the tap are remembered, so any thread that appears afterwards can
        // be taken for the tap's request and waited on.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (sbn.getId() != notifId) continue;
            for (Notification.Action a : sbn.getNotification().actions) {
                // Buttons are matched by the solvara_action extra of their saved intent, not by
                // their title.
                if (action.equals(shadowOf(a.actionIntent).getSavedIntent().getStringExtra("solvara_action"))) {
                    System.out.println("tap " + action + " on notification " + notifId);
                    a.actionIntent.send();
                    // The sent broadcast is only delivered when the main looper runs.
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        System.out.println(shadowOf(nm).getNotification(notifId) == null
                ? "notification " + notifId + " cancelled" : "notification " + notifId + " still shown");
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) {
                // Each new thread gets up to 10 s to finish before the notifications are printed
                // again.
                t.join(10_000);
                System.out.println("server request ended");
            }
        }
        // Fires alarms the tap set, such as a snoozed reminder, and prints the notifications shown
        // afterwards.
        fireDueAlarms();
    }

    // Lets time pass: each alarm fires in turn when due, then the notifications are printed
    private void fireDueAlarms() {
        ShadowAlarmManager.ScheduledAlarm alarm;
        // The loop stops only when no alarm is left scheduled, so an alarm that is set while
        // another fires is fired in this same pass.
        while ((alarm = alarms.peekNextScheduledAlarm()) != null) {
            System.out.println("alarm due at " + new Date(alarm.getTriggerAtMs()));
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            StringBuilder line = new StringBuilder("notification " + sbn.getId() + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | buttons:");
            // A notification without buttons has null actions.
            if (n.actions != null) {
                for (Notification.Action a : n.actions) {
                    line.append(" [").append(a.title).append(" → ")
                            .append(shadowOf(a.actionIntent).getSavedIntent().getStringExtra("solvara_action")).append("]");
                }
            }
            System.out.println(line);
        }
    }
}
