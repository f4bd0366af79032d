/*
 * Shows a loading screen while startup data is fetched, then opens DashboardActivity or
 * LoginActivity. Once the required permissions are held, onCreate starts a one-second countdown
 * and a ServerTask. The task posts to the app's API and reads two public JSON feeds, writes the
 * results to local SQLite tables and stored values, and reports each request to onTaskComplete.
 * When all seven startup flags are set, the task either tries a stored-credential login or, for a
 * logged-in user, fetches statement and usage data, which onUserTaskComplete tracks. Both paths
 * end by setting isFinishLoading, which the countdown checks on every tick; it redirects once
 * loading is done and at least five ticks have passed. A version check can instead show a dialog
 * that ends the process, and onResume can block the app through DebugFlag.
 */
package com.rallelio.sirent;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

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
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The redirect target is chosen in onTick from utils.isLoggedIn at the moment of redirect, so a
 * session saved by the auto-login path during loading sends the user to DashboardActivity.
 */
public class LoaderActivity extends AppCompatActivity {
    /**
     * Made with new rather than taken from the application context; every helper call in this file
     * goes through this one instance.
     */
    SirentApplication utils = new SirentApplication();
    /**
     * lapse counts countdown ticks since onCreate and is never reset between rounds. duration is
     * the minimum wait in ticks, set to 5 in onCreate, and onTick can redirect from the tick where
     * lapse reaches duration - 1.
     */
    int lapse,duration;
    /**
     * Set to the elapsed realtime in onCreate, and set again when the logged-in data fetch starts.
     */
    private long startTime;
    /**
     * Replaced by a new timer on each ten-second round, so onTick always cancels the current
     * instance.
     */
    CountDownTimer countDownTimer;
    /**
     * Stays null when permissions are missing, because onCreate registers it only after
     * checkPermissions passes; onDestroy checks for that null.
     */
    BroadcastReceiver networkReceiver;
    /**
     * There is one flag per request, and only the completion handlers set them, always to true;
     * the one exception is parseAutoLogin, which clears loggedInDone to wait for a fresh login
     * check. isFinishLoading has no initializer here, and onCreate sets it to false before
     * starting the timer, because onTick unboxes it and a null value would throw.
     */
    Boolean isFinishLoading,
            versionDone         = false,
            weatherDone         = false,
            psiDone             = false,
            statusDone          = false,
            stationsDone        = false,
            loggedInDone        = false,
            hasCredentials      = false,
            autoLoginPending    = false,
            statementDone       = false,
            usageDone           = false,
            registerDone        = false;

    /**
     * Starts a ten-second timer that ticks every second. CountDownTimer delivers its first tick
     * right after start rather than one second in, so with duration 5 the ticks with lapse 0 to 3
     * never redirect, and the fifth tick, about four seconds in, is the first that can.
     */
    private void startCountdown(){
    //start countdown timer
        countDownTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Both conditions are needed. A fast load still waits until lapse reaches 4, and a
                // slow load keeps ticking across rounds until the background task sets
                // isFinishLoading.
                if(isFinishLoading && lapse >= duration - 1) {
                    // Cancelling stops further ticks and the onFinish restart, so only one
                    // redirect is started; the increment and the log below still run for this
                    // tick.
                    countDownTimer.cancel();

                    utils.logEvent("Finish Loading","Should be redirected after!");

                    //redirect
                    Intent redirect;
                    // Checked now rather than at startup, so the outcome of parseLoggedIn during
                    // loading decides the destination.
                    if(utils.isLoggedIn(LoaderActivity.this)) {
                        redirect = new Intent(LoaderActivity.this, DashboardActivity.class);
                    }else{
                        redirect = new Intent(LoaderActivity.this, LoginActivity.class);
                    }

                    startActivity(redirect);
                }

                // Counts every tick across all rounds, including ticks taken while loading is
                // still running.
                lapse++;

                utils.logEvent("Counter","Lapse -> "+lapse+" Is Greater than Duration? ->"+((lapse >= duration) ? "YES" : "NO")+ " _isFinishLoading -> "+((isFinishLoading) ? "YES" :"NO") );
            }

