/*
 * Lets the user set up a watch face from the phone and pushes each change to the wearable through
 * the Wearable data layer. On creation it loads the stored settings from the default
 * SharedPreferences into fields, shows them on buttons, switches and color swatches, and then
 * wires the listeners. Each listener updates one field and its preview, saves the full set with
 * setUserSettings, and sends only the changed value with sendData or sendDataBoolean under its own
 * path and key. The screen also loads a banner ad and an interstitial ad, and the interstitial is
 * shown as soon as it finishes loading.
 */
package com.solvovan.primetime;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

/**
 * Keeps every setting in a field so that setUserSettings can write the whole set on each change,
 * even though only the changed value goes to the watch.
 */
public class ConfigActivity extends AppCompatActivity {
    private static final String TAG = "Config";

    /**
     * These lists are static, so they are shared by all instances. getUserSettings fills them from
     * string array resources only while they are empty, which stops a second activity from
     * appending the entries again.
     */
    private static List<String> AmbientTimeItems = new ArrayList<>();
    private static List<String> AmbientItems = new ArrayList<>();
    /**
     * Array copies of the two lists. They serve as the dialog choices and as button labels,
     * indexed by the stored selection.
     */
    private static CharSequence[] itemsAmbientTime;
    private static CharSequence[] itemsAmbient;
    /**
     * Row picked in whichever ambient dialog is open. It is copied into the real setting only on
     * OK, so Cancel leaves the setting as it was.
     */
    private int mPendingSelection;

    private boolean mHrlVib, mShowBattery;
    /**
     * Colors are ARGB ints. A value of 0 counts as unset and is replaced by a resource color in
     * getUserSettings.
     */
    private int mFaceColor, mHandColor, mBackColor1, mBackColor2;
    /**
     * Index into itemsAmbient. The 0 here is overwritten by getUserSettings, which defaults to 4
     * when nothing is stored.
     */
    private int mAmbientmode = 0;
    /**
     * Index into itemsAmbientTime, stored and sent as the row number rather than the label text.
     */
    private int mAmbientTime;

    /**
     * Holds the most recently opened picker. Each show method replaces it with a new dialog.
     */
    private ColorPickerDialog colorPickerDialog;

    private ImageView mIvFaceColor;
    private ImageView mIvHandColor;
    private ImageView mIvBack1Color;
    private ImageView mIvBack2Color;
    private Button mButtonAmbientTime;
    private Button mButtonAmbient;

    private PublisherAdView mAdView;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        Switch switchHrlVib = findViewById(R.id.switch1);
        Switch switchShowBattery = findViewById(R.id.switch2);
        Button btFaceColor = findViewById(R.id.btn_face_color);
        Button btHandColor = findViewById(R.id.btn_hand_color);
        Button btBack1Color = findViewById(R.id.btn_back1_color);
        Button btBack2Color = findViewById(R.id.btn_back2_color);
        Button btDefault = findViewById(R.id.btn_default);
        mButtonAmbientTime = findViewById(R.id.btn_time_ambient_info);
        mButtonAmbient = findViewById(R.id.btn_normal_bright_info);
        mIvHandColor = findViewById(R.id.iv_hand_color);
        mIvFaceColor = findViewById(R.id.iv_face_color);
        mIvBack1Color = findViewById(R.id.iv_back1_color);
        mIvBack2Color = findViewById(R.id.iv_back2_color);

