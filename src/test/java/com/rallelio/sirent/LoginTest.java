package com.rallelio.sirent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /** Taps the link with the given words in the login screen's privacy and terms line. */
    static void clickLink(LoginActivity login, String words) {
        TextView line = login.findViewById(R.id.txtPrivacyTerms);
        Spanned text = (Spanned) line.getText();
        // Finds the first occurrence of the words and taps the first clickable span over that
        // range.
        int start = text.toString().indexOf(words);
        text.getSpans(start, start + words.length(), ClickableSpan.class)[0].onClick(line);
    }

    private void assertPage(String pageId, String title) {
        // Consumes one started screen, so pages must be checked in the order they were opened.
        Intent intent = nextScreen();
        assertEquals(PagesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(pageId, intent.getStringExtra("PageId"));
        assertEquals(title, intent.getStringExtra("Title"));
        // Each page screen must carry its page id, its title and LoginActivity under BackBtn.
        assertEquals("LoginActivity", intent.getStringExtra("BackBtn"));
    }

    @Test
    public void loginStoresTheSubscribersStatementsAndUsageAndOpensTheDashboard() {
        // Signs in through the loader, as a user starting the app would; the counts below are that
        // subscriber's rows in the default portal.
        login("SR10025", "kopi-8841");

        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "Statement"));
        assertEquals("Unpaid", DatabaseUtils.stringForQuery(db,
                "SELECT Status FROM Statement WHERE InvoiceNo = 'INV-2025-0518'", null));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "CurrentUsage"));
        // Limit is quoted with backticks because LIMIT is an SQL keyword.
        assertEquals("500", DatabaseUtils.stringForQuery(db,
                "SELECT `Limit` FROM CurrentUsage WHERE ContractName = 'VRS Standard 12M'", null));
        SirentApplication session = new SirentApplication();
        assertTrue(session.isLoggedIn(app));
        assertEquals("SR10025", session.getAuthId(app));
    }

    @Test
    public void aSecondLoginFetchesTheNewSubscribersData() {
        LoginActivity login = open(LoginActivity.class, runLoader());
        signIn(login, "SR10025", "kopi-8841");
        open(DashboardActivity.class, waitForScreen());

        // back on the login screen
        signIn(login, "SR10031", "teh-5207");
        // The first login screen is still alive, so it is reused as if the user came back to it.
        // The statement row read afterwards shows the second subscriber's data replaced the
        // first's.
        open(DashboardActivity.class, waitForScreen());

        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        assertEquals("INV-2025-0527", DatabaseUtils.stringForQuery(db, "SELECT InvoiceNo FROM Statement", null));
        assertEquals("31", new SirentApplication().getAuthUserId(app));
    }

    @Test
    public void aFailedLoginShowsThePortalsMessage() {
        LoginActivity login = open(LoginActivity.class, runLoader());

        // Tapped with both fields empty; the test waits because the message may only appear after
        // a background round trip.
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> !text(login, R.id.lblErrorMessage).isEmpty());
        assertEquals("Please enter your Subscription ID and Token.", text(login, R.id.lblErrorMessage));

        ((EditText) login.findViewById(R.id.txtUserID)).setText("SR10025");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("kopi-0000");
        login.findViewById(R.id.btnLogin).performClick();
        // Waited on by exact text, because the earlier message still shows while the request runs.
        waitFor(() -> text(login, R.id.lblErrorMessage).equals("Invalid Token."));

        assertNull(nextScreen());
        // No stored login is left after the failure.
        assertNull(new SirentApplication().getAuthId(app));
    }

    @Test
    public void theLoginScreenShowsTheStatusAlertAndCopyright() {
        LoginActivity login = open(LoginActivity.class, runLoader());

        assertEquals("Alert", text(login, R.id.lblSeverity));
        assertEquals("Keppel station intermittent", text(login, R.id.lblSubject));
        assertTrue(text(login, R.id.txtCopyRight).startsWith("SiReNT V3.1\n"));
    }

    @Test
    public void theLinksOpenTheirPages() {
        // Built directly, since the links don't need the cache the loader fills.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        login.findViewById(R.id.btnGetStarted).performClick();
        assertPage("Subscribe", "Subscribing to SiReNT");
        clickLink(login, "Privacy Policy");
        assertPage("Privacy", "Privacy Statement");
        clickLink(login, "Terms of Use");
        assertPage("Terms", "Terms of Use");
        login.findViewById(R.id.txtReportVulnerability).performClick();
        assertEquals(ReportVulnerability.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void theTokenIsStoredEncryptedAndReadBack() {
        SirentApplication session = new SirentApplication();
        session.saveCredentials(app, "sr10025", "kopi-8841");

        // Read raw from the preferences file to show the plain token isn't stored as typed, while
        // getAuthCred still returns it.
        String stored = app.getSharedPreferences("SiReNTSharedData", Context.MODE_PRIVATE).getString("AuthCred", null);
        assertFalse(stored.contains("kopi-8841"));
        assertEquals("kopi-8841", session.getAuthCred(app));
    }
}
