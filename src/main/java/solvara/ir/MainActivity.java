/*
 * Hosts the web app in a WebView and gives its page a JavaScript bridge named "Android", through
 * which the page saves its session JSON, marks medications deleted and schedules reminder alarms.
 * onCreate wires the views and enables JavaScript and DOM storage. It then registers the bridge,
 * asks for the notification permission and only then loads baseUrl(). Deleted medication ids are a
 * string set in the "solvara_deleted_meds" preferences, written by Bridge.markMedDeleted and read
 * by isMedDeleted. Each scheduled reminder becomes a broadcast PendingIntent to
 * LocalReminderReceiver whose request code is its notif_id.
 */
package solvara.ir;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Launcher screen: shows the web app in a WebView.
 */
public class MainActivity extends Activity {

    /**
     * Shared by the writer (Bridge.markMedDeleted) and the reader (isMedDeleted); renaming either
     * leaves ids already stored out of reach.
     */
    private static final String DELETED_PREFS = "solvara_deleted_meds";
    private static final String KEY_DELETED   = "deleted_med_ids";

    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    // ── Settings ──────────────────────────────────────────────────

    /** The web app's and the API's base URL; the system property points a run elsewhere. */
    static String baseUrl() {
        // Tests set solvara.base_url to a local server's address; unset, the fixed default is
        // used.
        return System.getProperty("solvara.base_url", "https://reminders-app.example");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView            = findViewById(R.id.webView);
        progressBar        = findViewById(R.id.progressBar);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        WebSettings settings = webView.getSettings();
        // Bridge methods can only be called from page scripts, so the bridge does nothing with
        // JavaScript off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A WebViewClient keeps the page's links inside the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // Ends the pull-to-refresh spinner once the reload started by the listener below
                // has finished loading.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());
        // Registered before loadUrl so window.Android exists on the first page load; the
        // application context keeps the bridge from holding this Activity.
        webView.addJavascriptInterface(new Bridge(getApplicationContext()), "Android");

        // Asked before the page loads, so reminders scheduled by the page can be posted once the
        // user grants it.
        requestNotificationPermission();
        webView.loadUrl(baseUrl());
    }

    // ── Notification permission (Android 13+) ─────────────────────

    private void requestNotificationPermission() {
        // Below API 33 posting notifications needs no runtime grant, so nothing is asked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    // ── Deleted medications ───────────────────────────────────────

    public static boolean isMedDeleted(Context context, String medId) {
        // An empty default set makes an unknown id, or no stored set at all, read as not deleted.
        // Ids are compared as text, so "7" matches only "7".
        return context.getSharedPreferences(DELETED_PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY_DELETED, new HashSet<>()).contains(medId);
    }

    // ── JavaScript bridge: the web page hands the app its data ────

    static class Bridge {

        // String extras of a reminder, each from the JSON key without the solvara_ prefix
        private static final String[] STRING_KEYS =
                {"title", "body", "category", "rem_id", "off_id", "dose_time", "tag"};

        private final Context context;

        Bridge(Context context) {
            this.context = context;
        }

        /** Stores the session JSON where NotificationActionReceiver reads its token. */
        @JavascriptInterface
        public void saveSession(String json) {
            context.getSharedPreferences("solvara_secure_prefs", Context.MODE_PRIVATE)
                    .edit().putString("saved_session", json).apply();
        }

        @JavascriptInterface
        public void markMedDeleted(String medId) {
            SharedPreferences prefs = context.getSharedPreferences(DELETED_PREFS, Context.MODE_PRIVATE);
            // The set returned by getStringSet must not be modified, so a copy is changed and
            // written back; adding an id already there leaves the set as it was.
            Set<String> ids = new HashSet<>(prefs.getStringSet(KEY_DELETED, new HashSet<>()));
            ids.add(medId);
            prefs.edit().putStringSet(KEY_DELETED, ids).apply();
        }

        /** Sets an alarm at "at" (epoch ms) that fires LocalReminderReceiver with the reminder's extras. */
        @JavascriptInterface
        public void scheduleReminder(String json) {
            try {
                JSONObject r = new JSONObject(json);
                // notif_id, or 0 when it is missing, is also the PendingIntent request code below.
                // Two reminders with the same notif_id therefore share one PendingIntent, and
                // FLAG_UPDATE_CURRENT gives it the later reminder's extras.
                int notifId = r.optInt("notif_id", 0);
                Intent intent = new Intent(context, LocalReminderReceiver.class);
                // Only keys present in the JSON become extras, so an absent key leaves no extra
                // rather than a 0 or an empty value.
                if (r.has("notif_id")) intent.putExtra("solvara_notif_id", notifId);
                // getInt throws when med_id is not a number, which ends in the catch with no alarm
                // set; "med_id":7 becomes int extra solvara_med_id = 7.
                if (r.has("med_id")) intent.putExtra("solvara_med_id", r.getInt("med_id"));
                for (String key : STRING_KEYS) {
                    // For example, "dose_time":"08:00" becomes string extra solvara_dose_time =
                    // "08:00".
                    if (r.has(key)) intent.putExtra("solvara_" + key, r.getString(key));
                }
                // FLAG_IMMUTABLE exists only from API 23, so older versions add no mutability
                // flag.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                PendingIntent pi = PendingIntent.getBroadcast(context, notifId, intent, flags);
                // A missing "at" makes getLong throw after the PendingIntent is already built, so
                // no alarm is set and the failure is only logged.
                NotificationActionReceiver.setAlarm(context, r.getLong("at"), pi);
            } catch (Exception e) {
                // The method returns nothing, so the page gets no sign of a bad JSON or a missing
                // key; the log line is the only trace.
                DebugLog.log(context, "scheduleReminder FAILED " + e);
            }
        }
    }
}
