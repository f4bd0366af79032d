/*
 * Static helpers for the tests of screens that pair a map with a list. They build a screen with
 * setup and idle the main looper so posted work, such as the map arriving, runs. They draw each
 * list row through its adapter to read a label, tap a row and return the view then placed in the
 * map container, and fetch the GoogleMap from the screen's SupportMapFragment.
 */
package com.rallelio.sirent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** What the map-and-list screens' tests share: opening a screen, reading its rows, tapping one. */
final class MapScreens {
    private MapScreens() {
    }

    /** Opens a screen as the drawer or a button would, and lets its map arrive. */
    static <T extends Activity> T show(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** One label of every row of the screen's list, as its adapter draws them. */
    static List<String> rows(Activity screen, int label) {
        ListView list = screen.findViewById(R.id.listview);
        List<String> texts = new ArrayList<>();
        // Every row is drawn fresh through getView with no recycled view, so rows are read even if
        // the ListView hasn't laid them out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(list.getAdapter().getView(i, null, list), label));
        }
        return texts;
    }

    /** Taps a row of the screen's list and returns the info window then shown on its map. */
    static View tapRow(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.listview);
        // The row's own drawn view is passed to the click, and the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shownWindow(screen);
    }

    /** The info window shown in the screen's map view. */
    static View shownWindow(Activity screen) {
        // The map container's first child is taken as the shown window; it is null when the
        // container has no children.
        return ((ViewGroup) screen.findViewById(R.id.map)).getChildAt(0);
    }

    /** The screen's map, handed over by its map fragment as it is to the screen. */
    static GoogleMap googleMap(AppCompatActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers through the looper, so the looper is idled before the array is
        // read; map[0] stays null if no map arrived.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
