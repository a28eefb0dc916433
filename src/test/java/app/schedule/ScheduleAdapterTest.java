/*
 * Runs ScheduleAdapter's search filter on the calling thread over two rows whose channel and
 * programme names use Turkish i forms, and reads each result as the rows' mediaNo values.
 */
package app.schedule;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAdapterTest {
    final ScheduleAdapter adapter = new ScheduleAdapter(Robolectric.buildActivity(android.app.Activity.class).get(), Arrays.asList(
            new ScheduleItem("1", "İzmir TV", "", "Akşam Haberleri", "20:00", "21:00", "60 min"),
            new ScheduleItem("2", "Radyo", "", "Işıklar", "20:00", "22:00", "120 min")), false);

    String search(String query) {
        ScheduleAdapter.ScheduleFilter filter = adapter.new ScheduleFilter();
        filter.publishResults(query, filter.performFiltering(query));
        return adapter.schedules.stream().map(s -> s.mediaNo).collect(Collectors.joining(","));
    }

    @Test
    public void searchMatchesChannelOrProgrammeWithDottedAndDotlessIAlike() {
        assertEquals("1", search("IZMIR"));
        assertEquals("1", search("haber"));
        // Builds "IŞIKLAR", which matches "Işıklar" once both are lower-cased the Turkish way.
        assertEquals("2", search("ISIKLAR".replace('S', 'Ş')));
        // "r" occurs in both rows, so matching is by substring.
        assertEquals("1,2", search("r"));
        assertEquals("", search("zzz"));
        // Null brings back both rows.
        assertEquals("1,2", search(null));
    }
}
