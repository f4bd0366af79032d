/*
 * Checks the subscriber dashboard, the About screen and the two web pages reached from the login
 * screen, by building each activity under Robolectric and reading its views directly. The three
 * static helpers look a view up by id, cast it to TextView or ListView, and read its text, its row
 * count or one row item. Each row item is a map keyed by column name. assertPageAndBack serves
 * both web-page tests: it checks the web view's last loaded URL and the title, then clicks close
 * and expects LoginActivity to be the next screen started.
 */
package com.rallelio.sirent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class PagesTest extends AppTestBase {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The adapter item is cast to Map, so this throws ClassCastException if a list holds other
     * item types. The keys are the column names the dashboard rows use, such as ContractName or
     * Status.
     */
    private static Map<?, ?> row(Activity screen, int list, int position) {
        return (Map<?, ?>) ((ListView) screen.findViewById(list)).getAdapter().getItem(position);
    }

    private static int rows(Activity screen, int list) {
        return ((ListView) screen.findViewById(list)).getAdapter().getCount();
    }

    /** Checks the page the screen shows, then that close opens the login screen. */
    private void assertPageAndBack(PagesActivity page, String path, String title) {
        // The URL is built as the portal's URL, then /sirent/, then the path. For the privacy page
        // that gives the portal URL followed by /sirent/Privacy. The shadow keeps only the last
        // loadUrl, so an earlier load does not count.
        assertEquals(portal.url() + "/sirent/" + path,
                shadowOf((WebView) page.findViewById(R.id.Web1)).getLastLoadedUrl());
        assertEquals(title, text(page, R.id.lblTitle));
        page.findViewById(R.id.btnClose).performClick();
        // The intent nextScreen returns must name LoginActivity, so close has to start the login
        // screen rather than only finish this page.
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void theDashboardListsTheSubscribersUsageAndStatements() {
        DashboardActivity dashboard = login("SR10025", "kopi-8841");

        assertEquals("Welcome, LIM.WEIMING", text(dashboard, R.id.lblUserName));
        assertEquals(2, rows(dashboard, R.id.lstUsage));
        assertEquals("VRS Standard 12M", row(dashboard, R.id.lstUsage, 0).get("ContractName"));
        // Usage and Status are compared as whole display strings, so any change in their label
        // wording or number format fails here.
        assertEquals("Usage: 148.5 / 500", row(dashboard, R.id.lstUsage, 0).get("Usage"));
        assertEquals(2, rows(dashboard, R.id.lstStatements));
        assertEquals("INV-2025-0518", row(dashboard, R.id.lstStatements, 1).get("InvoiceNo"));
        assertEquals("Status: Unpaid", row(dashboard, R.id.lstStatements, 1).get("Status"));
    }

    @Test
    public void aboutShowsTheVersionAndCopyright() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("VER. 3.1", text(about, R.id.txtVersion));
        assertTrue(text(about, R.id.txtCopyRight).startsWith("SiReNT V3.1\n\u00A9"));
    }

    @Test
    public void aPageShowsTheSitePageAndClosesBackToLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The privacy page is reached through a link whose text is Privacy Policy. The
        // vulnerability page below has its own view to click.
        LoginTest.clickLink(login, "Privacy Policy");

        assertPageAndBack(open(PagesActivity.class, nextScreen()), "Privacy", "Privacy Statement");
    }

    @Test
    public void reportVulnerabilityShowsItsPageAndClosesBackToLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txtReportVulnerability).performClick();

        // ReportVulnerability goes through the same helper as PagesActivity, so it must hold the
        // same Web1, lblTitle and btnClose ids.
        assertPageAndBack(open(ReportVulnerability.class, nextScreen()), "ReportVulnerability", "Report Vulnerability");
    }
}
