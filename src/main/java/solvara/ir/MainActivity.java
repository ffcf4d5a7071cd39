package solvara.ir;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashSet;

/**
 * Launcher screen: shows the web app in a WebView.
 */
public class MainActivity extends Activity {

    private static final String DELETED_PREFS = "solvara_deleted_meds";
    private static final String KEY_DELETED   = "deleted_med_ids";

    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    // ── Settings ──────────────────────────────────────────────────

    /** The web app's and the API's base URL; the system property points a run elsewhere. */
    static String baseUrl() {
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
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());

        requestNotificationPermission();
        webView.loadUrl(baseUrl());
    }

    // ── Notification permission (Android 13+) ─────────────────────

    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    // ── Deleted medications ───────────────────────────────────────

    public static boolean isMedDeleted(Context context, String medId) {
        return context.getSharedPreferences(DELETED_PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY_DELETED, new HashSet<>()).contains(medId);
    }
}
