/*
 * Drives the watch face as the Wear host would: BitmapHolder creates the engine, and the tests
 * call its visibility, ambient, property and inset callbacks, send broadcasts, and put items on
 * the data client. Each assertion reads the latest frame, either through Robolectric's
 * ShadowCanvas draw history (text, lines, round rects) or, in native graphics mode, through pixels
 * of the holder's bitmap. Several tests change the default time zone, and restoreZone puts it back
 * after each one. Line indices depend on a fixed draw order: the sixty ticks come first, then the
 * hour, minute and seconds hands.
 */
package com.solvovan.primetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.text.format.DateUtils;
import android.view.WindowInsets;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** PTWatchFace started and driven as the Wear host does: service, engine, surface, broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round")
public class PTWatchFaceTest {
    /**
     * The number of tick lines drawn before the hands, used to index the hands in the line
     * history.
     */
    private static final int TICKS = 60;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final BitmapHolder holder = new BitmapHolder(320, 320);
    /**
     * The zone in effect before each test, captured when the test instance is made.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // The default zone is JVM-wide, so without this a changed zone would leak into later
        // tests.
        TimeZone.setDefault(defaultZone);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowCanvas frame() {
        // Always the canvas of the most recent lockCanvas, so callers must draw at least one frame
        // first.
        return shadowOf(holder.frame);
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < frame().getTextHistoryCount(); i++) {
            texts.add(frame().getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** The hour hand is the first line after the sixty ticks. */
    private ShadowCanvas.LinePaintHistoryEvent hourHand() {
        // Ticks take indices 0 to 59, so index 60 is the hour hand.
        return frame().getDrawnLine(TICKS);
    }

    /** Asserts that the hour hand of the latest frame shows the current time in the zone. */
    private void assertHourHandIn(TimeZone zone) {
        Calendar now = Calendar.getInstance(zone);
        // HOUR runs from 0 to 11, so at 3:30 the angle is (3 + 0.5) / 6 * pi = 7pi/12, or 105
        // degrees clockwise from twelve.
        double expected = (now.get(Calendar.HOUR) + now.get(Calendar.MINUTE) / 60.0) / 6 * Math.PI;
        // Coordinates are relative to the dial centre, with y pointing down, so atan2(x, -y)
        // measures clockwise from twelve o'clock.
        double drawn = Math.atan2(hourHand().stopX, -hourHand().stopY);
        // IEEEremainder wraps the difference into [-pi, pi], so 2pi and 0 agree; 0.02 radians is
        // about 1.1 degrees of slack.
        assertEquals(zone.getID(), 0, Math.IEEEremainder(drawn - expected, 2 * Math.PI), 0.02);
    }

    /** A zone in which the current time is the given seconds and milliseconds past the hour. */
    private static TimeZone zoneAtPastTheHour(long millisPastTheHour) {
        long now = System.currentTimeMillis();
        // The offset moves local time to the wanted point in the hour. If now % 3600000 is 1000000
        // and the target is 30000, the offset is -970000 ms, and local time is 30 s past the hour.
        return new SimpleTimeZone((int) (millisPastTheHour - now % 3_600_000L), "test");
    }

