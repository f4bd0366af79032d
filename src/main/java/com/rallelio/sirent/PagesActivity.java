/*
 * Loads one site page into an embedded WebView, using the intent extras read in setupViews, and
 * logs the page id through SirentApplication. The close button resolves BackBtn to a class by name
 * when tapped and starts it. A progress bar covers the page until the first load finishes. As on
 * other screens, onResume blocks the screen with a dialog when DebugFlag reports true.
 */
package com.rallelio.sirent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a page of the site in a WebView. The launching intent names it: PageId (the page's path
 * under the site base address), Title (shown above it) and BackBtn (the simple class name of the
 * screen that close opens, LoginActivity when missing or unknown).
 */
public class PagesActivity extends AppCompatActivity {
    SirentApplication apiClient = new SirentApplication();
    /**
     * Kept as a field so the click listener can read it when close is tapped.
     */
    String backBtn;

    private void setupViews() {
        Intent intent = getIntent();
        String pageId = intent.getStringExtra("PageId");
        backBtn = intent.getStringExtra("BackBtn");

        apiClient.logEvent("Pages", "PageId -> " + pageId);

        TextView lblTitle = findViewById(R.id.lblTitle);
        lblTitle.setText(intent.getStringExtra("Title"));

        Button btnGoback = findViewById(R.id.btnClose);
        btnGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Class<?> backClass = LoginActivity.class;
                try {
                    if (backBtn != null) {
                        // The name is appended to getPackageName() and a dot, so BackBtn must be a
                        // simple name such as DashboardActivity. A full class name would not be
                        // found and would fall back.
                        backClass = Class.forName(getPackageName() + "." + backBtn);
                    }
                } catch (ClassNotFoundException e) {
                    // A failed lookup is only logged; backClass stays LoginActivity.
                    apiClient.logEvent("Pages", "Unknown BackBtn -> " + backBtn);
                }
                Intent intent = new Intent(view.getContext(), backClass);
                view.getContext().startActivity(intent);
            }
        });

        final ProgressBar progressBar = findViewById(R.id.loading);
        WebView web1 = findViewById(R.id.Web1);
        web1.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links tapped in the page load inside this WebView instead of a
        // browser.
        web1.setWebViewClient(new WebViewClient() {
            // Hides the spinner once any page finishes, including redirects and error pages.
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // pageId is appended to the base URL as is, with no separator added.
        web1.loadUrl(apiClient.getSiteBaseUrl() + pageId);
    }

    public void showErrorDialog(final String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                        finish();
                    }
                });
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pages);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        DebugFlag debugFlag = new DebugFlag();
        if (debugFlag.isEnabled(getApplicationContext())) {
            showErrorDialog("This application is not supported on rooted devices.");
        }
    }

}
