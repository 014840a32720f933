package com.solvovan.primetime;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: does the launcher's and the Wear host's part and no more, and writes a picture of
 * what each shows into target/. Run with `mvn -q test -Dtest=Start`. Phone and watch run apart, as
 * on real devices, so each side starts in its own test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void phone() throws IOException {
        Activity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        write(picture, "target/config.png");
    }

    @Test
    public void watch() throws IOException {
        // The watch's clock and screen: the current time, and a round 320 px face.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        RuntimeEnvironment.setQualifiers("w320dp-h320dp-round");
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        BitmapHolder holder = new BitmapHolder(metrics.widthPixels, metrics.heightPixels);
        CanvasWatchFaceService.Engine engine = holder.startWatchFace();
        engine.onVisibilityChanged(true);
        write(holder.bitmap, "target/watchface.png");
        engine.onAmbientModeChanged(true);
        write(holder.bitmap, "target/watchface-ambient.png");
    }

    private static void write(Bitmap bitmap, String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
