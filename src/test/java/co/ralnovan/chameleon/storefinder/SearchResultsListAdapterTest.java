/*
 * Binds one row per distance through real view holders of the search results adapter and compares
 * the distance text each shows. The values sit at the boundaries of the unit and rounding rules.
 * Every row uses the same store, and only the distance in metres differs.
 */
package co.ralnovan.chameleon.storefinder;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.ralnovan.chameleon.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsListAdapterTest {

    @Test
    public void distancesRoundUpInMetresBelowAKilometreToOneDecimalUpTo20KmAndBlankBeyond1000Km() {
        // 412.3 and 999.2 round up to whole metres (413 m, 1000 m), 1234 becomes 1.3 km, 25001
        // becomes 26 km, and 1000001 shows an empty string.
        float[] metres = {412.3f, 999.2f, 1234f, 20000f, 25001f, 1000001f};
        List<StoreDistance> rows = new ArrayList<>();
        for (float distance : metres) {
            Store store = new Store("Shop", "1 Road", "", "Town", "T1", "", "", "",
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), 0, 0, "S");
            rows.add(new StoreDistance(distance, new Location(LocationManager.GPS_PROVIDER), store));
        }
        SearchResultsListAdapter adapter = new SearchResultsListAdapter();
        adapter.setDataSet(rows);
        FrameLayout parent = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().get());

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // A new holder is made for each position, so no text left from an earlier bind can
            // pass the check.
            SearchResultsListAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            shown.add(((TextView) holder.itemView.findViewById(R.id.distance_to_store)).getText().toString());
        }
        List<String> expected = new ArrayList<>();
        Collections.addAll(expected, "413 m", "1000 m", "1.3 km", "20 km", "26 km", "");
        assertEquals(expected, shown);
    }
}
