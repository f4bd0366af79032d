/*
 * Tests the navigation drawer the app's screens share. It checks which screen each drawer item
 * starts when logged out and when logged in, and that the login item's title becomes Logout. It
 * also covers a logout confirmed in an AlertDialog, both when the portal answers and when it
 * returns an empty body. Items are selected by calling the screen's listener with the drawer
 * menu's own item, and the started intent is read with nextScreen.
 */
package com.rallelio.sirent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

public class NavigationTest extends AppTestBase {

    /**
     * The listener is the screen itself, so it is cast to Activity to reach the drawer. The item
     * comes from the drawer's real menu and carries its id.
     */
    private static MenuItem item(NavigationView.OnNavigationItemSelectedListener screen, int id) {
        NavigationView drawer = ((android.app.Activity) screen).findViewById(R.id.nav_view);
        return drawer.getMenu().findItem(id);
    }

    /** Taps a drawer item on the screen and checks the screen it opens. */
    private void assertOpens(NavigationView.OnNavigationItemSelectedListener screen, int id, Class<?> next) {
        // Each call consumes one started intent, so items are checked one at a time.
        screen.onNavigationItemSelected(item(screen, id));
        assertEquals(next.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void theDrawerItemsOpenTheirScreensWhenLoggedOut() {
        // No login is stored, so home, VRS and the login item all lead to the login screen.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertOpens(about, R.id.nav_stations, StationsActivity.class);
        assertOpens(about, R.id.nav_psi, PSIActivity.class);
        assertOpens(about, R.id.nav_weather, WeatherActivity.class);
        assertOpens(about, R.id.nav_about, AboutActivity.class);
        assertOpens(about, R.id.nav_login, LoginActivity.class);
        assertOpens(about, R.id.nav_home, LoginActivity.class);
        assertOpens(about, R.id.nav_vrs, LoginActivity.class);
    }

    @Test
    public void whenLoggedInHomeAndVrsOpenAndTheLoginItemReadsLogout() {
        DashboardActivity dashboard = login("SR10025", "kopi-8841");
        // The menu is invalidated and the looper idled, so a title set while the menu is prepared
        // is in place before it is read.
        dashboard.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Logout", item(dashboard, R.id.nav_login).getTitle().toString());
        assertOpens(dashboard, R.id.nav_home, DashboardActivity.class);
        assertOpens(dashboard, R.id.nav_vrs, VRSActivity.class);
    }

    @Test
    public void logoutAfterConfirmClearsTheLoginAndOpensLogin() {
        DashboardActivity dashboard = login("SR10025", "kopi-8841");

        // While logged in, the login item asks for confirmation before anything is sent.
        dashboard.onNavigationItemSelected(item(dashboard, R.id.nav_login));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout request runs off the main thread, so the test waits for the next screen to
        // start.
        Intent next = waitForScreen();

        SirentApplication session = new SirentApplication();
        assertFalse(session.isLoggedIn(app));
        assertNull(session.getAuthId(app));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aLogoutWithoutAReadableReplyShowsAnErrorAndKeepsTheLogin() throws IOException {
        DashboardActivity dashboard = login("SR10025", "kopi-8841");
        // Started after login, so the login used the default portal; from here every request, the
        // logout included, gets an empty 200 reply.
        serveEverywhere("");

        dashboard.onNavigationItemSelected(item(dashboard, R.id.nav_login));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until a new dialog replaces the confirmation.
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm);

        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Error", title.getText().toString());
        // The failed logout keeps the stored login and starts no screen.
        assertTrue(new SirentApplication().isLoggedIn(app));
        assertNull(nextScreen());
    }
}
