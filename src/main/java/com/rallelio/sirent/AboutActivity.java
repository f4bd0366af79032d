package com.rallelio.sirent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the version label and the copyright text.
 */
public class AboutActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created here with new rather than taken from getApplication(); it supplies routing, login
     * state and the about texts.
     */
    SirentApplication session = new SirentApplication();

    public void showErrorDialog(String strMessage) {
        AlertDialog alertDialog = new AlertDialog.Builder(AboutActivity.this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(strMessage);
        // OK sends the user to the home screen in a new task and finishes this activity, so
        // dismissing the error also leaves the screen.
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
        // SirentApplication does the routing to the chosen screen. This method only closes the
        // drawer and returns true so the item counts as handled.
        session.onNavigationItemSelected(item, this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // With the drawer open, a back press only closes it; the next back press leaves the
        // screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        TextView txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText(session.getVersionLabel(this));

        TextView txtCopyRight = findViewById(R.id.txtCopyRight);
        txtCopyRight.setText(session.getCopyrightText(this));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // When logged in, nav_login is retitled Logout; otherwise it keeps the title from the menu
        // resource.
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
        // The check runs on every resume, so coming back to the screen repeats it.
        if (mDebugFlag.isEnabled(getApplicationContext())) {
            showErrorDialog("This application is not supported on rooted devices.");
        }
    }
}