            // Starts another ten-second round, so the wait has no upper bound. Ten ticks per round
            // means lapse is always past duration - 1 before the first round ends, so the next
            // round's first tick redirects once loading has finished.
            public void onFinish() {
                startCountdown();
            }
        }.start();
    }

    /**
     * Checks four permissions and requests each missing one in a separate call with its own
     * request code, 101 to 104. It returns false if any was missing, so onCreate skips loading and
     * waits for onRequestPermissionsResult to restart the activity.
     */
    private boolean checkPermissions(){
        Boolean allow = true;

        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            allow = false;
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 102);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            allow = false;
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            allow = false;
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.INTERNET}, 103);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            allow = false;
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_NETWORK_STATE}, 104);
        }

        return allow;
    }

    /**
     * The only button sends the user to the home screen and finishes this activity. The dialog
     * does not stop the countdown or the ServerTask already running.
     */
    public void showErrorDialog(String ErrorMessage){
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Error");
        dialog.setMessage(ErrorMessage);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK lets the home screen start in its own task, outside this app's task.
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                finish();
            }
        });

        dialog.show();
    }

    /**
     * If checkPermissions fails, the receiver, the timer and the task are all skipped, so the
     * screen stays idle until a grant makes onRequestPermissionsResult restart the activity.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loader);

        // start timer
        startTime = SystemClock.elapsedRealtime();

        TextView txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText(utils.getVersionLabel(this));

        // Installs a process-wide cookie store, so HttpURLConnection keeps cookies from responses
        // and sends them on later requests such as loggedin, statement and datausage, which carry
        // only an AuthKey in their body.
        CookieHandler.setDefault(new CookieManager());
        //get token and device id
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token from this call is only logged; the registration request uses the token
        // returned by getInstanceId in fetchStartupData.
        utils.logEvent("Token","--> "+token);
        utils.logEvent("DeviceId","--> "+utils.getOrCreateDeviceId(this));

        // Five one-second ticks. onTick compares lapse with duration - 1 because lapse starts at
        // 0.
        duration = 5;//5sec
        lapse = 0;

        isFinishLoading = false;

        if(checkPermissions()){

            // listen for network availability changes
            IntentFilter filter = new IntentFilter("com.rallelio.sirent.NetworkAvailable");
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String message;
                    // The extra defaults to false, so a broadcast without isNetworkAvailable shows
                    // the no-connection toast.
                    if(intent.getBooleanExtra("isNetworkAvailable",false)){
                         message = "Successfully connected!";
                    }else{
                        message = "No Internet connection. Make sure that Wi-Fi or mobile data is turned on.";
                    }
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            };
            // Registered with LocalBroadcastManager, so the receiver only hears broadcasts sent
            // inside this app's process. The countdown and the startup task start only after this,
            // and only on the path where permissions were granted.
            LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver, filter);

            //start
            startCountdown();

            //Start getting startup data
            new ServerTask().execute();
        }
    }

    /**
     * All four request codes get the same handling. On a grant the activity finishes and restarts
     * with its own intent, so onCreate runs checkPermissions again and requests anything still
     * missing. A denial, or an empty result array from an interrupted request, does nothing and
     * leaves the loader idle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 102: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    startActivity(getIntent());
                }
                break;
            }
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    startActivity(getIntent());
                }
                break;
            }
            case 103: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    startActivity(getIntent());
                }
                break;
            }
            case 104: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    startActivity(getIntent());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Skipped when onCreate never registered the receiver because a permission was missing.
        if (networkReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Checked on every resume, not only the first, so returning to the loader shows the dialog
        // again whenever DebugFlag.isEnabled reports true.
        DebugFlag debugFlag = new DebugFlag();
        if(debugFlag.isEnabled(getApplicationContext())) {
            //block app
            showErrorDialog("This application is not supported on rooted devices.");
        }
    }

    // Runs the startup requests away from the main UI thread and stores the
    // results in the local database.
    private class ServerTask extends AsyncTask<String, Void, Void> {

        /**
         * Sets only the flag named by taskName and never clears any flag. Completions come one at
         * a time from the tasks' serial executor, which also runs the Firebase listeners that
         * request registerdevice. Whichever completion arrives last runs the branch below.
         */
        private void onTaskComplete(String taskName) {
            // if we got result from registering device
            registerDone = (taskName.equals("_RegisterDevice")) ? true : registerDone;
            // if we got result from getting system info
            versionDone  = (taskName.equals("_GetVersion")) ? true : versionDone;
            // if we got result from getting weather
            weatherDone  = (taskName.equals("_GetWeather")) ? true : weatherDone;
            // if we got result from getting wpsi
            psiDone      = (taskName.equals("_GetPSI")) ? true : psiDone;
            // if we got result from checking status
            statusDone   = (taskName.equals("_GetStatus")) ? true : statusDone;
            // if we got result from gettings stations
            stationsDone = (taskName.equals("_GetStations")) ? true : stationsDone;
            // if we got result from getting login info
            loggedInDone = (taskName.equals("_IsUserLoggedIn")) ? true : loggedInDone;
            // if we got result from getting relogin info
            autoLoginPending = (taskName.equals("_TaskWithStoredCredInfo")) ? true : autoLoginPending;


            // Logs every completion, including the one this method reports to itself when no
            // stored credentials exist.
            utils.logEvent("CompleteTask","completed task - "+taskName);

            // Requires all seven startup flags but not autoLoginPending, because the
            // stored-credential step starts only after these are set. The branch runs again on
            // each later completion while all seven stay true, and parseAutoLogin relies on that.
            if(versionDone && weatherDone && psiDone && statusDone && stationsDone && loggedInDone && registerDone){
                utils.logEvent("CompleteTask","All task done!");

                // Worked case of a stored id with no session. autoLoginPending is false, so
                // _TaskWithStoredCredInfo is queued. If authenticate answers Success 1,
                // parseAutoLogin clears loggedInDone and queues _IsUserLoggedIn before reporting,
                // so this check fails until the new login check completes. It then re-enters here
                // and goes either to the logged-in branch or, with autoLoginPending now true, to
                // finishing.
                if(!utils.isLoggedIn(LoaderActivity.this)) {
                    // should attempt login?
                    if (!autoLoginPending && utils.getAuthId(LoaderActivity.this) != null) {
                        //call and wait for task to finished
                        utils.logEvent("CompleteTask", "performing auto login width userId -> " + utils.getAuthId(LoaderActivity.this));
                        //attempt to auto login
                        new ServerTask().execute("_TaskWithStoredCredInfo");

                    } else {

                        // With no stored id, the method calls itself once with
                        // _TaskWithStoredCredInfo. That sets autoLoginPending, all seven flags
                        // still hold, and the nested call takes the inner else and sets
                        // isFinishLoading. The recursion stops after one level because the flag is
                        // now true.
                        if (!autoLoginPending) {
                            //no stored credentials, mark auto login as done
                            onTaskComplete("_TaskWithStoredCredInfo");
                        } else {
                            //finish loading
                            isFinishLoading = true;
                        }
                    }
                }else{

                    // Restarts the clock for the logged-in data phase.
                    startTime = SystemClock.elapsedRealtime();

                    // get data usage!
                    new ServerTask().execute("_GetStatement");
                    // Both tasks are queued on the serial executor, so the statement request
                    // finishes before the usage request starts. They report to onUserTaskComplete,
                    // not to onTaskComplete.
                    new ServerTask().execute("_GetUsage");

                }
            }
        }

        /**
         * Kept apart from onTaskComplete so the two user requests are counted only after login is
         * confirmed. Once both have reported, in either order, isFinishLoading is set and the next
         * tick with enough lapse redirects.
         */
        private void onUserTaskComplete(String taskName) {
            statementDone = (taskName.equals("_GetStatement")) ? true : statementDone;
            usageDone = (taskName.equals("_GetUsage")) ? true : usageDone;

            utils.logEvent("CompleteTaskUser","completed task - "+taskName);

            if(statementDone && usageDone){
                utils.logEvent("CompleteTaskUser","All task done!");

                isFinishLoading = true;
            }
        }

        /**
         * A null result, from a failed request or a response other than 200, skips parsing. Every
         * path still calls onTaskComplete, so a bad PSI feed never stops loading.
         */
        private void parsePsi(String result,String taskName) {
            if(result != null) {
                try {
                    JSONObject root = utils.parseJson(result);

                    // A missing items key or a value that is not an array throws and is logged. An
                    // empty array stores nothing and leaves the last-updated text as it was.
                    JSONArray items = (JSONArray) root.get("items");

                    utils.logEvent("PSI", "Count Result -> " + items.length());

                    if (items.length() > 0) {
                        //store last updated datetime
                        Date date = new Date();
                        // Formats hour and minute, then the weekday name, day of month, short
                        // month name and year, in the device's default locale.
                        DateFormat dateFormat = new SimpleDateFormat("HH:mm, EEEE, d MMM yyyy");
                        utils.storeValue(LoaderActivity.this, "SiReNT_PSILastUpdated", dateFormat.format(date));
                        utils.logEvent("PSI", "Last Updated -> " + dateFormat.format(date));

                        //get 24hrs
                        JSONObject reading = (JSONObject) items.get(0);
                        JSONObject readings = (JSONObject) reading.get("readings");
                        JSONObject data = (JSONObject) readings.get("psi_twenty_four_hourly");

                        // show The data
                        utils.logEvent("PSI", "west -> " + data.get("west").toString());
                        utils.logEvent("PSI", "east -> " + data.get("east").toString());
                        utils.logEvent("PSI", "south -> " + data.get("south").toString());
                        utils.logEvent("PSI", "north -> " + data.get("north").toString());
                        utils.logEvent("PSI", "central -> " + data.get("central").toString());

                        //store in db
                        DatabaseHelper dbHelper = new DatabaseHelper(LoaderActivity.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();

                        //remove all data
                        db.execSQL("DELETE FROM `PSI`");

                        //insert new data
                        //WEST
                        ContentValues itemWEST = new ContentValues();
                        // Ids are fixed capitalised region names, and each value is stored as the
                        // JSON value's string form, so a reading of 42 is stored as "42".
                        itemWEST.put("Id", "West");
                        itemWEST.put("PSI", data.get("west").toString());
                        db.insert("PSI", null, itemWEST);

                        //EAST
                        ContentValues itemEAST = new ContentValues();
                        itemEAST.put("Id", "East");
                        itemEAST.put("PSI", data.get("east").toString());
                        db.insert("PSI", null, itemEAST);

                        //SOUTH
                        ContentValues itemSOUTH = new ContentValues();
                        itemSOUTH.put("Id", "South");
                        itemSOUTH.put("PSI", data.get("south").toString());
                        db.insert("PSI", null, itemSOUTH);

                        //NORTH
                        ContentValues itemNORTH = new ContentValues();
                        itemNORTH.put("Id", "North");
                        itemNORTH.put("PSI", data.get("north").toString());
                        db.insert("PSI", null, itemNORTH);

                        //CENTRAL
                        ContentValues itemCENTRAL = new ContentValues();
                        itemCENTRAL.put("Id", "Central");
                        itemCENTRAL.put("PSI", data.get("central").toString());
                        db.insert("PSI", null, itemCENTRAL);

                        db.close();
                    }
                } catch (Exception e) {
                    utils.logEvent("GetPSI", "Error -> " + e.getMessage());
                } finally {
                    onTaskComplete(taskName);
                }
            }else{
                onTaskComplete(taskName);
            }
        }

        /**
         * The inner try handles a missing or non-numeric Success and any failure while storing
         * rows; the outer try handles text that is not JSON. Both only log, and the finally
         * reports completion through onUserTaskComplete in every case.
         */
        private void parseStatement(String result,String taskName) {
            if(result != null) {
                try {
                    //get result as json object
                    JSONObject rootObj = new JSONObject(result);

                    try {
                        // Success is read with getString, which also returns the text of a JSON
                        // number, so both "1" and 1 parse here.
                        int success = Integer.parseInt(rootObj.getString("Success"));

                        // Any other value, such as 0, leaves the Statement table as it was.
                        if (success == 1) {

                            //store in db
                            DatabaseHelper dbHelper = new DatabaseHelper(LoaderActivity.this);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();

                            //remove all data
                            db.execSQL("DELETE FROM `Statement`");

                            JSONArray statementData = rootObj.getJSONArray("Statements");

                            if (statementData.length() > 0) {
                                // All eight fields are required strings, and each entry is
                                // inserted as received, with no duplicate check here.
                                for (int k = 0; k < statementData.length(); k++) {
                                    JSONObject statementInfo = statementData.getJSONObject(k);

                                    // get content
                                    String InvoiceNo   = statementInfo.getString("InvoiceNo");
                                    String ChargeMonth = statementInfo.getString("ChargeMonth");
                                    String AmtPayable  = statementInfo.getString("AmtPayable");
                                    String DueDate     = statementInfo.getString("DueDate");
                                    String Status      = statementInfo.getString("Status");
                                    String Subscriptions      = statementInfo.getString("Subscriptions");
                                    String InvoiceType      = statementInfo.getString("InvoiceType");
                                    String DatePaid      = statementInfo.getString("DatePaid");

                                    //insert new data
                                    ContentValues item = new ContentValues();
                                    item.put("InvoiceNo", InvoiceNo);
                                    item.put("ChargeMonth", ChargeMonth);
                                    item.put("AmtPayable", AmtPayable);
                                    item.put("DueDate", DueDate);
                                    item.put("Status", Status);
                                    item.put("Subscriptions", Subscriptions);
                                    item.put("InvoiceType", InvoiceType);
                                    item.put("DatePaid", DatePaid);
                                    db.insert("Statement", null, item);

                                    utils.logEvent("GetStatement", "InvoiceNo -> " + InvoiceNo);
                                }
                            }
                            db.close();
                        }
                        utils.logEvent("GetStatement", "Success  -> " + success);
                    } catch (Exception e) {
                        utils.logEvent("GetStatement", "Error -> " + e.getMessage());
                    }
                } catch (Exception e) {
                    utils.logEvent("GetStatement", "Error -> " + e.getMessage());
                }finally{
                    onUserTaskComplete(taskName);
                }
            }else{
                onUserTaskComplete(taskName);
            }
        }

        /**
         * Fills the CurrentUsage table from the DataUsage array, with the same two-level error
         * handling as parseStatement and the same completion through onUserTaskComplete.
         */
        private void parseUsage(String result,String taskName) {
            if(result != null) {
                try {
                    //get result as json object
                    JSONObject rootObj = new JSONObject(result);

                    try {
                        int success = Integer.parseInt(rootObj.getString("Success"));

                        String userId, contractName, effectiveDate, expiryDate, totalUsage, limit, remainingDays;
                        if (success == 1) {

                            //store in db
                            DatabaseHelper dbHelper = new DatabaseHelper(LoaderActivity.this);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();

                            //remove all data
                            db.execSQL("DELETE FROM `CurrentUsage`");

                            JSONArray arrUsage = rootObj.getJSONArray("DataUsage");

                            if (arrUsage.length() > 0) {
                                for (int x = 0; x < arrUsage.length(); x++) {
                                    JSONObject obj = arrUsage.getJSONObject(x);

                                    // get content
                                    userId = obj.getString("UserId");
                                    contractName = obj.getString("ContractName");
                                    effectiveDate = obj.getString("EffectiveDate");
                                    expiryDate = obj.getString("ExpiryDate");
                                    totalUsage = obj.getString("TotalUsage");
                                    limit = obj.getString("Limit");
                                    remainingDays = obj.getString("RemainingDays");

                                    //insert new data
                                    ContentValues item = new ContentValues();
                                    item.put("UserId", userId);
                                    item.put("ContractName", contractName);
                                    item.put("EffectiveDate", effectiveDate);
                                    item.put("ExpiryDate", expiryDate);
                                    item.put("TotalUsage", totalUsage);
                                    // Limit is a reserved word in SQL, so the column name is
                                    // quoted with backticks, which SQLite accepts as identifier
                                    // quotes; this keeps the generated INSERT valid.
                                    item.put("`Limit`", limit);
                                    item.put("RemainingDays", remainingDays);
                                    db.insert("CurrentUsage", null, item);

                                    utils.logEvent("GetUsage", "UserId -> " + userId + " | ContractName -> " + contractName);
                                }
                            }

                            // Closed only on the Success 1 path, which is the only path that opens
                            // it.
                            db.close();
                        }
                        utils.logEvent("GetUsage", "Success  -> " + success);
                    } catch (Exception e) {
                        utils.logEvent("GetUsage", "Error -> " + e.getMessage());
                    }
                } catch (Exception e) {
                    utils.logEvent("GetUsage", "Error -> " + e.getMessage());
                }finally{
                    onUserTaskComplete(taskName);
                }
            }else{
                onUserTaskComplete(taskName);
            }
        }

        /**
         * Compares two dotted versions part by part as numbers; a missing part counts as 0.
         */
        private int compareVersions(String first, String second) {
            String[] firstParts = first.split("\\."), secondParts = second.split("\\.");
            // Loops over the longer part list. For example, "2.1" against "2.1.3" has lengths 2
            // and 3, the first two parts match, and the third compares 0 with 3, giving a negative
            // result.
            for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
                int firstPart = (i < firstParts.length) ? Integer.parseInt(firstParts[i]) : 0;
                int secondPart = (i < secondParts.length) ? Integer.parseInt(secondParts[i]) : 0;
                if (firstPart != secondPart) {
                    // Returns on the first differing part without reading later ones, so "3.0"
                    // beats "2.99" at the first part.
                    return Integer.compare(firstPart, secondPart);
                }
            }
            return 0;
        }

        /**
         * The version result always counts as complete, even while the update dialog is showing,
         * so loading and the countdown carry on behind it.
         */
        private void parseVersion(String result,String taskName) {
            if(result != null) {
                try {
                    //get result as json object
                    JSONObject rootObj = new JSONObject(result);

                    // A Success other than 1 skips the check, so no dialog appears when the server
                    // reports a failure.
                    int success = Integer.parseInt(rootObj.getString("Success"));

                    //show the version information if it has any
                    if (success == 1) {
                        // Used when ANDMinVersion is absent. Both versions are compared part by
                        // part, so "1.10" counts as higher than "1.9". A part that is not a number
                        // throws NumberFormatException; that is logged and no dialog is shown.
                        String minversion = "1.0";
                        try {
                            minversion = rootObj.getString("ANDMinVersion");
                        }catch(JSONException ex) {
                            //keep the default minimum version
                        }

                        //compare the current version with the minversion allowance
                        String appversion = utils.getReleaseVersion(LoaderActivity.this);

                        //check if compatible
                        if (compareVersions(minversion, appversion) > 0) {
                            // The dialog is made and shown on the main thread; this parser runs on the task's.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder;
                                    AlertDialog alertDialog;
                                    builder = new AlertDialog.Builder(LoaderActivity.this);
                                    builder.setTitle("New Version Available")
                                            .setMessage("There is a newer version available for download! Please update the app by visiting the Google Play Store.")
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Pressing OK ends this app's process instead of
                                                    // moving on to another screen.
                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                    System.exit(1);
                                                }
                                            });

                                    alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            });
                        }
                        utils.logEvent("GetVersion", "MIN VERSION -> " + minversion + " CURRENT VERSION -> " + appversion);
                    }
                } catch (Exception e) {
                    utils.logEvent("GetVersion", "Error-->GetVersion -> " + e.getMessage());
                } finally {
                    onTaskComplete(taskName);
                }
            }else{
                onTaskComplete(taskName);
            }
        }

        /**
         * Stores one Weather row per forecast, pairing forecasts[x] with area_metadata[x] by
         * position, so both arrays must list the areas in the same order. A shorter area_metadata
         * throws at the first missing index and keeps the rows already inserted.
         */
        private void parseWeather(String result,String taskName) {
            if(result != null) {
                try {
                    //get result as json object
                    JSONObject rootObj = new JSONObject(result);

                    JSONArray items = (JSONArray) rootObj.get("items");

                    if (items.length() > 0) {
                        //store last updated datetime
                        Date date = new Date();
                        DateFormat dateFormat = new SimpleDateFormat("HH:mm, EEEE, d MMM yyyy");
                        // The timestamp is stored before any row is parsed, so it updates even if
                        // the rows that follow fail.
                        utils.storeValue(LoaderActivity.this, "SiReNT_WeatherLastUpdated", dateFormat.format(date));
                        utils.logEvent("PSI", "Last Updated -> " + dateFormat.format(date));

                        //store in db
                        DatabaseHelper dbHelper = new DatabaseHelper(LoaderActivity.this);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();

                        // remove all data
                        db.execSQL("DELETE FROM `Weather`");

                        //insert new data
                        JSONObject reading = (JSONObject) items.get(0);
                        JSONArray forecasts = (JSONArray) reading.get("forecasts");
                        JSONArray area_metadata = (JSONArray) rootObj.get("area_metadata");

                        for (int x = 0; x < forecasts.length(); x++) {
                            JSONObject items_obj = forecasts.getJSONObject(x);

                            // get content
                            String name = items_obj.getString("area");
                            String icon = items_obj.getString("forecast");
                            // Icon keeps the raw forecast text and Forecast keeps the code that
                            // getWeatherIconCode maps it to; both come from the same forecast
                            // field.
                            String forecast = utils.getWeatherIconCode(items_obj.getString("forecast"));

                            JSONObject area_metadata_items = area_metadata.getJSONObject(x);

                            // get Location
                            JSONObject label_location = (JSONObject) area_metadata_items.get("label_location");
                            // Coordinates are stored as the string form of the JSON numbers.
                            String lat = label_location.get("latitude").toString();
                            String lng = label_location.get("longitude").toString();

                            //insert new data
                            ContentValues item = new ContentValues();
                            item.put("Name", name);
                            item.put("Latitude", lat);
                            item.put("Longitude", lng);
                            item.put("Forecast", forecast);
                            item.put("Icon", icon);
                            db.insert("Weather", null, item);

                            utils.logEvent("GetWeather", "Name -> " + name);
                        }
                        db.close();
                    }
                } catch (Exception e) {
                    utils.logEvent("GetWeather", "Error -> " + e.getMessage());
                } finally {
                    onTaskComplete(taskName);
                }
            }else{
                onTaskComplete(taskName);
            }
        }

        /**
         * Only Success 1 creates a session from UserId and UserName. Any other numeric Success
         * clears it with empty strings, and a parse failure leaves the saved state as it was. The
         * method runs twice when an auto login succeeds: once at startup and once from the check
         * queued by parseAutoLogin.
         */
        private void parseLoggedIn(String result,String taskName){
            if(result != null) {
                try {
                    //get result as json object
                    JSONObject rootObj = new JSONObject(result);

                    int success = Integer.parseInt(rootObj.getString("Success"));

                    String userId, userName;
                    if (success == 1) {
                        //make a session
                        userId = rootObj.getString("UserId");
                        userName = rootObj.getString("UserName");
                        utils.saveLoginState(true, userId, userName, LoaderActivity.this);
                    }else{
                        // EMpty login data
                        utils.saveLoginState(false, "", "", LoaderActivity.this);
                    }

                    utils.logEvent("IsUserLoggedIn", "LoggedIn? -> " + success);

                } catch (Exception e) {
                    //something went wrong
                    utils.logEvent("IsUserLoggedIn", "Error -> " + e.getMessage());
                } finally {
                    onTaskComplete(taskName);
                }
            }else{
                onTaskComplete(taskName);
            }
        }

        /**
         * Runs on the first task's background thread. The six requests go out one after another,
         * and each is parsed and reported before the next one starts. The registration request
         * waits for Firebase and runs on the serial executor only after this task returns, so
         * _RegisterDevice is always the last of the seven startup completions.
         */
        private void fetchStartupData(){

            hasCredentials = utils.getAuthId(LoaderActivity.this) != null && utils.getAuthCred(LoaderActivity.this) != null;

            // version
            HashMap<String, String> versionParams = new HashMap<>();
            // Each request calls buildAuthKey separately instead of reusing one key.
            versionParams.put("AuthKey",  utils.buildAuthKey());
            requestJson(utils.getApiBaseUrl()+"version","_GetVersion",versionParams);

            // Status
            HashMap<String, String> statusParams = new HashMap<>();
            statusParams.put("AuthKey",  utils.buildAuthKey());
            requestJson(utils.getApiBaseUrl()+"statusalert","_GetStatus",statusParams);

            // Stations
            HashMap<String, String> stationsParams = new HashMap<>();
            stationsParams.put("AuthKey",  utils.buildAuthKey());
            requestJson(utils.getApiBaseUrl()+"listsensors","_GetStations",stationsParams);

            // LoggedIn
            HashMap<String, String> loggedInParams = new HashMap<>();
            loggedInParams.put("AuthKey",  utils.buildAuthKey());
            requestJson(utils.getApiBaseUrl()+"loggedin","_IsUserLoggedIn",loggedInParams);

            // Weather
            requestPublicJson(utils.getWeatherUrl(), "_GetWeather");

            // wpsi
            requestPublicJson(utils.getPsiUrl(), "_GetPSI");

            // create device; the listener runs on the tasks' serial executor, off the main thread
            // and never beside another completion
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(AsyncTask.SERIAL_EXECUTOR, new OnSuccessListener<InstanceIdResult>(){
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    //call register device
                    final String newToken = instanceIdResult.getToken();
                    utils.logEvent("MyFirebaseMessagingService-NEW_TOKEN+_RegisterDevice", newToken);
                    String deviceId = utils.getOrCreateDeviceId(getApplicationContext());
                    String currentUserId = utils.getAuthUserId(LoaderActivity.this);
                    String currentUserName = utils.getAuthId(LoaderActivity.this);

                    HashMap<String, String> data = new HashMap<>();

                    data.put("AuthKey",  utils.buildAuthKey());
                    data.put("OSType",   "android");
                    data.put("UDID",     deviceId);
                    data.put("DeviceToken",  newToken);

                    // register base on login state
                    if(!currentUserId.equalsIgnoreCase("") && currentUserName != null && !currentUserName.equalsIgnoreCase("")) {
                        data.put("LoginId", currentUserId);
                        data.put("LoginName", currentUserName);
                    }

                    // registerDone is set from this request's parser, or from the failure
                    // listener below when no instance id can be had.
                    requestJson(utils.getApiBaseUrl()+"registerdevice","_RegisterDevice",data);

                }
            }).addOnFailureListener(AsyncTask.SERIAL_EXECUTOR, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Reuses the null-result path, so a failed instance-id lookup still sets
                    // registerDone and lets startup finish.
                    parseRegisterDevice(null, "_RegisterDevice");
                }
            });
        }

        /**
         * Only logs the server's answer and stores nothing; completion is reported whatever the
         * outcome.
         */
        private void parseRegisterDevice(String result,String taskName){
            if(result != null) {
                try {
                    //get result as json object
                    JSONObject rootObj = new JSONObject(result);

                    int success = Integer.parseInt(rootObj.getString("Success"));

                    if (success == 1) {
                        String action = rootObj.getString("Action");
                        utils.logEvent("RegisterDevice", "Action  -> " + action);
                    }

                    utils.logEvent("RegisterDevice", "Success  -> " + success);

                } catch (Exception e) {
                    //something went wrong
                    utils.logEvent("RegisterDevice", "Error -> " + e.getMessage());
                } finally {
                    onTaskComplete(taskName);
                }
            }else{
                onTaskComplete(taskName);
            }
        }

        /**
         * Sends params as a URL-encoded form body in a POST and reads the body only on HTTP 200;
         * any other code or any exception leaves result null. The finally passes the result to the
         * parser that matches taskName, so each call reports exactly one completion even when the
         * network fails. Names without their own branch fall through to parseAutoLogin.
         */
        private void requestJson(String urlRequest,String taskName,HashMap<String, String> params){
            // permitAll lets this method reach the network on whichever thread calls it. Every
            // caller runs on a task thread: the startup tasks and the Firebase listener.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            String line = null;
            String result = null;
            StringBuilder response = new StringBuilder();
            HttpURLConnection cnx = null;

            try {
                utils.logEvent("RequestJSON","RequestUrl -> "+urlRequest);
                //url
                URL url = new URL(urlRequest);

                //basic
                cnx = (HttpURLConnection) url.openConnection();
                cnx.setInstanceFollowRedirects( true );
                // A read that stalls for more than 10 seconds, or a connect that takes more than
                // 15, throws into the catch with result still null.
                cnx.setReadTimeout(10000 /* milliseconds */);
                cnx.setConnectTimeout(15000 /* milliseconds */);
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                // Sets the Host header from utils.getHost instead of leaving it to the URL's host.
                cnx.setRequestProperty("Host", utils.getHost());
                // Set the HTTP Request Method (GET, POST, DELETE,...)
                cnx.setRequestMethod("POST");

                //Process POST Data
                OutputStream os = cnx.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(params));
                writer.flush();
                writer.close();
                os.close();

                cnx.connect();
                utils.logEvent("responseCode-"+taskName, String.valueOf(cnx.getResponseCode()));
                utils.logEvent("responseMessage-"+taskName, cnx.getResponseMessage());
                if (cnx.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(cnx.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    // readLine drops line breaks, so a multi-line body is joined into one line.
                    // JSON parsing is unaffected because JSON allows raw line breaks only as
                    // whitespace between tokens.
                    while((line = reader.readLine()) != null){
                        response.append(line);
                    }
                    result = response.toString();
                    utils.logEvent("RequestJSON-"+taskName,"stream -> "+result);
                    cnx.disconnect();
                }
            } catch (Exception e) {
                utils.logEvent("RequestJSON","Error -> "+e.getMessage());
            }finally{
                if (cnx != null) {
                    cnx.disconnect();
                }
                //result
                if(taskName.equals("_GetVersion")){
                    parseVersion(result,taskName);
                }else if(taskName.equals("_GetStatus")){
                    parseStatus(result,taskName);
                }else if(taskName.equals("_GetStations")){
                    parseStations(result,taskName);
                }else if(taskName.equals("_IsUserLoggedIn")){
                    parseLoggedIn(result,taskName);
                }else if(taskName.equals("_GetStatement")){
                    parseStatement(result,taskName);
                }else if(taskName.equals("_GetUsage")){
                    parseUsage(result,taskName);
                }else if(taskName.equals("_RegisterDevice")){
                    parseRegisterDevice(result,taskName);
                }else{
                    parseAutoLogin(result,taskName);
                }
            }
        }

        /**
         * For Success 1 only, stores StatusAlert rows and sets the HasStatusAlert value to YES or
         * NO by whether the array has entries. Any other Success leaves both the table and the
         * stored value from the last run.
         */
        private void parseStatus(String result,String taskName) {
            if(result != null) {
                try {
                    //get result as json object
                    JSONObject rootObj = new JSONObject(result);
                    try {
                        int success = Integer.parseInt(rootObj.getString("Success"));

                        if (success == 1) {
                            //store in db
                            DatabaseHelper dbHelper = new DatabaseHelper(LoaderActivity.this);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();

                            //remove all data
                            db.execSQL("DELETE FROM `StatusAlert`");

                            JSONArray statusData = rootObj.getJSONArray("StatusAlert");

                            // Written before the rows, so an entry with a missing field still
                            // leaves YES even when the table holds fewer rows than the array.
                            utils.storeValue(LoaderActivity.this,"HasStatusAlert",(statusData.length() > 0) ? "YES" : "NO");

                            utils.logEvent("GetStatus", "Count -> " + statusData.length());

                            if (statusData.length() > 0) {
                                for (int x = 0; x < statusData.length(); x++) {
                                    JSONObject statusInfo = statusData.getJSONObject(x);

                                    // get content
                                    String id = statusInfo.getString("Id");
                                    String timeFrame = statusInfo.getString("TimeFrame");
                                    String severity = statusInfo.getString("Severity");
                                    // This local startTime is a string from the alert and hides
                                    // the activity's startTime field inside the loop.
                                    String startTime = statusInfo.getString("StartTime");
                                    String endTime = statusInfo.getString("EndTime");
                                    String subject = statusInfo.getString("Subject");
                                    String description = statusInfo.getString("Description");

                                    //insert new data
                                    ContentValues item = new ContentValues();
                                    item.put("Id", id);
                                    item.put("TimeFrame", timeFrame);
                                    item.put("Severity", severity);
                                    item.put("StartTime", startTime);
                                    item.put("EndTime", endTime);
                                    item.put("Subject", subject);
                                    item.put("Description", description);

                                    db.insert("StatusAlert", null, item);

                                    utils.logEvent("GetStatus", "Id -> " + id);
                                }
                            }

                            db.close();
                        }
                    } catch (Exception e) {
                        //STATUS
                        utils.logEvent("GetStatus", "Error -> " + e.getMessage());
                    }
                } catch (Exception e) {
                    utils.logEvent("GetStatus", "Error -> " + e.getMessage());
                } finally {
                    onTaskComplete(taskName);
                }
            }else{
                onTaskComplete(taskName);
            }
        }

        /**
         * Unlike the status and statement parsers, this one clears the Sensors table only when
         * Success is 1 and the Sensors array has entries, so an empty list keeps the previous
         * stations.
         */
        private void parseStations(String result,String taskName) {
            if(result != null) {
                try {
                    //get result as json object
                    JSONObject rootObj = new JSONObject(result);

                    //STATIONS
                    int success = Integer.parseInt(rootObj.getString("Success"));

                    // There are twenty fields per sensor, each read with getString, so every key
                    // must be present; a missing key stops the loop at that sensor and keeps the
                    // rows inserted before it.
                    String id,location,health,latitude,longitude,Coordinate_Latitude,Coordinate_Longitude,Coordinate_Ellipsoidalht,
                            Coordinate_X,Coordinate_Y,Coordinate_Z,Coordinate_Easting,Coordinate_Northing,GNSS_Receiver,
                            GNSS_Antenna,IGS_Code,Antenna_Height,Measured_Up_To,Antenna_Installed_On,Last_Updated;

                    if(success == 1) {
                        //get array
                        JSONArray commData = rootObj.getJSONArray("Sensors");

                        if(commData.length() > 0) {

                            // get db
                            DatabaseHelper dbHelper     = new DatabaseHelper(LoaderActivity.this);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();

                            // delete unused data
                            db.execSQL("DELETE FROM `Sensors`");

                            //fill
                            for(int x=0;x<commData.length();x++){
                                JSONObject commInfo = commData.getJSONObject(x);

                                //get feild
                                id = commInfo.getString("Id");
                                location = commInfo.getString("Location");
                                health = commInfo.getString("Health");
                                latitude = commInfo.getString("Latitude");
                                longitude = commInfo.getString("Longitude");
                                Coordinate_Latitude = commInfo.getString("Coordinate_Latitude");
                                Coordinate_Longitude = commInfo.getString("Coordinate_Longitude");
                                Coordinate_Ellipsoidalht = commInfo.getString("Coordinate_Ellipsoidalht");
                                Coordinate_X = commInfo.getString("Coordinate_X");
                                Coordinate_Y = commInfo.getString("Coordinate_Y");
                                Coordinate_Z = commInfo.getString("Coordinate_Z");
                                Coordinate_Easting = commInfo.getString("Coordinate_Easting");
                                Coordinate_Northing = commInfo.getString("Coordinate_Northing");
                                GNSS_Receiver = commInfo.getString("GNSS_Receiver");
                                GNSS_Antenna = commInfo.getString("GNSS_Antenna");
                                IGS_Code = commInfo.getString("IGS_Code");
                                Antenna_Height = commInfo.getString("Antenna_Height");
                                Measured_Up_To = commInfo.getString("Measured_Up_To");
                                Antenna_Installed_On = commInfo.getString("Antenna_Installed_On");
                                Last_Updated = commInfo.getString("Last_Updated");

                                //insert new data
                                ContentValues item = new ContentValues();
                                item.put("Id", id);
                                item.put("Location", location);
                                item.put("Health", health);
                                item.put("Latitude", latitude);
                                item.put("Longitude", longitude);
                                item.put("Coordinate_Latitude", Coordinate_Latitude);
                                item.put("Coordinate_Longitude", Coordinate_Longitude);
                                item.put("Coordinate_Ellipsoidalht", Coordinate_Ellipsoidalht);
                                item.put("Coordinate_X", Coordinate_X);
                                item.put("Coordinate_Y", Coordinate_Y);
                                item.put("Coordinate_Z", Coordinate_Z);
                                item.put("Coordinate_Easting", Coordinate_Easting);
                                item.put("Coordinate_Northing", Coordinate_Northing);
                                item.put("GNSS_Receiver", GNSS_Receiver);
                                item.put("GNSS_Antenna", GNSS_Antenna);
                                item.put("IGS_Code", IGS_Code);
                                item.put("Antenna_Height", Antenna_Height);
                                item.put("Measured_Up_To", Measured_Up_To);
                                item.put("Antenna_Installed_On", Antenna_Installed_On);
                                item.put("Last_Updated", Last_Updated);
                                db.insert("Sensors", null, item);

                                utils.logEvent("GetStations","Id -> "+id);
                            }

                            db.close();
                        }
                    }
                } catch (Exception e) {
                    //STATIONS
                    utils.logEvent("GetStations","Error -> "+e.getMessage());
                } finally {
                    onTaskComplete(taskName);
                }
            }else{
                onTaskComplete(taskName);
            }
        }

        /**
         * Sends a plain GET, since the method is never changed and no body is written, and sets no
         * timeouts here. Only the two public task names are handled: weather goes to parseWeather
         * and PSI to parsePsi.
         */
        private void requestPublicJson(String urlRequest, String taskName) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            String line = null;
            String result = null;
            StringBuilder response = new StringBuilder();
            HttpURLConnection cnx = null;

            try {
                utils.logEvent("RequestJSON","RequestUrl -> "+urlRequest);
                //url
                URL url = new URL(urlRequest);

                //basic
                cnx = (HttpURLConnection) url.openConnection();
                cnx.setInstanceFollowRedirects( true );
                // no host override for psi and weather
                if(taskName != "_GetPSI" && taskName != "_GetWeather") {
                    cnx.setRequestProperty("Host", utils.getHost());
                }

                // getResponseCode opens the connection and sends the request, so no explicit
                // connect is needed here.
                utils.logEvent("responseCode", String.valueOf(cnx.getResponseCode()));
                utils.logEvent("responseMessage", cnx.getResponseMessage());

                if (cnx.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(cnx.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    while((line = reader.readLine()) != null){
                        response.append(line);
                    }
                    result = response.toString();
                    utils.logEvent("RequestJSON","stream -> "+result);
                    cnx.disconnect();
                }
            } catch (Exception e) {
                utils.logEvent("RequestJSON","Error -> "+e.getMessage());
            }finally{
                if (cnx != null) {
                    cnx.disconnect();
                }

                //result
                if(taskName.equals("_GetWeather")){
                    parseWeather(result,taskName);
                }else if(taskName.equals("_GetPSI")){
                    parsePsi(result,taskName);
                }
            }
        }

        /**
         * Posts the stored SubscriptionId and Token to authenticate and always ends in
         * parseAutoLogin. On a code other than 200 nothing is read, so the text passed on is empty
         * and fails JSON parsing; an exception before that point passes null instead. Either way
         * _TaskWithStoredCredInfo is reported complete.
         */
        private void autoLogin(){
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            String response = null;
            HttpURLConnection urlConnection = null;

            try{
                URL url = new URL(utils.getApiBaseUrl()+"authenticate");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects( true );
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Host", utils.getHost());
                HashMap<String, String> params;

                params = new HashMap<>();
                params.put("AuthKey",  utils.buildAuthKey());
                params.put("SubscriptionId", utils.getAuthId(LoaderActivity.this));
                params.put("Token", utils.getAuthCred(LoaderActivity.this));

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(params));
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                StringBuilder builder = new StringBuilder();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
                response = builder.toString();
            }catch(Exception e){
                utils.logEvent("TaskAuthenticate","Error -> "+e.getMessage());
            }finally{
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                //result
                parseAutoLogin(response,"_TaskWithStoredCredInfo");
            }
        }

        /**
         * Success 1 only means authenticate accepted the credentials; the session is confirmed by
         * running _IsUserLoggedIn again. loggedInDone is cleared before that check is queued and
         * before the finally reports completion, which stops onTaskComplete from finishing on the
         * old logged-out state.
         */
        private void parseAutoLogin(String result,String taskName){
            if(result != null) {
                try {
                    //get result as json object
                    JSONObject rootObj = new JSONObject(result);
                    int success = Integer.parseInt(rootObj.getString("Success"));

                    if (success == 1) {
                        //Call Logged In to see if user successfully logged in
                        loggedInDone = false;
                        // Queued as a new task that runs after this one, because the serial
                        // executor stays busy until this task returns.
                        new ServerTask().execute("_IsUserLoggedIn");
                    }

                    utils.logEvent("TaskWithStoredCredInfo", "Success -> " + success);
                } catch (Exception e) {
                    utils.logEvent("TaskWithStoredCredInfo", "Error -> " + e.getMessage());
                }finally{
                    // Reports the fixed name instead of taskName, so a call through requestJson's
                    // fallback branch also counts as the stored-credential step.
                    this.onTaskComplete("_TaskWithStoredCredInfo");
                }
            }else {
                this.onTaskComplete("_TaskWithStoredCredInfo");
            }
        }

        /**
         * Builds key=value pairs joined by &, with each side URL-encoded as UTF-8, so an AuthKey
         * of "a b" becomes AuthKey=a+b. Pair order follows HashMap iteration, which is
         * unspecified, and an empty map gives an empty body.
         */
        private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            return result.toString();
        }

        protected void onPreExecute(){
            super.onPreExecute();
        }

        //run the data requested
        protected Void doInBackground(String... params) {
            // No arguments means the startup batch. One argument names a single follow-up request,
            // and a name not listed here sends nothing and reports no completion.
            if(params.length == 0) {
                fetchStartupData();
            }else{
                switch (params[0]) {
                    case "_IsUserLoggedIn":
                        HashMap<String, String> loggedInParams = new HashMap<>();
                        loggedInParams.put("AuthKey",  utils.buildAuthKey());
                        requestJson(utils.getApiBaseUrl()+"loggedin",params[0],loggedInParams);
                        break;
                    case "_TaskWithStoredCredInfo":
                        // Not routed through requestJson: autoLogin builds its own connection and
                        // body so it can send the stored credentials.
                        autoLogin();
                        break;
                    case "_GetStatement":
                        HashMap<String, String> statementParams = new HashMap<>();
                        statementParams.put("AuthKey",  utils.buildAuthKey());
                        requestJson(utils.getApiBaseUrl()+"statement",params[0],statementParams);
                        break;
                    case "_GetUsage":
                        HashMap<String, String> usageParams = new HashMap<>();
                        usageParams.put("AuthKey",  utils.buildAuthKey());
                        requestJson(utils.getApiBaseUrl()+"datausage",params[0],usageParams);
                        break;
                }
            }

            // Results reach the activity through the flags, stored values and database tables that
            // the parsers write, so nothing is returned.
            return null;
        }

        //after data requested
        protected void onPostExecute(Void result) {
        }
    }
}
