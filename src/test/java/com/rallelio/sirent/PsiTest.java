/*
 * Checks the PSI list and PSI map screens against the readings the app loads when runLoader runs
 * first. The MapScreens helpers are used here in fixed ways. rows gives one string per row for a
 * view id, so regions.indexOf can pick a row by region name. tapRow and shownWindow give the info
 * window as a View whose labels are read. assertBand renders a single row through the list's
 * adapter and checks its value, its description and its background colour.
 */
package com.rallelio.sirent;

import static com.rallelio.sirent.MapScreens.googleMap;
import static com.rallelio.sirent.MapScreens.rows;
import static com.rallelio.sirent.MapScreens.show;
import static com.rallelio.sirent.MapScreens.shownWindow;
import static com.rallelio.sirent.MapScreens.tapRow;
import static com.rallelio.sirent.MapScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.util.List;

public class PsiTest extends AppTestBase {

    @Test
    public void psiRowsShowTheirBandAndARowTapOpensThePin() {
        runLoader();
        PSIActivity psi = show(PSIActivity.class);

        List<String> regions = rows(psi, R.id.lblLocation);
        assertEquals(5, regions.size());
        // Rows are found by region name, not by position, so the order of the list does not matter
        // here. For example, Central at 210 must read Very Unhealthy with colour #ff8000.
        assertBand(psi, regions.indexOf("Central"), "210", "Very Unhealthy", "#ff8000");
        assertBand(psi, regions.indexOf("South"), "120", "Unhealthy", "#e6e600");
        assertBand(psi, regions.indexOf("West"), "45", "Good", "#008000");
        assertEquals(5, psi.markerMap.size());
        // The pattern needs two-digit hours and minutes, then a word, then a day of one or two
        // digits, then a word and a four-digit year. \w matches only ASCII letters, digits and
        // underscore, so accented day or month names would not match.
        assertTrue(text(psi.getWindow().getDecorView(), R.id.txtLastUpdated)
                .matches("Last Updated: \\d\\d:\\d\\d, \\w+, \\d{1,2} \\w+ \\d{4}"));

        View window = tapRow(psi, regions.indexOf("Central"));
        // Tapping Central's row must leave the camera target exactly on Central's pin coordinates.
        assertEquals(new LatLng(1.368772, 103.810910), googleMap(psi).getCameraPosition().target);
        assertEquals("210", text(window, R.id.lblPSIValue));
        assertEquals("Very Unhealthy", text(window, R.id.lblPSIDesc));

        psi.findViewById(R.id.btnFullView).performClick();
        // The started intent only has to build as PSIMapActivity; nothing on that screen is
        // checked.
        open(PSIMapActivity.class, nextScreen());
    }

    @Test
    public void psiMapShowsThePinsWithTheirInfoWindowsAndCloseOpensPsi() throws Exception {
        runLoader();
        PSIMapActivity map = show(PSIMapActivity.class);

        assertEquals(5, map.markers.size());
        for (Marker pin : map.markers.values()) {
            // Only the South pin opens its window, so the window read next is South's.
            if ("South".equals(pin.getTitle())) pin.showInfoWindow();
        }
        View window = shownWindow(map);
        assertEquals("120", text(window, R.id.lblPSIValue));
        assertEquals("Unhealthy", text(window, R.id.lblPSIDesc));

        map.findViewById(R.id.btnClose).performClick();
        open(PSIActivity.class, nextScreen());
    }

    private static void assertBand(PSIActivity psi, int position, String value, String description, String colour) {
        ListView list = psi.findViewById(R.id.listview);
        // A null convertView makes the adapter build a fresh row, so the row is checked without
        // the ListView laying it out.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(value, text(row, R.id.lblPSIValue));
        assertEquals(description, text(row, R.id.lblPSIDesc));
        GradientDrawable background = (GradientDrawable) row.findViewById(R.id.bgColor).getBackground();
        // The background is cast to GradientDrawable, so bgColor must carry one. getColor gives a
        // ColorStateList, and its default colour is compared with the parsed hex. For example,
        // #008000 parses to 0xFF008000, with full alpha.
        assertEquals(Color.parseColor(colour), background.getColor().getDefaultColor());
    }
}
