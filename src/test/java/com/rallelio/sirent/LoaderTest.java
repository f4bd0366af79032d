package com.rallelio.sirent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoaderTest extends AppTestBase {


    @Test
    public void startUpFillsTheCacheAndOpensLoginWhenLoggedOut() {
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        assertEquals("VER. 3.1", ((TextView) loader.findViewById(R.id.txtVersion)).getText().toString());

        LoginActivity login = open(LoginActivity.class, waitForScreen());

        assertEquals("Keppel station intermittent", ((TextView) login.findViewById(R.id.lblSubject)).getText().toString());
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        assertEquals(6, DatabaseUtils.queryNumEntries(db, "Sensors"));
        assertEquals(5, DatabaseUtils.queryNumEntries(db, "PSI"));
        assertEquals(5, DatabaseUtils.queryNumEntries(db, "Weather"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "StatusAlert"));
        assertTrue(new SirentApplication().getStoredValue(app, "SiReNT_WeatherLastUpdated") != null);
    }
}
