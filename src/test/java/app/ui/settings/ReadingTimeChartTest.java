/*
 * Checks which two-hour window the reading-time chart names, by drawing the chart onto a canvas
 * that records each drawn string instead of painting it. drawnTexts builds a fresh chart for each
 * value array, measures and lays it out at 480 by 320, and then draws it. window formats the
 * expected label from the same string resource, so each assertion compares the first recorded text
 * with it.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.reader.res.R;

/** The reading-time chart names the two hours read most, as the window around them. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTimeChartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<String> drawnTexts(int[] values) {
        ReadingTimeChart chart = new ReadingTimeChart(context, null);
        chart.setValues(values);
        chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 480, 320);
        final List<String> texts = new ArrayList<>();
        // The anonymous canvas keeps every drawText string in drawing order, so the tests treat
        // index 0 as the window label.
        chart.draw(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    private String window(int from, int to) {
        return context.getString(R.string.personal__experience_view__preference_reading_time, from, to);
    }

    @Test
    public void thePeakIsTheBusiestPairOfHoursAndTiesKeepTheEarliest() {
        int[] values = new int[24];
        values[13] = 30;
        values[14] = 30;
        // The pair 13–14 totals 60, and so do 19–20 and 20–21. The tie goes to the earliest pair,
        // so the label reads 13 to 15.
        values[20] = 60;
        assertEquals(window(13, 15), drawnTexts(values).get(0));

        // a tie keeps the earlier pair; midnight closes the day with hour 0
        int[] tie = new int[24];
        tie[2] = 10;
        tie[9] = 10;
        // The pairs 1–2, 2–3, 8–9 and 9–10 each total 10. The earliest is 1–2, which is labelled 1
        // to 3.
        assertEquals(window(1, 3), drawnTexts(tie).get(0));
        int[] late = new int[24];
        late[23] = 5;
        late[0] = 50;
        // The pair 23–0 totals 55 and the pair 0–1 totals 50, so the window wraps past midnight
        // and reads 23 to 1.
        assertEquals(window(23, 1), drawnTexts(late).get(0));

        // nothing read: no window is named
        assertFalse(drawnTexts(new int[24]).get(0).contains(":00 and"));
    }
}
