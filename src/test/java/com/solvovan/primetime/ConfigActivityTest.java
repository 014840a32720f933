/*
 * Tests the settings screen by building it through Robolectric's full lifecycle and clicking its
 * switches, buttons and dialogs. Each test reads back three things: the view previews, the default
 * SharedPreferences, and the DataMaps the activity put on the Wearable data client, which the
 * listener added in open collects by path. Every click is followed by idling the main looper,
 * because data events and dialog work arrive as posted messages. The last test also starts the
 * watch face in the same process, so both sides share the same preferences and data client.
 */
package com.solvovan.primetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** ConfigActivity started as the launcher does, used through its own views and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /**
     * Tests read this store after acting, so each assertion checks what the activity actually
     * saved rather than what it shows.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /** What reached the data layer, by path. */
    private final Map<String, DataMap> sent = new HashMap<>();
    private ConfigActivity activity;

    private ActivityController<ConfigActivity> open() {
        // setup() runs create, start, resume and visible, so defaults are already loaded and saved
        // when this returns.
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        activity = controller.get();
        // The data client posts events only to listeners present at the time of a put, so anything
        // put before this line never reaches sent.
        Wearable.getDataClient(activity).addListener(events -> {
            for (DataEvent event : events) {
                sent.put(event.getDataItem().getUri().getPath(),
                        DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
            }
        });
        return controller;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Without idling, posted data events and dialog results would still be queued when the
        // test asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int preview(int id) {
        // Assumes each preview's background is a ColorDrawable; any other drawable fails with a
        // ClassCastException.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        // Resolves a colour resource to ARGB, for comparison with previews and saved ints.
        return activity.getColor(id);
    }

    @Test
    public void opensWithDefaultsShowsThemAndSavesThem() {
        open();
        String[] brightness = activity.getResources().getStringArray(R.array.ambientmode);
        String[] time = activity.getResources().getStringArray(R.array.timeambienttime);

        // Index 4 of the brightness labels and index 0 of the time labels are the values shown
        // when nothing is saved.
        assertEquals(brightness[4], text(R.id.btn_normal_bright_info));
        assertEquals(time[0], text(R.id.btn_time_ambient_info));
        assertEquals(color(R.color.color_face), preview(R.id.iv_face_color));
        assertEquals(color(R.color.color_hands), preview(R.id.iv_hand_color));
        assertEquals(color(R.color.color_back1), preview(R.id.iv_back1_color));
        assertEquals(color(R.color.color_back2), preview(R.id.iv_back2_color));
        assertFalse(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.switch2)).isChecked());

        // The -1 fallback makes an unsaved key fail the check instead of passing by chance.
        assertEquals(4, prefs.getInt("prefAmbientBrightness", -1));
        assertEquals(0, prefs.getInt("prefAmbientTime", -1));
        assertEquals(color(R.color.color_face), prefs.getInt("prefFaceColor", 0));
        assertEquals(color(R.color.color_back2), prefs.getInt("prefBackColor2", 0));
    }

    @Test
    public void opensWithSavedSettingsAndAZeroColourFallsBackToItsDefault() {
        // A saved hand colour of 0 counts as unset; the face colour is a real saved value.
        prefs.edit().putInt("prefFaceColor", 0xFF102030).putInt("prefHandColor", 0)
                .putInt("prefAmbientBrightness", 1).putBoolean("prefHourlyVib", true).commit();
        open();

        assertEquals(0xFF102030, preview(R.id.iv_face_color));
        assertEquals(color(R.color.color_hands), preview(R.id.iv_hand_color));
        // The fallback is written back, so the stored 0 is replaced by the resource colour.
        assertEquals(color(R.color.color_hands), prefs.getInt("prefHandColor", 0));
        assertEquals(activity.getResources().getStringArray(R.array.ambientmode)[1],
                text(R.id.btn_normal_bright_info));
        assertTrue(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        assertTrue(prefs.getBoolean("prefHourlyVib", false));
    }

    @Test
    public void switchesSaveAndSendTheirSetting() {
        open();
        // Each switch saves its preference, puts a boolean under its own path and shows a toast
        // naming what was sent.
        click(R.id.switch1);
        assertTrue(prefs.getBoolean("prefHourlyVib", false));
        assertTrue(sent.get("/vibro").getBoolean("Vibrate"));
        assertEquals("Send Vibro...", ShadowToast.getTextOfLatestToast());

        click(R.id.switch2);
        assertTrue(prefs.getBoolean("prefShowBattery", false));
        assertTrue(sent.get("/battery").getBoolean("Battery"));
        assertEquals("Send Battery...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void colourPickerStartsAtTheColourAndItsPickIsPreviewedSavedAndSent() {
        open();
        int hand = color(R.color.color_hands);
        // The picker must open at the current hand colour; a half-transparent pick checks that
        // alpha survives the round trip.
        ColorPickerDialog dialog = pick(R.id.btn_hand_color, 0x80102030, hand);

        assertFalse(dialog.isShowing());
        assertEquals(0x80102030, preview(R.id.iv_hand_color));
        assertEquals(0x80102030, prefs.getInt("prefHandColor", 0));
        assertEquals(0x80102030, sent.get("/handcolor").getInt("Colorhand"));
    }

    /** Opens the picker, checks that it starts at the given colour, sets the colour and confirms it. */
    private ColorPickerDialog pick(int button, int argb, int current) {
        // Takes the newest dialog, so the button must open the picker before anything else shows
        // one.
        click(button);
        ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        // Flattens the whole window tree, because the channel bars and the confirm button sit at
        // different depths.
        List<View> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        List<SeekBar> channels = new ArrayList<>();
        Button ok = null;
        for (View view : views) {
            // Only visible bars count, so any hidden bar in the picker is left out of the four
            // channels.
            if (view instanceof SeekBar && view.getVisibility() == View.VISIBLE) {
                channels.add((SeekBar) view);
            } else if (view instanceof Button) {
                // The last Button in tree order is taken as the confirm button.
                ok = (Button) view;
            }
        }
        assertEquals("alpha, red, green, blue", 4, channels.size());
        for (int i = 0; i < 4; i++) {
            // Channel i reads byte 3 - i of the colour: for 0x80102030, i = 0 shifts by 24 to give
            // 0x80 alpha, and i = 3 shifts by 0 to give 0x30 blue.
            assertEquals((current >>> (24 - 8 * i)) & 0xFF, channels.get(i).getProgress());
            channels.get(i).setProgress((argb >>> (24 - 8 * i)) & 0xFF);
        }
        // Confirming, then idling, lets the pick reach the preview, the preferences and the data
        // client before the caller asserts.
        ok.performClick();
        idle();
        return dialog;
    }

    /**
     * Pre-order, depth-first: a parent comes before its children, and siblings keep layout order.
     */
    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /**
     * A row below 0 skips the list click, so the dialog closes with whatever it had selected.
     */
    private AlertDialog choose(int button, int row, int dialogButton) {
        click(button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (row >= 0) {
            shadowOf(dialog.getListView()).performItemClick(row);
        }
        // dialogButton is one of DialogInterface's BUTTON constants, for example BUTTON_POSITIVE
        // for OK.
        dialog.getButton(dialogButton).performClick();
        idle();
        return dialog;
    }

    @Test
    public void ambientDialogsSaveAndSendOnOkAndKeepEverythingOnCancel() {
        open();
        String[] time = activity.getResources().getStringArray(R.array.timeambienttime);
        // Row 3 saves index 3, shows label 3 and sends 3 under /timeambient.
        choose(R.id.btn_time_ambient_info, 3, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, prefs.getInt("prefAmbientTime", -1));
        assertEquals(time[3], text(R.id.btn_time_ambient_info));
        assertEquals(3, sent.get("/timeambient").getInt("AmbienTime"));
        assertEquals("Send Ambient time...", ShadowToast.getTextOfLatestToast());

        // Cancel after picking row 1 keeps the saved 4 and sends nothing under /brightambient.
        choose(R.id.btn_normal_bright_info, 1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, prefs.getInt("prefAmbientBrightness", -1));
        assertNull(sent.get("/brightambient"));

        // OK with no new choice keeps the setting, whatever the other dialog last chose.
        choose(R.id.btn_normal_bright_info, -1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, prefs.getInt("prefAmbientBrightness", -1));
        assertEquals(activity.getResources().getStringArray(R.array.ambientmode)[4],
                text(R.id.btn_normal_bright_info));

        // A real OK choice saves the index and sends the same index under /brightambient.
        choose(R.id.btn_normal_bright_info, 2, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, prefs.getInt("prefAmbientBrightness", -1));
        assertEquals(2, sent.get("/brightambient").getInt("Ambient"));
    }

    @Test
    public void resetBringsBackTheResourceColoursPreviewsSendsAndSavesThem() {
        // Non-default colours are saved first, so a reset must visibly replace all four.
        prefs.edit().putInt("prefFaceColor", 0xFF111111).putInt("prefHandColor", 0xFF222222)
                .putInt("prefBackColor1", 0xFF333333).putInt("prefBackColor2", 0xFF444444).commit();
        open();
        // One click resets every colour, and each is previewed, saved and sent under its own path.
        click(R.id.btn_default);

        assertEquals(color(R.color.color_face), preview(R.id.iv_face_color));
        assertEquals(color(R.color.color_back1), preview(R.id.iv_back1_color));
        assertEquals(color(R.color.color_hands), prefs.getInt("prefHandColor", 0));
        assertEquals(color(R.color.color_back2), prefs.getInt("prefBackColor2", 0));
        assertEquals(color(R.color.color_face), sent.get("/facecolor").getInt("Colorface"));
        assertEquals(color(R.color.color_hands), sent.get("/handcolor").getInt("Colorhand"));
        assertEquals(color(R.color.color_back1), sent.get("/back1color").getInt("Colorback1"));
        assertEquals(color(R.color.color_back2), sent.get("/back2color").getInt("Colorback2"));
    }

    @Test
    public void bannerIsRequestedAndTheScreenOutlivesItsLifecycle() {
        ActivityController<ConfigActivity> controller = open();
        PublisherAdView banner = activity.findViewById(R.id.ad_view);
        // The banner must be a standard BANNER size with a request already in flight after setup.
        assertEquals(AdSize.BANNER, banner.getAdSize());
        assertTrue(banner.isLoading());

        // After pause and resume, the switches must still save and send.
        controller.pause().resume();
        click(R.id.switch2);
        assertTrue(sent.get("/battery").getBoolean("Battery"));
        // Full teardown must not throw while the banner is loading.
        controller.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSettingChangedOnThePhoneReachesTheVisibleFaceWhichMapsSavesAndShowsIt() {
        // The activity is opened first, so the face starts with the defaults that the screen
        // saved.
        open();
        BitmapHolder holder = new BitmapHolder(320, 320);
        holder.startWatchFace().onVisibilityChanged(true);
        idle();
        // Corner pixel (0, 0) holds the outer edge of the background gradient, which is the
        // default second background colour.
        assertEquals(color(R.color.color_back2), holder.bitmap.getPixel(0, 0));

        choose(R.id.btn_normal_bright_info, 2, DialogInterface.BUTTON_POSITIVE);
        // The phone saves index 2, and the face maps it to alpha 100 in the shared preferences,
        // overwriting the index.
        assertEquals("level 2 as the face's alpha", 100, prefs.getInt("prefAmbientBrightness", -1));

        pick(R.id.btn_back2_color, 0xFF206040, color(R.color.color_back2));
        // Advancing one second lets the face redraw after the new colour arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("the gradient's edge", 0xFF206040, holder.bitmap.getPixel(0, 0));
    }
}
