/*
 * Shows one station's page in a WebView by posting the station code and an auth key to the API's
 * station endpoint, and logs the visit. The Id and FullViewMap extras come from the launching
 * screen. FullViewMap chooses which screen the back button opens.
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

public class StationsPanoramaActivity extends AppCompatActivity {
    SirentApplication apiClient = new SirentApplication();
    String fullViewMap;
    private void setupViews(){
        Intent intent = getIntent();
        String code = intent.getStringExtra("Id");
        fullViewMap = intent.getStringExtra("FullViewMap");

        apiClient.logEvent("Station Panorama","Station Code -> "+code);

        Button btnGoback = findViewById(R.id.btnClose);
        btnGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;

                // equalsIgnoreCase accepts "Yes" in any case, which StationsMapActivity passes;
                // any other value returns to StationsActivity.
                if(fullViewMap.equalsIgnoreCase("Yes")) {
                    intent = new Intent(view.getContext(), StationsMapActivity.class);
                }else{
                    intent = new Intent(view.getContext(), StationsActivity.class);
                }
                view.getContext().startActivity(intent);
            }
        });

        final ProgressBar progressBar = findViewById(R.id.loading);
        WebView web1 = findViewById(R.id.Web1);
        web1.getSettings().setJavaScriptEnabled(true);

        // The body is built as form fields, StationCode then AuthKey, and getBytes encodes it in
        // the platform default charset.
        String params = "StationCode=" + code+"&AuthKey="+apiClient.buildAuthKey();
        // The API base URL with "station" appended; the WebView shows whatever page the response
        // returns.
        web1.postUrl(apiClient.getApiBaseUrl()+"station", params.getBytes());

        web1.setWebViewClient(new WebViewClient() {
            // The spinner hides once the page finishes loading and stays hidden for any later
            // pages.
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    /**
     * The OK button dismisses the dialog, opens the home screen and finishes this activity.
     */
    public void showErrorDialog(final String message){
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
        setContentView(R.layout.activity_stations_panorama);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        DebugFlag debugFlag = new DebugFlag();
        // Runs on every resume, so the check repeats each time the user returns to this screen.
        if(debugFlag.isEnabled(getApplicationContext())){
            showErrorDialog("This application is not supported on rooted devices.");
        }

    }

}