    private void put(String path, String key, int value) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putInt(key, value);
        // The data client fires an event only when the map under a path differs from the last one
        // put there, so repeating the same value produces no event.
        Wearable.getDataClient(context).putDataItem(request.asPutDataRequest());
        // Idling delivers the posted change event to the face's listener before the caller
        // asserts.
        idle();
    }

    @Test
    public void startFillsUnsetSettingsWithDefaultsAndSavesThem() {
        // 0 counts as unset for a colour, so the face colour is kept and the hand colour gets its
        // default.
        prefs.edit().putInt("prefFaceColor", 0xFF123456).putInt("prefHandColor", 0).commit();
        CanvasWatchFaceService.Engine engine = holder.startWatchFace();

        assertEquals(0xFF123456, prefs.getInt("prefFaceColor", 0));
        assertEquals(context.getColor(R.color.color_hands), prefs.getInt("prefHandColor", 0));
        assertEquals(context.getColor(R.color.color_back1), prefs.getInt("prefBackColor1", 0));
        assertEquals(context.getColor(R.color.color_back2), prefs.getInt("prefBackColor2", 0));
        // On this side, unset brightness is saved as full alpha 255.
        assertEquals(255, prefs.getInt("prefAmbientBrightness", 0));
        assertFalse(prefs.getBoolean("prefShowBattery", true));

        engine.onVisibilityChanged(true);
        assertEquals(0xFF123456, numberColor());
        assertEquals(context.getColor(R.color.color_hands), hourHand().paint.getColor());
    }

    private int numberColor() {
        for (int i = 0; i < frame().getTextHistoryCount(); i++) {
            // The colour of the "12" numeral stands for the colour of all the numerals.
            if (frame().getDrawnTextEvent(i).text.equals("12")) {
                return frame().getDrawnTextEvent(i).paint.getColor();
            }
        }
        throw new AssertionError("no 12 drawn: " + texts());
    }

    @Test
    public void visibleFaceDrawsTheTimeAndRedrawsEverySecond() {
        // A half-hour offset makes a wrong zone visible in the hour hand, not just in the date.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        CanvasWatchFaceService.Engine engine = holder.startWatchFace();
        engine.onVisibilityChanged(true);

        // The expected date is the abbreviated form with every period removed.
        String date = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_ABBREV_ALL).replaceAll("\\.", "");
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.contains(date));
        assertTrue(texts.containsAll(List.of("PT", "PrimeTime", "1", "2", "4", "6", "9", "11", "12")));
        // The 3 o'clock position holds the date box, so no "3" numeral is drawn.
        assertFalse("3 o'clock is the date box", texts.contains("3"));
        assertEquals("ticks, hour, minute and seconds hands", TICKS + 3, frame().getLinePaintHistoryCount());
        assertHourHandIn(TimeZone.getDefault());

        idle();
        // Whatever is still scheduled after idling must be the next redraw, due within one second.
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        long delay = next.toMillis() - SystemClock.uptimeMillis();
        assertTrue("next tick in " + delay + " ms", delay > 0 && delay <= 1000);
        Object before = holder.frame;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        // The canvas is new for every frame, so a changed reference proves that a redraw ran.
        assertNotSame(before, holder.frame);

        engine.onVisibilityChanged(false);
        // Duration.ZERO means nothing is scheduled, so hiding the face stops its timer.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void ambientDrawsWhiteNumbersAndHandsWithoutSecondsOrDateAndStopsTheTimer() {
        CanvasWatchFaceService.Engine engine = holder.startWatchFace();
        engine.onVisibilityChanged(true);
        engine.onAmbientModeChanged(true);
        idle();

        List<String> texts = texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("PT", "12", "6")));
        // Ambient mode draws no round rects, which also removes the date box.
        assertEquals("no date box", 0, frame().getRoundRectPaintHistoryCount());
        assertEquals("no seconds hand", TICKS + 2, frame().getLinePaintHistoryCount());
        assertEquals(Color.WHITE, hourHand().paint.getColor());
        // Index TICKS + 1 is the minute hand, which also turns white in ambient mode.
        assertEquals(Color.WHITE, frame().getDrawnLine(TICKS + 1).paint.getColor());
        assertEquals(Color.WHITE, numberColor());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        engine.onAmbientModeChanged(false);
        // Leaving ambient mode draws a frame again with coloured hands and the seconds hand back.
        assertEquals(context.getColor(R.color.color_hands), hourHand().paint.getColor());
        assertEquals(TICKS + 3, frame().getLinePaintHistoryCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ambientDimsTheWholeFaceByTheSavedBrightness() {
        // Saved brightness 100 should cap the red channel of every pixel near 100.
        prefs.edit().putInt("prefAmbientBrightness", 100).commit();
        CanvasWatchFaceService.Engine engine = holder.startWatchFace();
        engine.onVisibilityChanged(true);
        engine.onAmbientModeChanged(true);

        int brightest = 0;
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 320; y++) {
                // Scans all 320 by 320 pixels; tolerance 2 allows for blending and rounding.
                brightest = Math.max(brightest, Color.red(holder.bitmap.getPixel(x, y)));
            }
        }
        assertEquals(100, brightest, 2);
    }

    @Test
    public void lowBitAmbientTurnsAntiAliasOffOnlyWhileAmbient() {
        CanvasWatchFaceService.Engine engine = holder.startWatchFace();
        engine.onVisibilityChanged(true);
        engine.onAmbientModeChanged(true);
        // Without the low-bit property, anti-aliasing stays on even in ambient mode.
        assertTrue("a normal screen keeps anti-aliasing", hourHand().paint.isAntiAlias());
        engine.onAmbientModeChanged(false);

        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        engine.onPropertiesChanged(properties);
        engine.onAmbientModeChanged(true);
        assertFalse(hourHand().paint.isAntiAlias());
        engine.onAmbientModeChanged(false);
        assertTrue(hourHand().paint.isAntiAlias());
    }

    @Test
    public void batteryBoxShowsTheLevelOfTheStickyBroadcastWhenAsked() {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57));
        CanvasWatchFaceService.Engine engine = holder.startWatchFace();
        engine.onVisibilityChanged(true);
        idle();
        assertFalse(texts().contains("57%"));

        prefs.edit().putBoolean("prefShowBattery", true).commit();
        // The face is started again after the preference is set, so the setting is in place from
        // creation.
        engine = holder.startWatchFace();
        engine.onVisibilityChanged(true);
        idle();
        assertTrue(texts().toString(), texts().contains("57%"));
    }

    @Test
    public void timeZoneChangeMovesTheHandsWhileVisibleAndOnBecomingVisible() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        CanvasWatchFaceService.Engine engine = holder.startWatchFace();
        engine.onVisibilityChanged(true);
        assertHourHandIn(TimeZone.getTimeZone("GMT"));

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        // Only the broadcast tells the face that the default zone changed; idling delivers it.
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        assertHourHandIn(TimeZone.getDefault());

        engine.onVisibilityChanged(false);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        // The zone changed while the face was hidden, so the hands must catch up when it becomes
        // visible.
        engine.onVisibilityChanged(true);
        assertHourHandIn(TimeZone.getDefault());
    }

    @Test
    public void vibratesInTheFirstSecondsOfTheHourAndOnEachDataEvent() {
        prefs.edit().putBoolean("prefHourlyVib", true).commit();
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        CanvasWatchFaceService.Engine engine = holder.startWatchFace();
        // 30 s past the hour: becoming visible alone must not vibrate.
        TimeZone.setDefault(zoneAtPastTheHour(30_000));
        engine.onVisibilityChanged(true);
        assertFalse(shadowOf(vibrator).isVibrating());

        put("/timeambient", "AmbienTime", 3);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Any data event vibrates for 100 ms, and the vibration is over after 500 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shadowOf(vibrator).isVibrating());

        engine.onVisibilityChanged(false);
        // Half a second past the hour falls in the hourly window, so becoming visible vibrates.
        TimeZone.setDefault(zoneAtPastTheHour(500));
        engine.onVisibilityChanged(true);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void phoneLevelsOneToFiveMapToAlphaAndMillisecondsOthersStay() {
        CanvasWatchFaceService.Engine engine = holder.startWatchFace();
        engine.onVisibilityChanged(true);
        // Index is the phone level: level 2 maps to alpha 100 and 10000 ms, while 0 passes through
        // as 0.
        int[] alpha = {0, 50, 100, 140, 200, 255};
        int[] millis = {0, 0, 10000, 20000, 30000, 200000};
        for (int level = 0; level <= 5; level++) {
            // Each level differs from the previous put on the same path, so every put fires an
            // event.
            put("/brightambient", "Ambient", level);
            put("/timeambient", "AmbienTime", level);
            assertEquals(alpha[level], prefs.getInt("prefAmbientBrightness", -1));
            assertEquals(millis[level], prefs.getInt("prefAmbientTime", -1));
        }
        // 120 is outside 1 to 5, so it is saved as the raw alpha.
        put("/brightambient", "Ambient", 120);
        assertEquals(120, prefs.getInt("prefAmbientBrightness", -1));
    }

    @Test
    public void insetsGrowTheHeightOnceAndShrinkTheBoxesOnASquareScreen() {
        CanvasWatchFaceService.Engine engine = holder.startWatchFace();
        engine.onVisibilityChanged(true);
        // Radius 160 on a 320 px face gives a unit of 0.8 px, so the first tick ends 4.8 px inside
        // the rim.
        float unit = 0.005f * 160;
        assertEquals(-(160 - 6 * unit), frame().getDrawnLine(0).stopY, 0.01);
        assertEquals(60, frame().getDrawnRoundRect(0).rect.width(), 0.01);

        WindowInsets square = new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 0, 0, 30)).setRound(false).build();
        // The square insets come first; the round ones after them must not grow the height a
        // second time.
        engine.onApplyWindowInsets(square);
        engine.onApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 0, 0, 30)).setRound(true).build());
        engine.invalidate();
        // One 30 px inset raises the radius from 160 to 175, half of 350.
        assertEquals(-(175 - 6 * unit), frame().getDrawnLine(0).stopY, 0.01);
        // On a square screen the date box width shrinks from 60 to 60 / 1.3, about 46.15.
        assertEquals(60 / 1.3f, frame().getDrawnRoundRect(0).rect.width(), 0.01);
    }
}
