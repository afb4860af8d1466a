/*
 * Checks KLineDeepChartView by drawing it under Robolectric's native graphics, then reading back
 * bitmap pixels and the texts the view paints. Every test starts from laidOut, which gives an 800
 * by 480 view. draw renders into a fresh bitmap through a Canvas that records each drawText string
 * into texts, and marker then takes what follows the first nine labels. Touches go through
 * dispatchTouchEvent at a fixed y of 100, and longPress advances the main looper by the long-press
 * timeout so the view sees a held press. assertHalf compares a pixel with the midpoint of two
 * colours.
 */
package com.github.jalvitra.klinechart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KLineDeepChartViewTest {

    private static final int W = 800;
    private static final int H = 480;

    /**
     * Bids peak at depth 40 and asks at 50, so with both lists set the shared maximum is 50.
     */
    private static final List<KLineDeepEntity> BIDS = levels(99.0f, 40, 99.2f, 35, 99.4f, 30, 99.6f, 20, 99.8f, 10);
    private static final List<KLineDeepEntity> ASKS = levels(100.2f, 5, 100.4f, 25, 100.6f, 50);

    private final Context context = RuntimeEnvironment.getApplication();
    /** Every text that the last draw painted, in order. */
    private final List<String> texts = new ArrayList<>();

    @Test
    public void createdInCodePaintsResourceColours() {
        KLineDeepChartView chart = laidOut();
        Bitmap bitmap = draw(chart);
        int background = context.getColor(R.color.chart_background);
        assertEquals(background, bitmap.getPixel(100, 100));
        // A hairline on x = 160 covers half of pixel 160.
        assertHalf(context.getColor(R.color.chart_grid_line), background, bitmap.getPixel(160, 100));
    }

    @Test
    public void dataDrawsCurvesBandsAndLabels() {
        KLineDeepChartView chart = laidOut();
        chart.setLeftData(BIDS);
        chart.setRightData(ASKS);
        Bitmap bitmap = draw(chart);
        int background = context.getColor(R.color.chart_background);
        // Pixels low in each half are expected to blend that side's colour evenly with the
        // background: x 50 for the bids and x 600 for the asks.
        assertHalf(context.getColor(R.color.chart_green), background, bitmap.getPixel(50, 420));
        assertHalf(context.getColor(R.color.chart_red), background, bitmap.getPixel(600, 420));
        assertEquals(context.getColor(R.color.chart_green), bitmap.getPixel(3, (int) chart.getY(40)));
        // Two titles come first, then the first and last bid prices and the last ask price, then
        // four depth labels stepping down from the maximum 50 by a quarter of it, 12.5.
        assertEquals(Arrays.asList("买", "卖", "99.0", "99.8", "100.6", "50.0", "37.5", "25.0", "12.5"), texts);
    }

    @Test
    public void emptyListsLeaveTheirLabelsBlank() {
        KLineDeepChartView chart = laidOut();
        chart.setLeftData(BIDS);
        chart.setRightData(Collections.emptyList());
        draw(chart);
        // Indices 2 to 4 hold the three price labels; an empty list blanks the label taken from
        // it, and the other side's labels stay.
        assertEquals(Arrays.asList("99.0", "99.8", ""), texts.subList(2, 5));
        chart.setLeftData(Collections.emptyList());
        draw(chart);
        assertEquals(Arrays.asList("", "", ""), texts.subList(2, 5));
    }

    @Test
    public void longPressMarksThePressedPointAndMoveFollows() {
        KLineDeepChartView chart = laidOut();
        chart.setLeftData(BIDS);
        chart.setRightData(ASKS);
        longPress(chart, 250);
        Bitmap bitmap = draw(chart);
        // A press at x 250 selects the fourth bid, 99.6 at depth 20, which matches the index 3
        // that setShowIndex(250) gives further down.
        assertEquals(Arrays.asList("99.6", "20.0"), marker());
        assertEquals(context.getColor(R.color.chart_green), bitmap.getPixel(240, (int) chart.getY(20)));

        touch(chart, MotionEvent.ACTION_MOVE, 650);
        bitmap = draw(chart);
        // A move without lifting keeps the marker and carries it onto the asks, here to the second
        // level, 100.4 at depth 25.
        assertEquals(Arrays.asList("100.4", "25.0"), marker());
        assertEquals(context.getColor(R.color.chart_red), bitmap.getPixel(533, (int) chart.getY(25)));
    }

    @Test
    public void liftCancelAndSecondFingerClearTheMarker() {
        KLineDeepChartView chart = laidOut();
        chart.setLeftData(BIDS);
        // Lift and cancel are each checked after their own fresh long press.
        for (int action : new int[]{MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL}) {
            longPress(chart, 100);
            touch(chart, action, 100);
            draw(chart);
            assertEquals(Collections.emptyList(), marker());
        }
        longPress(chart, 100);
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[1].x = 300;
        long now = SystemClock.uptimeMillis();
        // The action carries pointer index 1 in its index bits, so the view sees a second finger
        // land while the first is still held at x 100.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        draw(chart);
        assertEquals(Collections.emptyList(), marker());
    }

    @Test
    public void longPressOnAHalfWithNoDataMarksNothing() {
        KLineDeepChartView chart = laidOut();
        chart.setLeftData(BIDS);
        longPress(chart, 600);
        draw(chart);
        // With only bids set, a press at x 600 on the ask half finds no level to mark.
        assertEquals(Collections.emptyList(), marker());
    }

    @Test
    public void pressesPastTheEdgesMarkTheEndPoints() {
        KLineDeepChartView chart = laidOut();
        chart.setLeftData(BIDS);
        chart.setRightData(ASKS);
        longPress(chart, 10);
        // Moves outside the view clamp to the nearest end: x -50 gives the first bid and x 800
        // gives the last ask.
        touch(chart, MotionEvent.ACTION_MOVE, -50);
        draw(chart);
        assertEquals(Arrays.asList("99.0", "40.0"), marker());
        touch(chart, MotionEvent.ACTION_MOVE, W);
        draw(chart);
        assertEquals(Arrays.asList("100.6", "50.0"), marker());
    }

    @Test
    public void restyleChangesBackgroundAndGrid() {
        KLineDeepChartView chart = laidOut();
        chart.setBackgroundColor(Color.BLACK);
        chart.setGridPaintColor(Color.WHITE);
        Bitmap bitmap = draw(chart);
        assertEquals(Color.BLACK, bitmap.getPixel(100, 100));
        assertHalf(Color.WHITE, Color.BLACK, bitmap.getPixel(160, 100));
    }

    @Test
    public void maxValueScaleAndIndexMapping() {
        KLineDeepChartView chart = laidOut();
        // With no data and no maximum set, getY(25) is 0; after setMaxValue(100), depth 25 maps to
        // y 330.
        assertEquals(0f, chart.getY(25), 0f);
        chart.setMaxValue(100);
        assertEquals(100f, chart.getMaxValue(), 0f);
        assertEquals(330f, chart.getY(25), 0.01f);

        chart.setLeftData(BIDS);
        chart.setRightData(ASKS);
        chart.setShowIndex(250);
        assertEquals(3, chart.getIndex());
        chart.setShowIndex(W / 2f);
        // The view's middle, x 400, maps to index 0.
        assertEquals(0, chart.getIndex());
    }

    @Test
    public void sharedMaxValueFollowsTheWinningSide() {
        KLineDeepChartView chart = laidOut();
        chart.setLeftData(BIDS);
        assertEquals(40f, chart.getMaxValue(), 0f);
        chart.setRightData(ASKS);
        assertEquals(50f, chart.getMaxValue(), 0f);
        chart.setLeftData(levels(99f, 60f));
        assertEquals(60f, chart.getMaxValue(), 0f);
        chart.setLeftData(BIDS);
        // Restoring the bids drops the maximum back to 50, so the maximum is recomputed from both
        // sides on each set rather than only ever growing.
        assertEquals(50f, chart.getMaxValue(), 0f);
        chart.setRightData(levels(100.2f, 5f));
        // A single ask of 5 leaves the bids' 40 as the larger side.
        assertEquals(40f, chart.getMaxValue(), 0f);
    }

    private KLineDeepChartView laidOut() {
        KLineDeepChartView chart = new KLineDeepChartView(context);
        chart.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, W, H);
        return chart;
    }

    private Bitmap draw(KLineDeepChartView chart) {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // Clearing first leaves texts holding only this draw's strings; only this drawText
        // overload is recorded.
        texts.clear();
        chart.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return bitmap;
    }

    private void longPress(KLineDeepChartView chart, float x) {
        touch(chart, MotionEvent.ACTION_DOWN, x);
        // Running the main looper's tasks that fall due within the long-press timeout lets the
        // view's long-press handling fire while the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
    }

    private void touch(KLineDeepChartView chart, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, y is 100 and meta state is 0, so only the action and
        // x vary between calls.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    /** The long press marker's texts: what the last draw painted after the title and axis labels. */
    private List<String> marker() {
        // The copy is needed because subList is a view, and the next draw's texts.clear() would
        // invalidate it.
        return new ArrayList<>(texts.subList(9, texts.size()));
    }

    private static void assertHalf(int top, int bottom, int pixel) {
        // Shifts 0, 8 and 16 cover blue, green and red, so alpha is not compared. For 0xff over
        // 0x00 the expected channel is 127, and values from 124 to 130 pass.
        for (int shift = 0; shift < 24; shift += 8) {
            int expected = (((top >> shift) & 0xff) + ((bottom >> shift) & 0xff)) / 2;
            assertTrue(Integer.toHexString(pixel), Math.abs(((pixel >> shift) & 0xff) - expected) <= 3);
        }
    }

    private static List<KLineDeepEntity> levels(float... numAndValue) {
        List<KLineDeepEntity> list = new ArrayList<>();
        // Arguments are read in pairs, num then value, so an odd count throws on the last element.
        for (int i = 0; i < numAndValue.length; i += 2) {
            KLineDeepEntity entity = new KLineDeepEntity();
            entity.num = numAndValue[i];
            entity.value = numAndValue[i + 1];
            list.add(entity);
        }
        return list;
    }
}