        // One listener is shared by all seven buttons and dispatches on the clicked view's id.
        OnClickListener clickListener = new OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    // The reset button loads the four resource colors, repaints the swatches,
                    // sends each color separately (four data items and four toasts), then saves
                    // everything.
                    case R.id.btn_default:
                        mFaceColor = ContextCompat.getColor(ConfigActivity.this, R.color.color_face);
                        mHandColor = ContextCompat.getColor(ConfigActivity.this, R.color.color_hands);
                        mBackColor1 = ContextCompat.getColor(ConfigActivity.this, R.color.color_back1);
                        mBackColor2 = ContextCompat.getColor(ConfigActivity.this, R.color.color_back2);
                        mIvFaceColor.setBackgroundColor(mFaceColor);
                        mIvHandColor.setBackgroundColor(mHandColor);
                        mIvBack1Color.setBackgroundColor(mBackColor1);
                        mIvBack2Color.setBackgroundColor(mBackColor2);
                        sendColorBack1(mBackColor1);
                        sendColorBack2(mBackColor2);
                        sendColorFace(mFaceColor);
                        sendColorHand(mHandColor);
                        setUserSettings();
                        break;
                    case R.id.btn_face_color:
                        showFaceColorPicker();
                        break;
                    case R.id.btn_hand_color:
                        showHandColorPicker();
                        break;
                    case R.id.btn_back1_color:
                        showBack1ColorPicker();
                        break;
                    case R.id.btn_back2_color:
                        showBack2ColorPicker();
                        break;
                    case R.id.btn_time_ambient_info:
                        showAlertAmbientTime();
                        break;
                    case R.id.btn_normal_bright_info:
                        showAlertAmbientBright();
                        break;
                }
            }
        };
        btFaceColor.setOnClickListener(clickListener);
        mButtonAmbientTime.setOnClickListener(clickListener);
        mButtonAmbient.setOnClickListener(clickListener);
        btHandColor.setOnClickListener(clickListener);
        btBack1Color.setOnClickListener(clickListener);
        btBack2Color.setOnClickListener(clickListener);
        btDefault.setOnClickListener(clickListener);

        switchHrlVib.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs on user toggles and also during the setChecked call below, whenever the
                // stored value differs from the switch's current state. In that case the value is
                // sent and saved again at startup.
                mHrlVib = isChecked;
                sendVibro(mHrlVib);
                setUserSettings();
            }
        });

        switchShowBattery.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mShowBattery = isChecked;
                sendBattery(mShowBattery);
                setUserSettings();
            }
        });

        // Must come after the findViewById calls because it sets button text and swatch colors. It
        // must also come before setChecked so the switches show the stored values.
        getUserSettings();

        switchHrlVib.setChecked(mHrlVib);
        switchShowBattery.setChecked(mShowBattery);

        mAdView = findViewById(R.id.ad_view);       // укажем наш элемент верстки

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        // Starts the Mobile Ads SDK with the app id string. The banner request above is issued
        // before this call.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");


        // The interstitial is requested on every onCreate, and its listener shows it as soon as
        // loading completes, with no user action in between.
        interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");


        AdRequest ad2Request = new AdRequest.Builder().build();

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(ad2Request);


    }

    /**
     * Opens a picker seeded with the current hand color, with the alpha slider on and hex entry
     * off. Every color it reports updates the swatch and field, saves all settings and sends the
     * hand color. The three pickers below follow the same steps for their own field, swatch and
     * send call.
     */
    private void showHandColorPicker() {
        colorPickerDialog = new ColorPickerDialog(ConfigActivity.this, mHandColor);
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setHexValueEnabled(false);
        colorPickerDialog.setTitle("Choose color");
        colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            public void onColorChanged(int color) {
                mIvHandColor.setBackgroundColor(color);
                mHandColor = color;
                setUserSettings();
                sendColorHand(color);
            }
        });
        colorPickerDialog.show();
    }

    /**
     * Same flow as the hand picker, bound to the face color and its swatch.
     */
    private void showFaceColorPicker() {
        colorPickerDialog = new ColorPickerDialog(ConfigActivity.this, mFaceColor);
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setHexValueEnabled(false);
        colorPickerDialog.setTitle("Choose color");
        colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            public void onColorChanged(int color) {
                mIvFaceColor.setBackgroundColor(color);
                mFaceColor = color;
                setUserSettings();
                sendColorFace(color);
            }
        });
        colorPickerDialog.show();
    }

    /**
     * Same flow, bound to the first background color and sent under its own path.
     */
    private void showBack1ColorPicker() {
        colorPickerDialog = new ColorPickerDialog(ConfigActivity.this, mBackColor1);
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setHexValueEnabled(false);
        colorPickerDialog.setTitle("Choose color");
        colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            public void onColorChanged(int color) {
                mIvBack1Color.setBackgroundColor(color);
                mBackColor1 = color;
                setUserSettings();
                sendColorBack1(color);
            }
        });
        colorPickerDialog.show();
    }

    /**
     * Same flow, bound to the second background color.
     */
    private void showBack2ColorPicker() {
        colorPickerDialog = new ColorPickerDialog(ConfigActivity.this, mBackColor2);
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setHexValueEnabled(false);
        colorPickerDialog.setTitle("Choose color");
        colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            public void onColorChanged(int color) {
                mIvBack2Color.setBackgroundColor(color);
                mBackColor2 = color;
                setUserSettings();
                sendColorBack2(color);
            }
        });
        colorPickerDialog.show();
    }

    private void showAlertAmbientTime() {
        // Start from the current value so OK without a new choice keeps it
        mPendingSelection = mAmbientTime;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.tv_text_tm_ambient));
        // The current index is preselected. A tap only records the row in mPendingSelection;
        // nothing is saved until OK.
        alertBuilder.setSingleChoiceItems(itemsAmbientTime, mAmbientTime, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPendingSelection = which;
            }
        });


        // OK commits the pending row: it becomes the setting, picks the button label from the same
        // array, is saved, and is sent as an int index.
        alertBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAmbientTime = mPendingSelection;
                mButtonAmbientTime.setText(itemsAmbientTime[mPendingSelection]);
                setUserSettings();
                sendAmbientTime(mAmbientTime);
            }
        });
        // A null listener means Cancel just dismisses the dialog, leaving mAmbientTime untouched.
        alertBuilder.setNegativeButton(getString(android.R.string.cancel), null);
        alertBuilder.create();
        // show() builds a dialog from the builder and displays it.
        alertBuilder.show();
    }

    private void showAlertAmbientBright() {
        // Start from the current value so OK without a new choice keeps it
        mPendingSelection = mAmbientmode;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.tv_brighness_normal_info));
        // Same pattern as the ambient time dialog, using the ambient mode list and mAmbientmode.
        alertBuilder.setSingleChoiceItems(itemsAmbient, mAmbientmode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPendingSelection = which;
            }
        });


        alertBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For example, choosing row 2 stores 2, labels the button with itemsAmbient[2] and
                // sends 2 under the brightness path.
                mAmbientmode = mPendingSelection;
                mButtonAmbient.setText(itemsAmbient[mPendingSelection]);
                setUserSettings();
                sendAmbient(mAmbientmode);
            }
        });
        alertBuilder.setNegativeButton(getString(android.R.string.cancel), null);
        alertBuilder.create();
        alertBuilder.show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume any paused resources
        if (mAdView != null) {
            mAdView.resume();           // возобновление загруженного баннера
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();          // уничтожение загруженного баннера
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();            // приостановка загруженного баннера
        }
        super.onPause();
    }

    /**
     * Writes all eight values in one batch with commit(), which is synchronous and returns whether
     * the write succeeded. A false result is only logged; the fields keep their new values either
     * way.
     */
    private void setUserSettings() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();

        // These keys must match the ones read in getUserSettings, or saved values will not come
        // back on the next launch.
        editor.putInt("prefAmbientBrightness", mAmbientmode);
        editor.putInt("prefAmbientTime", mAmbientTime);
        editor.putInt("prefFaceColor", mFaceColor);
        editor.putInt("prefHandColor", mHandColor);
        editor.putInt("prefBackColor1", mBackColor1);
        editor.putInt("prefBackColor2", mBackColor2);
        editor.putBoolean("prefHourlyVib", mHrlVib);
        editor.putBoolean("prefShowBattery", mShowBattery);
        if (!editor.commit()) {
            Log.e("prefHelper", "failed to commit mValues.");
        }
    }

    /**
     * Loads the choice arrays and stored values, fills the views, and writes the result back so
     * that defaults become stored on first run. It relies on the view fields already being
     * assigned.
     */
    private void getUserSettings() {
        // Load itemsAmbientTime
        if (AmbientTimeItems.size() == 0) {
            Collections.addAll(AmbientTimeItems, getResources().getStringArray(R.array.timeambienttime));
            itemsAmbientTime = AmbientTimeItems.toArray(new CharSequence[0]);
        }
        if (AmbientItems.size() == 0) {
            Collections.addAll(AmbientItems, getResources().getStringArray(R.array.ambientmode));
            itemsAmbient = AmbientItems.toArray(new CharSequence[0]);
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both ambient values are used directly as array indexes on the labels below, so a stored
        // value must lie within its resource array. For example, the default 4 labels the button
        // with the fifth entry of the ambient mode array.
        mAmbientmode = prefs.getInt("prefAmbientBrightness", 4);
        mAmbientTime = prefs.getInt("prefAmbientTime", 0);
        // A missing color key yields 0 here, which the checks below turn into a resource color.
        mFaceColor = prefs.getInt("prefFaceColor", 0);
        mHandColor = prefs.getInt("prefHandColor", 0);
        mBackColor1 = prefs.getInt("prefBackColor1", 0);
        mBackColor2 = prefs.getInt("prefBackColor2", 0);
        mHrlVib = prefs.getBoolean("prefHourlyVib", false);
        mShowBattery = prefs.getBoolean("prefShowBattery", false);
        mButtonAmbientTime.setText(itemsAmbientTime[mAmbientTime]);
        mButtonAmbient.setText(itemsAmbient[mAmbientmode]);

        // A stored 0 (fully transparent black) cannot be told apart from a missing key, so it is
        // also replaced by the default color when the settings are loaded.
        if (mFaceColor == 0) mFaceColor = ContextCompat.getColor(this, R.color.color_face);
        if (mHandColor == 0) mHandColor = ContextCompat.getColor(this, R.color.color_hands);
        if (mBackColor1 == 0) mBackColor1 = ContextCompat.getColor(this, R.color.color_back1);
        if (mBackColor2 == 0) mBackColor2 = ContextCompat.getColor(this, R.color.color_back2);

        mIvFaceColor.setBackgroundColor(mFaceColor);
        mIvHandColor.setBackgroundColor(mHandColor);
        mIvBack1Color.setBackgroundColor(mBackColor1);
        mIvBack2Color.setBackgroundColor(mBackColor2);
        // Saves the values just resolved, so the resource defaults are persisted from here on.
        setUserSettings();
    }


    /**
     * Each send helper fixes the data item path and DataMap key for one setting. The toast appears
     * once the request is queued, before any success or failure is known.
     */
    private void sendColorHand(int data) {
        String path = "/handcolor";
        String mKey = "Colorhand";
        sendData(path, mKey, data);
        Toast.makeText(this, "Send Hand color...", Toast.LENGTH_SHORT).show();
    }

    private void sendColorFace(int data) {
        String path = "/facecolor";
        String mKey = "Colorface";
        sendData(path, mKey, data);
        Toast.makeText(this, "Send Face color...", Toast.LENGTH_SHORT).show();
    }

    private void sendColorBack1(int data) {
        String path = "/back1color";
        String mKey = "Colorback1";
        sendData(path, mKey, data);
        Toast.makeText(this, "Send Backcolor1...", Toast.LENGTH_SHORT).show();
    }

    private void sendColorBack2(int data) {
        String path = "/back2color";
        String mKey = "Colorback2";
        sendData(path, mKey, data);
        Toast.makeText(this, "Send Backcolor2...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Public, like the other non-color senders, and sends a boolean rather than an int.
     */
    public void sendVibro(boolean boolInput) {
        String path = "/vibro";
        String mKey = "Vibrate";
        sendDataBoolean(path, mKey, boolInput);
        Toast.makeText(this, "Send Vibro...", Toast.LENGTH_SHORT).show();
    }


    /**
     * Sends the battery flag with the same boolean path-and-key scheme.
     */
    public void sendBattery(boolean boolInput) {
        String path = "/battery";
        String mKey = "Battery";
        sendDataBoolean(path, mKey, boolInput);
        Toast.makeText(this, "Send Battery...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the ambient mode as the selected row index.
     */
    public void sendAmbient(int data) {
        String path = "/brightambient";
        String mKey = "Ambient";
        sendData(path, mKey, data);
        Toast.makeText(this, "Send Ambient mode...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the ambient time row index under its own path and key.
     */
    public void sendAmbientTime(int data) {
        String path = "/timeambient";
        String mKey = "AmbienTime";
        sendData(path, mKey, data);
        Toast.makeText(this, "Send Ambient time...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Puts one int under mKey into a data item at the given path. Marking the request urgent asks
     * the data layer to sync it promptly instead of batching. putDataItem runs asynchronously, and
     * its outcome only reaches the log, so callers are never told about a failure.
     */
    private void sendData(String path, String mKey, int data) {
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(path);
        DataMap mDataMap = putDataMapReq.getDataMap();
        mDataMap.putInt(mKey, data);
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        putDataReq.setUrgent();
        Task<DataItem> putDataTask = Wearable.getDataClient(this).putDataItem(putDataReq);
        putDataTask.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Log.d(TAG, "Sending message was successful: " + dataItem);
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Sending message failed: " + e);
                    }
                });
    }


    /**
     * Identical to sendData except that the DataMap entry is a boolean. Both log the returned
     * DataItem on success and the exception on failure.
     */
    private void sendDataBoolean(String path, String mKey, boolean data) {
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(path);
        DataMap mDataMap = putDataMapReq.getDataMap();
        mDataMap.putBoolean(mKey, data);
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        putDataReq.setUrgent();
        Task<DataItem> putDataTask = Wearable.getDataClient(this).putDataItem(putDataReq);
        putDataTask.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Log.d(TAG, "Sending message was successful: " + dataItem);
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Sending message failed: " + e);
                    }
                });
    }
}
