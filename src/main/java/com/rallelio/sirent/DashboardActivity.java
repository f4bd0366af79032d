/*
 * Shows the logged-in subscriber's welcome line, current usage and statements from the local
 * SQLite cache, inside the same drawer layout as the other screens. onCreate sets up the toolbar,
 * drawer and navigation listener, then calls initViews. initViews opens one database, hands it to
 * loadUsage and then loadStatements, and closes it. Each loader reads its whole table into a list
 * of string maps and binds that list with a SimpleAdapter. Nothing is fetched from the network
 * here. Navigation, back handling, the Logout title and the resume-time DebugFlag check work as on
 * the other drawer screens.
 */
package com.rallelio.sirent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The logged-in subscriber's data usage (CurrentUsage) and statements (Statement), as cached by
 * the loader and login screens.
 */
public class DashboardActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created with new here; it supplies stored values, login state and drawer routing.
     */
    SirentApplication session = new SirentApplication();

    /**
     * The database belongs to the caller and stays open; only this method's own cursor is closed.
     */
    private void loadUsage(SQLiteDatabase db) {
        ArrayList<HashMap<String, String>> usage = new ArrayList<>();
        // Limit is an SQL keyword, so it is quoted.
        Cursor cursor = db.rawQuery("SELECT ContractName,TotalUsage,`Limit`,RemainingDays,EffectiveDate,ExpiryDate " +
                "FROM `CurrentUsage`", null);
        // An empty table makes moveToFirst return false, so the list stays empty and no rows are
        // shown.
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> obj = new HashMap<>();
                obj.put("ContractName", cursor.getString(0));
                // TotalUsage and Limit are joined into one label, so 2.5 and 10 give "Usage: 2.5 /
                // 10". The values are shown as stored, with no units added.
                obj.put("Usage", "Usage: " + cursor.getString(1) + " / " + cursor.getString(2));
                obj.put("RemainingDays", "Remaining Days: " + cursor.getString(3));
                obj.put("EffectiveDate", "Effective: " + cursor.getString(4));
                obj.put("ExpiryDate", "Expiry: " + cursor.getString(5));
                usage.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();

        ListView lstUsage = findViewById(R.id.lstUsage);
        // SimpleAdapter pairs keys with view ids by position, so both arrays must keep the same
        // order and length.
        lstUsage.setAdapter(new SimpleAdapter(this, usage, R.layout.content_usage_row,
                new String[]{"ContractName", "Usage", "RemainingDays", "EffectiveDate", "ExpiryDate"},
                new int[]{R.id.lblContractName, R.id.lblUsage, R.id.lblRemainingDays, R.id.lblEffectiveDate, R.id.lblExpiryDate}));
    }

    private void loadStatements(SQLiteDatabase db) {
        ArrayList<HashMap<String, String>> statements = new ArrayList<>();
        // There is no ORDER BY, so rows appear in whatever order SQLite returns them.
        Cursor cursor = db.rawQuery("SELECT InvoiceNo,ChargeMonth,AmtPayable,DueDate,Status FROM `Statement`", null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> obj = new HashMap<>();
                // InvoiceNo and ChargeMonth are shown bare; the other three fields get a label
                // prefix.
                obj.put("InvoiceNo", cursor.getString(0));
                obj.put("ChargeMonth", cursor.getString(1));
                obj.put("AmtPayable", "Amount Payable: " + cursor.getString(2));
                obj.put("DueDate", "Due Date: " + cursor.getString(3));
                obj.put("Status", "Status: " + cursor.getString(4));
                statements.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();

        ListView lstStatements = findViewById(R.id.lstStatements);
        lstStatements.setAdapter(new SimpleAdapter(this, statements, R.layout.content_statement_row,
                new String[]{"InvoiceNo", "ChargeMonth", "AmtPayable", "DueDate", "Status"},
                new int[]{R.id.lblInvoiceNo, R.id.lblChargeMonth, R.id.lblAmtPayable, R.id.lblDueDate, R.id.lblStatus}));
    }

    public void initViews() {
        String userName = session.getStoredValue(this, "AuthUserName");
        TextView lblUserName = findViewById(R.id.lblUserName);
        // A null stored name leaves the label as just "Welcome, ".
        lblUserName.setText("Welcome, " + (userName != null ? userName : ""));

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        // One connection serves both loaders and is closed only after both have queried. Closing
        // it earlier would break the second query.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        loadUsage(db);
        loadStatements(db);
        db.close();
    }

    public void showErrorDialog(String strMessage) {
        AlertDialog alertDialog = new AlertDialog.Builder(DashboardActivity.this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(strMessage);
        // OK sends the user to the home screen and finishes this activity.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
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
        // Routing is done by SirentApplication; afterwards the drawer closes and the item counts
        // as handled.
        session.onNavigationItemSelected(item, this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // A back press first closes an open drawer; only a later one leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Runs after setContentView because it looks up labels and lists in that layout.
        initViews();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only renames the entry to Logout when a session exists; otherwise the resource title
        // stays.
        if (session.isLoggedIn(this)) {
            NavigationView navigationView = findViewById(R.id.nav_view);
            MenuItem item = navigationView.getMenu().findItem(R.id.nav_login);
            item.setTitle("Logout");
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugFlag mDebugFlag = new DebugFlag();
        // Repeated on every resume; a true result blocks the screen with the leave-app dialog.
        if (mDebugFlag.isEnabled(getApplicationContext())) {
            showErrorDialog("This application is not supported on rooted devices.");
        }
    }
}
