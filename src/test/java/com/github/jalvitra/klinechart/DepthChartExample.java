/*
 * Renders a sample depth chart under Robolectric's native graphics and saves it as a PNG.
 * drawDepthChart builds the view on the test application context and hands it six bid levels and
 * six ask levels built by levels. It then measures and lays the view out at 800 by 480, draws it
 * into a bitmap of the same size, and compresses that bitmap to a file.
 */
package com.github.jalvitra.klinechart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The library used as an app uses it: a depth chart made in code, fed with bids and asks, and drawn
 * to target/depth-chart.png. Not a test: run it with {@code mvn -B test -Dtest=DepthChartExample}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DepthChartExample {

    @Test
    public void drawDepthChart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KLineDeepChartView chart = new KLineDeepChartView(context);
        chart.setLeftData(levels(new float[][]{{99.0f, 42}, {99.2f, 35}, {99.4f, 27}, {99.6f, 18}, {99.8f, 9}, {100.0f, 3}}));
        chart.setRightData(levels(new float[][]{{100.2f, 4}, {100.4f, 12}, {100.6f, 20}, {100.8f, 31}, {101.0f, 38}, {101.2f, 50}}));

        // Measuring and laying out first gives the view its 800 by 480 size; without these calls
        // its width and height are still zero when it draws.
        chart.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 800, 480);
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));

        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/depth-chart.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Depth chart written to " + png.getAbsolutePath());
    }

    /**
     * Each row is one level: element 0 goes to num and element 1 to value, and the list keeps the
     * rows' order.
     */
    private static List<KLineDeepEntity> levels(float[][] priceAndDepth) {
        List<KLineDeepEntity> list = new ArrayList<>();
        for (float[] level : priceAndDepth) {
            KLineDeepEntity entity = new KLineDeepEntity();
            entity.num = level[0];
            entity.value = level[1];
            list.add(entity);
        }
        return list;
    }
}
