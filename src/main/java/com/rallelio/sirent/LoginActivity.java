/*
 * Drives a sign-in screen that posts the typed ID and password, then pulls account data into the
 * local SQLite cache before opening the dashboard. A click runs a RequestTask named
 * "_btnLoginClick". Its reply is checked on the UI thread and, on success, a login-status request
 * follows, whose handler starts the statement, usage and device-registration requests. Every
 * handler ends in onTaskComplete, which sets one of the activity's shared completion flags and
 * opens DashboardActivity once all of them are true. Network work runs on AsyncTask background
 * threads, while parsing, database writes and view updates are posted back to the UI thread.
 */
package com.rallelio.sirent;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the navigation drawer's item listener; selections are handed to the session
 * helper.
 */
public class LoginActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Elapsed-realtime stamp, in milliseconds since boot, refreshed on each login click and after
     * every request finishes, whether it succeeded or not.
     */
    private long lastActionTime;
    /**
     * Helper used throughout for event logging, stored login state, API URLs and auth keys; each
     * activity instance creates its own with new.
     */
    SirentApplication session = new SirentApplication();
    Button loginButton;
    EditText userIdInput;
    EditText passwordInput;
    /**
     * Filled from the login-status reply. A non-null userName is what lets device registration
     * make its network call, and both are reset to null in initViews.
     */
    String userId;
    String userName;
    ProgressBar loadingBar;
    /**
     * Rows read from the StatusAlert table, each a column-name to string map; it never holds more
     * than one row because the query has LIMIT 1.
     */
    ArrayList<HashMap<String, String>> statusAlerts;
    /**
     * Completion flags, one per step of the post-login sequence. onTaskComplete only ever sets
     * them to true, and the login click resets all of them to false.
     */
    boolean loggedIn = false;
    boolean accountInfoDone = false;
    boolean statementDone = false;
    boolean usageDone = false;
    boolean deviceRegistered = false;

    /**
     * Reads at most one cached status alert and fills the alert panel, turning the stored Severity
     * number into a label.
     */
    private void loadStatusAlert() {
        statusAlerts = new ArrayList<>();
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selectQuery = "SELECT  Id,TimeFrame,Severity,StartTime,EndTime,Subject,Description " +
                "FROM `StatusAlert` LIMIT 1";
        Cursor cursor = db.rawQuery(selectQuery, null);
        // moveToFirst returns false on an empty table, so statusAlerts stays empty and the panel
        // is hidden below.
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> obj = new HashMap<String, String>();
                obj.put("Id", cursor.getString(0));
                obj.put("TimeFrame", cursor.getString(1));
                obj.put("Severity", cursor.getString(2));
                obj.put("StartTime", cursor.getString(3));
                obj.put("EndTime", cursor.getString(4));
                obj.put("Subject", cursor.getString(5));
                obj.put("Description", cursor.getString(6));
                statusAlerts.add(obj);

            } while (cursor.moveToNext());
        }
        // Cursor and database are closed before any view work, so the rest of the method uses only
        // the strings already placed in statusAlerts.
        cursor.close();
        db.close();

        RelativeLayout llStatusAlert = findViewById(R.id.llStatusAlert);
        if (statusAlerts.size() > 0) {
            TextView lblSeverity = findViewById(R.id.lblSeverity);
            TextView lblSubject = findViewById(R.id.lblSubject);
            TextView lblDesc = findViewById(R.id.lblDescription);
            // Severity 1 gives "Alert" and 2 gives "Warning". 0 and any other number fall through
            // to "Notice", so a stored 5 shows as Notice.
            switch (Integer.valueOf(statusAlerts.get(0).get("Severity"))) {
                case 0:
                default:
                    lblSeverity.setText("Notice");
                    break;
                case 1:
                    lblSeverity.setText("Alert");
                    break;
                case 2:
                    lblSeverity.setText("Warning");
                    break;
            }
            lblSubject.setText(statusAlerts.get(0).get("Subject"));
            lblDesc.setText(statusAlerts.get(0).get("Description"));
        } else {
            // With no row the panel is set to GONE. When a row exists, its visibility is left as
            // the layout defines it.
            llStatusAlert.setVisibility(statusAlerts.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void initViews() {
        loginButton = this.findViewById(R.id.btnLogin);
        userIdInput = this.findViewById(R.id.txtUserID);
        passwordInput = this.findViewById(R.id.txtPassword);
        loadingBar = this.findViewById(R.id.loading);

        Button btnGetStarted = this.findViewById(R.id.btnGetStarted);

        loadingBar.setVisibility(View.GONE);

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabling the button blocks a second login run while one is in flight;
                // showLoginResult enables it again on every outcome.
                loginButton.setEnabled(false);
                // each login fetches the account data again
                loggedIn = accountInfoDone = statementDone = usageDone = deviceRegistered = false;
                lastActionTime = android.os.SystemClock.elapsedRealtime();
                loadingBar.setVisibility(View.VISIBLE);
                // This task name selects the authenticate path in doInBackground rather than the
                // generic request helper.
                new RequestTask().execute("_btnLoginClick");
            }
        });
        btnGetStarted.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Extras tell PagesActivity which page to show, its title, and which screen Back
                // returns to.
                Intent intent = new Intent(LoginActivity.this,PagesActivity.class);
                intent.putExtra("PageId", "Subscribe");
                intent.putExtra("Title", "Subscribing to SiReNT");
                intent.putExtra("BackBtn", "LoginActivity");
                startActivity(intent);
            }
        });

        TextView reportVulnerability = this.findViewById(R.id.txtReportVulnerability);
        reportVulnerability.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent rptBugActivity = new Intent(LoginActivity.this, ReportVulnerability.class);
                startActivity(rptBugActivity);
            }
        });

        TextView privacyTerms = this.findViewById(R.id.txtPrivacyTerms);
        SpannableString privacyAndTerms;
        // From API 24 the flags overload of Html.fromHtml is used; older versions fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            privacyAndTerms = new SpannableString(Html.fromHtml("by logging in, you agree to SiReNT's <font color=\"#3DAD5B\">Privacy Policy</font> and <font color=\"#3DAD5B\">Terms of Use</font>.", Html.FROM_HTML_MODE_COMPACT));
        } else {
            privacyAndTerms = new SpannableString(Html.fromHtml("by logging in, you agree to SiReNT's <font color=\"#3DAD5B\">Privacy Policy</font> and <font color=\"#3DAD5B\">Terms of Use</font>."));
        }
        // A tap on "Privacy Policy" logs an event and opens the privacy page. updateDrawState
        // keeps the span in the green font colour of the HTML rather than the default link style.
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                session.logEvent("Privacy", "Clicked!");
                Intent intent = new Intent(LoginActivity.this,PagesActivity.class);
                intent.putExtra("PageId", "Privacy");
                intent.putExtra("Title", "Privacy Statement");
                intent.putExtra("BackBtn", "LoginActivity");
                startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                // A transparent background removes the highlight otherwise drawn behind a pressed
                // span.
                ds.bgColor = getResources().getColor(android.R.color.transparent);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                session.logEvent("Terms", "Clicked!");
                Intent intent = new Intent(LoginActivity.this,PagesActivity.class);
                intent.putExtra("PageId", "Terms");
                intent.putExtra("Title", "Terms of Use");
                intent.putExtra("BackBtn", "LoginActivity");
                startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.bgColor = getResources().getColor(android.R.color.transparent);
                ds.setUnderlineText(false); // set to false to remove underline
            }

        };

        // Offsets count the plain text left after HTML parsing. The lead-in before "Privacy
        // Policy" is 37 characters, so that 14-character phrase spans 37 to 51. " and " adds 5,
        // which puts the 12-character "Terms of Use" at 56 to 68. Any edit to the sentence means
        // recounting these offsets.
        privacyAndTerms.setSpan(privacySpan, 37, 51, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyAndTerms.setSpan(termsSpan, 56, 68, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyTerms.setText(privacyAndTerms);
        // LinkMovementMethod is what lets the ClickableSpans receive taps.
        privacyTerms.setMovementMethod(LinkMovementMethod.getInstance());

        TextView txtCopyRight = findViewById(R.id.txtCopyRight);
        txtCopyRight.setText(session.getCopyrightText(this));

        // Cleared on each setup. Until parseLoginStatus fills them, a "_RegisterDevice" task sees
        // a null userName and skips its network call.
        userId = null;
        userName = null;
        loadStatusAlert();
    }

    /**
     * Shows a modal error whose OK button sends the user to the home screen and finishes this
     * activity, so dismissing it always leaves this screen.
     */
    public void showErrorDialog(String strMessage) {
        AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(strMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The home-screen intent carries a new-task flag and moves the user out of
                        // the app before finish closes this activity.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });

        alertDialog.show();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Menu handling is delegated to the session helper with this activity as context;
        // returning true marks the item as selected.
        session.onNavigationItemSelected(item, this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Each instance runs one named request. doInBackground picks the endpoint by name, the request
     * helpers store the reply in result and taskName, and the matching handler runs on the UI
     * thread. Because those two fields belong to the instance, a new RequestTask is created for
     * every step.
     */
    private class RequestTask extends AsyncTask<String, Void, Void> {
        String result;
        String taskName;

        /**
         * Records that a step finished and moves the sequence forward. The first pass after a
         * stored login calls itself with "_GetAccountInfo" to set that flag, then queues the three
         * follow-up requests. Later passes open the dashboard once the statement, usage and device
         * flags are all true. Handlers call this even when their request failed, so a failed step
         * still counts as finished.
         */
        private void onTaskComplete(String task) {
            loadingBar.setVisibility(View.VISIBLE);
            // Each flag becomes true when its name matches and otherwise keeps its value. For
            // example, "_GetUsage" sets usageDone and leaves the others unchanged.
            loggedIn = (task.equals("_IsUserLoggedIn")) || loggedIn;
            accountInfoDone = (task.equals("_GetAccountInfo")) || accountInfoDone;
            statementDone = (task.equals("_GetStatement")) || statementDone;
            usageDone = (task.equals("_GetUsage")) || usageDone;
            deviceRegistered = (task.equals("_RegisterDevice")) || deviceRegistered;
            session.logEvent("CompleteTask", "completed task - " + task);
            // Both the local flag and the session's stored state are required, so a login-status
            // reply whose Success is not 1 stops the sequence here.
            if (loggedIn && session.isLoggedIn(LoginActivity.this)) {
                if (!accountInfoDone) {
                    // Mark the account step as done, then fetch the remaining data
                    onTaskComplete("_GetAccountInfo");
                    // AsyncTask.execute queues these on its shared serial executor, so the three
                    // requests run one after another in this order.
                    new RequestTask().execute("_GetStatement");
                    new RequestTask().execute("_GetUsage");
                    new RequestTask().execute("_RegisterDevice");
                } else if (statementDone && usageDone&&deviceRegistered) {
                    session.logEvent("CompleteTask", "All task done!");
                    Intent dashboardActivity = new Intent(LoginActivity.this, DashboardActivity.class);
                    startActivity(dashboardActivity);
                }
            }
        }

        /**
         * Replaces the cached Statement table with the invoices from a reply whose Success is 1.
         * Old rows are deleted before the array is read, so an empty Statements array leaves the
         * table empty. A missing field throws, is logged, and keeps the rows inserted up to that
         * point. Any other Success value or a null reply leaves the cache untouched.
         */
        private void parseStatement(String result, String strTaskName) {
            try {
                if (result != null) {
                    try {
                        JSONObject responseObj = new JSONObject(result);
                        // Success arrives as a string field and is parsed to an int; a non-numeric
                        // value throws into the catch below.
                        int success = Integer.parseInt(responseObj.getString("Success"));
                        if (success == 1) {
                            // Delete cached invoices
                            DatabaseHelper dbHelper = new DatabaseHelper(LoginActivity.this);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            String table = "Statement";
                            db.execSQL("DELETE FROM `" + table + "`");
                            JSONArray statements = responseObj.getJSONArray("Statements");
                            if (statements.length() > 0) {
                                for (int i = 0; i < statements.length(); i++) {
                                    JSONObject objStatement = statements.getJSONObject(i);
                                    String InvoiceNo = objStatement.getString("InvoiceNo");
                                    String ChargeMonth = objStatement.getString("ChargeMonth");
                                    String AmtPayable = objStatement.getString("AmtPayable");
                                    String DueDate = objStatement.getString("DueDate");
                                    String Status = objStatement.getString("Status");
                                    String Subscriptions = objStatement.getString("Subscriptions");
                                    String InvoiceType = objStatement.getString("InvoiceType");
                                    String DatePaid = objStatement.getString("DatePaid");

                                    ContentValues values = new ContentValues();
                                    values.put("InvoiceNo", InvoiceNo);
                                    values.put("ChargeMonth", ChargeMonth);
                                    values.put("AmtPayable", AmtPayable);
                                    values.put("DueDate", DueDate);
                                    values.put("Status", Status);
                                    values.put("Subscriptions", Subscriptions);
                                    values.put("InvoiceType", InvoiceType);
                                    values.put("DatePaid", DatePaid);
                                    db.insert(table, null, values);

                                    session.logEvent("GetStatement", "InvoiceNo -> " + InvoiceNo);
                                }
                            }
                            db.close();
                        }
                        session.logEvent("GetStatement", "Success  -> " + success);
                    } catch (Exception e) {
                        session.logEvent("GetStatement", "Error -> " + e.getMessage());
                    }
                }
            } finally {
                // The finally block reports completion on every path, including a null reply or an
                // exception, so the dashboard check always moves forward.
                onTaskComplete(strTaskName);
            }
        }

        /**
         * Same flow as parseStatement, applied to the CurrentUsage table and the DataUsage array,
         * with one row per contract.
         */
        private void parseUsage(String result, String strTaskName) {
            try {
                if (result != null) {
                    try {
                        JSONObject responseObj = new JSONObject(result);
                        int success = Integer.parseInt(responseObj.getString("Success"));
                        if (success == 1) {
                            // Delete cached usage
                            DatabaseHelper dbHelper = new DatabaseHelper(LoginActivity.this);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            String table = "CurrentUsage";
                            db.execSQL("DELETE FROM `" + table + "`");
                            JSONArray dataUsages = responseObj.getJSONArray("DataUsage");
                            if (dataUsages.length() > 0) {
                                for (int i = 0; i < dataUsages.length(); i++) {
                                    JSONObject objContract = dataUsages.getJSONObject(i);
                                    String UserId = objContract.getString("UserId");
                                    String ContractName = objContract.getString("ContractName");
                                    String EffectiveDate = objContract.getString("EffectiveDate");
                                    String ExpiryDate = objContract.getString("ExpiryDate");
                                    String TotalUsage = objContract.getString("TotalUsage");
                                    String Limit = objContract.getString("Limit");
                                    String RemainingDays = objContract.getString("RemainingDays");

                                    ContentValues values = new ContentValues();
                                    values.put("UserId", UserId);
                                    values.put("ContractName", ContractName);
                                    values.put("EffectiveDate", EffectiveDate);
                                    values.put("ExpiryDate", ExpiryDate);
                                    values.put("TotalUsage", TotalUsage);
                                    // The Limit key is backquoted because LIMIT is an SQL keyword
                                    // and insert builds its column list from these keys.
                                    values.put("`Limit`", Limit);
                                    values.put("RemainingDays", RemainingDays);
                                    db.insert(table, null, values);

                                    session.logEvent("GetUsage", "UserId -> " + UserId + " | ContractName -> " + ContractName);
                                }
                            }
                            db.close();
                        }
                        session.logEvent("GetUsage", "Success  -> " + success);
                    } catch (Exception e) {
                        session.logEvent("GetUsage", "Error -> " + e.getMessage());
                    }
                }
            } finally {
                onTaskComplete(strTaskName);
            }
        }

        /**
         * Stores the user from the login-status reply. Success 1 saves true with UserId and
         * UserName; any other value saves false with empty strings. Either way onTaskComplete
         * runs, and its check of session.isLoggedIn decides whether the data fetches start.
         */
        private void parseLoginStatus(String result, String strTaskName) {
            try {
                if (result != null) {
                    try {
                        JSONObject responseObj = new JSONObject(result);
                        int success = Integer.parseInt(responseObj.getString("Success"));
                        if (success == 1) {
                            // Get User Name
                            userId = responseObj.getString("UserId");
                            userName = responseObj.getString("UserName");
                            session.saveLoginState(true, userId, userName, LoginActivity.this);
                        } else {
                            session.saveLoginState(false, "", "", LoginActivity.this);
                        }
                        session.logEvent("IsUserLoggedIn", "LoggedIn? -> " + success);
                    } catch (Exception e) {
                        session.logEvent("IsUserLoggedIn", "Error -> " + e.getMessage());
                    }
                }
            } finally {
                onTaskComplete(strTaskName);
            }
        }

        /**
         * Only logs the outcome of device registration. Nothing is cached here; the only effect on
         * the sequence is the completion report in finally.
         */
        private void parseRegisterDevice(String result, String strTaskName) {
            try {
                if (result != null) {
                    try {
                        JSONObject responseObj = new JSONObject(result);
                        int success = Integer.parseInt(responseObj.getString("Success"));
                        if (success == 1) {
                            session.logEvent("RegisterDevice", "Device Id -> " + session.getOrCreateDeviceId(LoginActivity.this));
                        }
                        session.logEvent("RegisterDevice", "Success  -> " + success);
                    } catch (Exception e) {
                        session.logEvent("RegisterDevice", "Error -> " + e.getMessage());
                    }
                }
            } finally {
                onTaskComplete(strTaskName);
            }
        }

        /**
         * Performs one request on the background thread and hands the reply to the handler named
         * by sTaskName. A POST writes rawData as a form-encoded body; any other method connects
         * without a body. Only an HTTP 200 fills result. Other codes and exceptions leave it null,
         * which every handler treats as a failed step.
         */
        private void sendRequest(String requestUrl, String sTaskName, String httpMethod, HashMap<String, String> rawData) {
            // Kept in fields because the posted Runnables read them after this method returns.
            taskName = sTaskName;
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            result = null;
            InputStream inputStream = null;
            URL url;
            HttpURLConnection con = null;
            try {
                url = new URL(requestUrl);
                con = (HttpURLConnection) url.openConnection();
                con.setInstanceFollowRedirects(true);
                // Reads time out after 10 seconds and connects after 15. A timeout throws into the
                // catch and leaves result null.
                con.setReadTimeout(10000);
                con.setConnectTimeout(15000);
                if (httpMethod.equalsIgnoreCase("POST")) {
                    con.setRequestMethod("POST");
                }
                con.setDoInput(true);
                con.setDoOutput(true);
                if (!httpMethod.equalsIgnoreCase("POST")) {
                    con.connect();
                } else {
                    // getOutputStream opens the connection itself, so the body is sent with the
                    // request and the later connect call changes nothing.
                    OutputStream os = con.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(buildQuery(rawData));
                    writer.flush();
                    writer.close();
                    os.close();
                    con.connect();
                }
                // The status is read here for logging and again below to decide whether to read
                // the body.
                session.logEvent("responseCode-" + sTaskName, String.valueOf(con.getResponseCode()));
                session.logEvent("responseMessage-" + sTaskName, con.getResponseMessage());

                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = new BufferedInputStream(con.getInputStream());
                    BufferedReader buf = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Line breaks are dropped while joining, so the reply is parsed as one line of
                    // JSON.
                    while ((line = buf.readLine()) != null) {
                        sb.append(line);
                    }
                    result = sb.toString();
                    session.logEvent("RequestJSON-" + sTaskName, "stream -> " + result);
                    con.disconnect();
                }

            } catch (Exception e) {
                session.logEvent("RequestJSON", "Error -> " + e.getMessage());
            } finally {
                if (con != null) {
                    con.disconnect();
                }
                // The switch routes by task name. A name with no case gets no handler and so never
                // reports completion.
                lastActionTime = android.os.SystemClock.elapsedRealtime();
                switch (sTaskName) {
                    case "_btnLoginClick":
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showLoginResult(result);
                            }
                        });
                        break;
                    case "_IsUserLoggedIn":
                        runOnUiThread(new Runnable() {
                            public void run() {
                                parseLoginStatus(result, taskName);
                            }
                        });
                        break;
                    case "_GetStatement":
                        runOnUiThread(new Runnable() {
                            public void run() {
                                parseStatement(result, taskName);
                            }
                        });
                        break;
                    case "_GetUsage":
                        runOnUiThread(new Runnable() {
                            public void run() {
                                parseUsage(result, taskName);
                            }
                        });
                        break;
                    case "_RegisterDevice":
                        runOnUiThread(new Runnable() {
                            public void run() {
                                parseRegisterDevice(result, taskName);
                            }
                        });
                        break;
                }
            }
        }

        /**
         * Posts the typed subscription ID and password, with a fresh auth key, to the authenticate
         * endpoint. The reply then goes to showLoginResult on the UI thread. The EditText contents
         * are read from this background thread.
         */
        private void authenticate() {
            String requestUrl = session.getApiBaseUrl() + "authenticate";

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL url;
            result = null;
            HttpURLConnection con = null;
            try {
                session.logEvent("TaskAuthenticate", "RequestUrl -> " + requestUrl);
                url = new URL(requestUrl);
                con = (HttpURLConnection) url.openConnection();
                con.setInstanceFollowRedirects(true);
                con.setReadTimeout(10000);
                con.setConnectTimeout(15000);
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                // Sets an explicit Host header from the session instead of the one derived from
                // the URL.
                con.setRequestProperty("Host", session.getHost());
                HashMap<String, String> rawData = new HashMap<>();
                rawData.put("AuthKey", session.buildAuthKey());
                rawData.put("SubscriptionId", userIdInput.getText().toString());
                rawData.put("Token", passwordInput.getText().toString());
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(rawData));
                writer.flush();
                writer.close();
                os.close();
                con.connect();
                int code = con.getResponseCode();
                session.logEvent("responseCode", String.valueOf(code));
                session.logEvent("responseMessage", con.getResponseMessage());
                StringBuilder sb = new StringBuilder();
                if (code == HttpURLConnection.HTTP_OK) {
                    BufferedReader buf = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    while ((line = buf.readLine()) != null) {
                        sb.append(line);
                    }
                }
                // A non-200 status leaves the builder empty, so result becomes an empty string,
                // which fails JSON parsing in showLoginResult and shows the generic retry message.
                // An exception instead leaves result null, which leads to the same message.
                result = sb.toString();
            } catch (Exception e) {
                session.logEvent("TaskAuthenticate", "Error -> " + e.getMessage());
            } finally {
                if (con != null) {
                    con.disconnect();
                }
                lastActionTime = android.os.SystemClock.elapsedRealtime();
                // The reply is always handed over, even after a failure, so the login button is
                // re-enabled in every case.
                runOnUiThread(new Runnable() {
                    public void run() {
                        showLoginResult(result);
                    }
                });
            }
        }

        /**
         * Turns the authenticate reply into UI state. Success 1 saves the typed credentials and
         * starts the login-status request. Any other Success value shows the server's Response
         * text. A null, empty or unparsable reply shows a generic retry message. Every path
         * re-enables the login button.
         */
        private void showLoginResult(String result) {
            String strErrMsg = "";
            TextView lblErrorMessage = findViewById(R.id.lblErrorMessage);
            // Clearing first removes the message left by an earlier attempt.
            lblErrorMessage.setText(strErrMsg);
            if (result != null) {
                try {
                    session.logEvent("btnLoginClick", "stream -> " + result);
                    JSONObject responseObj = new JSONObject(result);
                    int success = Integer.parseInt(responseObj.getString("Success"));
                    if (success == 1) {

                        lblErrorMessage.setText(strErrMsg);
                        session.saveCredentials(LoginActivity.this, userIdInput.getText().toString(), passwordInput.getText().toString());
                        new RequestTask().execute("_IsUserLoggedIn");
                    } else {
                        // Each pair of characters backslash and n in the server text becomes a
                        // real line break, so a message containing that pair between two sentences
                        // displays on two lines.
                        strErrMsg = responseObj.getString("Response").replace("\\n", "\n");
                        lblErrorMessage.setText(strErrMsg);
                        loadingBar.setVisibility(View.GONE);
                    }
                    session.logEvent("btnLoginClick", "Success -> " + success);
                    // This code already runs on the UI thread, where runOnUiThread runs the
                    // Runnable at once. The spinner hidden here is shown again by onTaskComplete
                    // as the later steps report.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loginButton.setEnabled(true);
                            loadingBar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    session.logEvent("btnLoginClick", "Error -> " + e.getMessage());
                    strErrMsg = "Error while trying to make a the request\nPlease try again.";
                    lblErrorMessage.setText(strErrMsg);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loginButton.setEnabled(true);
                            loadingBar.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                strErrMsg = "Error while trying to make a the request\nPlease try again.";
                lblErrorMessage.setText(strErrMsg);
                runOnUiThread(new Runnable() {
                    public void run() {
                        loginButton.setEnabled(true);
                        loadingBar.setVisibility(View.GONE);
                    }
                });
            }
        }

        /**
         * Builds a form-encoded body. Each key and value is UTF-8 URL-encoded, and pairs are
         * joined with "&" in HashMap iteration order, not insertion order. For example, AuthKey "a
         * b" with Token "x&y" gives AuthKey=a+b&Token=x%26y, possibly in the reverse order. An
         * empty map gives an empty string.
         */
        private String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The flag keeps "&" off the front, so separators appear only between pairs.
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return result.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            HashMap<String, String> rawData;
            String reqUrl;
            String taskType;
            if (params.length > 0) {
                switch (params[0]) {
                    case "_btnLoginClick":
                        authenticate();
                        break;
                    case "_IsUserLoggedIn":
                        rawData = new HashMap<>();
                        rawData.put("AuthKey", session.buildAuthKey());
                        reqUrl = session.getApiBaseUrl() + "loggedin";
                        taskType = "_IsUserLoggedIn";
                        sendRequest(reqUrl, taskType, "POST", rawData);
                        break;
                    case "_GetStatement":
                        rawData = new HashMap<>();
                        rawData.put("AuthKey", session.buildAuthKey());
                        reqUrl = session.getApiBaseUrl() + "statement";
                        taskType = "_GetStatement";
                        sendRequest(reqUrl, taskType, "POST", rawData);
                        break;
                    case "_GetUsage":
                        rawData = new HashMap<>();
                        rawData.put("AuthKey", session.buildAuthKey());
                        reqUrl = session.getApiBaseUrl() + "datausage";
                        taskType = "_GetUsage";
                        sendRequest(reqUrl, taskType, "POST", rawData);
                        break;
                    case "_RegisterDevice":
                        // A null userName means no login-status reply has been stored by this
                        // screen, so registration is reported as finished without a network call.
                        if (userName != null) {
                            final String taskName = params[0];
                            // getInstanceId completes asynchronously. The success listener runs on
                            // AsyncTask's serial executor, a background thread where the blocking
                            // request is allowed. The failure listener is tied to this activity
                            // and runs on the main thread.
                            FirebaseInstanceId.getInstance().getInstanceId()
                                    .addOnSuccessListener(AsyncTask.SERIAL_EXECUTOR, new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(InstanceIdResult instanceIdResult) {
                                            // Get new Instance ID token
                                            String mToken = instanceIdResult.getToken();
                                            session.logEvent("MyFirebaseMessagingService-NEW_TOKEN+_RegisterDevice", mToken);
                                            String deviceId = session.getOrCreateDeviceId(getApplicationContext());
                                            HashMap<String, String> rawDataDv = new HashMap<>();
                                            rawDataDv.put("AuthKey", session.buildAuthKey());
                                            rawDataDv.put("OSType", "android");
                                            rawDataDv.put("UDID", deviceId);
                                            rawDataDv.put("DeviceToken", mToken);
                                            // LoginId and LoginName are added only when both
                                            // userId and the stored auth ID are non-empty.
                                            // Otherwise the device registers with just its token
                                            // and UDID.
                                            if (!userId.equalsIgnoreCase("") && !session.getAuthId(LoginActivity.this).equalsIgnoreCase("")) {
                                                rawDataDv.put("LoginId", userId);
                                                rawDataDv.put("LoginName", session.getAuthId(LoginActivity.this));
                                            }
                                            String reqUrl = session.getApiBaseUrl() + "registerdevice";
                                            String taskType = "_RegisterDevice";
                                            sendRequest(reqUrl, taskType, "POST", rawDataDv);
                                        }
                                    })
                                    .addOnFailureListener(LoginActivity.this, new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            // A token failure still counts as a finished
                                            // registration step, so the dashboard can still open.
                                            parseRegisterDevice(null, taskName);
                                        }
                                    });
                        } else {
                            // Posted to the UI thread because the handlers touch views and must
                            // not run on this background thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    parseRegisterDevice(null, "_RegisterDevice");
                                }
                            });
                        }
                        break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }

    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does the activity handle
     * Back normally.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets the layout, toolbar and drawer toggle, and registers this activity for drawer item
     * selection. It then calls initViews, which depends on the views inflated here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        initViews();
    }

    /**
     * When the session reports a stored login, the drawer's login item is retitled "Logout".
     * Otherwise its title is left as it is.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (session.isLoggedIn(this)) {

            NavigationView navigationView = findViewById(R.id.nav_view);
            MenuItem item = navigationView.getMenu().findItem(R.id.nav_login);
            item.setTitle("Logout");
        }
        return true;
    }

    /**
     * On every return to the foreground, DebugFlag is checked with the application context. When
     * it reports true, the error dialog is shown, and its OK button leaves for the home screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DebugFlag mDebugFlag = new DebugFlag();
        if (mDebugFlag.isEnabled(getApplicationContext())) {
            showErrorDialog("This application is not supported on rooted devices.");
        }
    }

}
