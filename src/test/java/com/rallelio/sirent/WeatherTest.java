/*
 * Checks the weather list after the loader runs. It expects five areas in alphabetical order with
 * their forecast texts, five markers, and a last-updated line. A tap on a row must show Bedok's
 * info window.
 */
package com.rallelio.sirent;

import static com.rallelio.sirent.MapScreens.rows;
import static com.rallelio.sirent.MapScreens.show;
import static com.rallelio.sirent.MapScreens.tapRow;
import static com.rallelio.sirent.MapScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.util.List;

public class WeatherTest extends AppTestBase {

    @Test
    public void weatherListsTheAreasWithTheirForecastAndARowTapOpensThePin() {
        runLoader();
        WeatherActivity weather = show(WeatherActivity.class);

        assertEquals(List.of("Ang Mo Kio", "Bedok", "Bukit Timah", "Changi", "Jurong West"), rows(weather, R.id.lblLocation));
        assertEquals(List.of("Partly Cloudy (Day)", "Light Rain", "Thundery Showers", "Cloudy", "Fair (Day)"),
                rows(weather, R.id.lblForecast));
        assertEquals(5, weather.markerMap.size());
        // This uses the same timestamp pattern as the PSI screen, so both screens must write the
        // time the same way.
        assertTrue(text(weather.getWindow().getDecorView(), R.id.txtLastUpdated)
                .matches("Last Updated: \\d\\d:\\d\\d, \\w+, \\d{1,2} \\w+ \\d{4}"));

        // Row 1 is Bedok in the order above.
        View window = tapRow(weather, 1);
        assertEquals("Bedok", text(window, R.id.lblTitle));
        assertEquals("Light Rain", text(window, R.id.lblForecast));
    }
}
