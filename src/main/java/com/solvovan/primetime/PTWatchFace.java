/*
 * Draws an analog watch face with twelve numerals, sixty tick marks, twelve dots, hour and minute
 * hands, and a seconds hand that appears only while interactive. In interactive mode it also draws
 * a gradient background, a date box and an optional battery box. Settings are read from
 * SharedPreferences when the engine is created, falling back to resource colors, and are then
 * updated from Wearable DataClient events and written back. While the face is visible and not
 * ambient, a Handler posts itself once per second to trigger redraws. Visibility changes register
 * or unregister the time-zone receiver, the battery receiver and the data listener together.
 */
package com.solvovan.primetime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class PTWatchFace extends CanvasWatchFaceService {


    /**
     * Redraw interval while interactive. handleUpdateTimeMessage lines each delay up with the next
     * whole multiple of it.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * The only message code EngineHandler acts on. removeMessages with it cancels any pending
     * tick.
     */
    private static final int MSG_UPDATE_TIME = 0;

    /**
     * Battery percent written by mBatteryReceiver and drawn in onDraw only when mShowBattery is
     * true.
     */
    private int mBatteryLevel;

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so onReceive gets the latest value soon after
     * registering. It is called only from Engine.registerReceiver, which pairs it with the
     * unregister below through mRegisteredTimeZoneReceiver.
     */
    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryReceiver, filter);
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so this must only follow a matching register.
     */
    private void unregisterBatteryReceiver() {
        unregisterReceiver(mBatteryReceiver);
    }

    /**
     * Worked example: level 45 with scale 50 gives 45 * 100 / 50 = 90. Integer division truncates,
     * so level 2 of scale 3 gives 66.
     */
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // EXTRA_LEVEL is shown as a percent of EXTRA_SCALE. The value is -1 if the intent lacks
            // the level, and 0 before the first broadcast arrives.
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        }
    };

    /**
     * Each call builds a new Engine with its own paints, settings and handler. The battery
     * receiver and mBatteryLevel belong to the service.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Gives a 100 ms buzz. On API 26 and later the amplitude is 10 on the 1 to 255 scale of
     * VibrationEffect. Older devices use the default strength. It is called from onDraw for the
     * hourly buzz and from onDataChanged once per received event.
     */
    private void Vibriere() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, 10));
            }
        } else {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(100);
            }
        }
    }

    /**
     * A static class holding only a WeakReference, so queued messages do not keep the Engine
     * reachable. Once the engine is collected, messages are dropped. The no-argument Handler
     * constructor binds to the looper of the thread that constructs the Engine.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<Engine> mWeakReference;

        EngineHandler(Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            Engine engine = mWeakReference.get();
            if (engine != null) {
                if (msg.what == MSG_UPDATE_TIME) {
                    engine.handleUpdateTimeMessage();
                }
            }
        }
    }

    /**
     * Holds the paints, screen geometry and user settings. onCreate reads settings before building
     * paints, onDraw renders each frame, and onDataChanged applies settings sent over the Wearable
     * data layer.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements
            DataClient.OnDataChangedListener {
        private Paint mTextPaintNormal;
        private Paint mTextPaintAmbient;
        private Paint mHandPaintEintS;

        /**
         * Rebuilt on every interactive frame in onDraw as the circle the curved text follows.
         */
        private Path mArc;

        /**
         * Created in onCreate and set to the current time at the start of each onDraw. The
         * time-zone receiver and onVisibilityChanged reset its zone.
         */
        private Calendar mCalendar;
        /**
         * The ambient state last applied by onAmbientModeChanged. onDraw picks colors, layer alpha
         * and whether to draw the seconds hand from it.
         */
        private boolean mAmbient;
        private boolean mShowBattery;
        /**
         * Set from the device properties. When true, onAmbientModeChanged switches anti-aliasing
         * off for most paints while ambient.
         */
        boolean mLowBitAmbient;


        private Paint mBackgroundPaint;

        private Paint mHandPaintDayO;
        private Paint mHandPaintHrOuter;
        private Paint mHandPaintMinOuter;
        private Paint mHandPaintSecondsOuter;
        private Paint mHandPaintSecondsInner;
        private Paint mHandPaintDots;
        private Paint mTextPaintDay;
        private Paint mTextPaintSwiss;
        private Paint mTextPaintSmall;

        /**
         * Grey fill drawn behind the battery and date boxes before their white outline.
         */
        private Paint mPaintBackgroundLCD;

        private Paint mTextPaintName;

        /**
         * Read from and written back to preferences. onDataChanged maps a choice from 1 to 5 to a
         * number of milliseconds.
         */
        private int mTimeAmbient = 0;

        /**
         * mHandColor, mFaceColor and both back colors are ARGB ints resolved in getUserSettings,
         * where 0 means unset and is replaced by a resource color.
         */
        private int mHandColor;
        private int mBackColor1;
        private int mBackColor2;
        private int mFaceColor;


        /**
         * Size factor used for all lengths and text sizes, equal to 1 when the half width is 200
         * px. A 454 px wide screen gives 227 * 0.005 = 1.135, so a text size of 50 * mSizeKorr
         * becomes about 56.8 px.
         */
        private float mSizeKorr;

        /**
         * Screen density, used to place the battery and date boxes in dp. onApplyWindowInsets
         * divides it by 1.3 on non-round screens.
         */
        private float scale;

        /**
         * Layer alpha from 0 to 255 used while ambient. A stored 0 becomes 255 in getUserSettings,
         * and data events send a choice from 1 to 5 that onDataChanged converts.
         */
        private int mAmbientmode;

        /**
         * Taken from the display metrics in onCreate. mHeight and mHalfHeight can later grow by
         * the bottom inset.
         */
        private  int mWidth;
        private int mHeight;
        private  int mHalfWidth;
        private int mHalfHeight;

        /**
         * Stays 0 until the first non-zero bottom inset arrives, which limits the height change to
         * once.
         */
        private int mBottomInset = 0;

        private boolean mHrlVib = false;
        /**
         * Time in ms of the last hourly buzz, compared in onDraw against the current time.
         */
        private long mHrlVibTime;

        /**
         * Guards both the time-zone and the battery receivers, so repeated visibility events
         * neither register twice nor unregister twice.
         */
        boolean mRegisteredTimeZoneReceiver = false;


        final Handler mUpdateTimeHandler = new EngineHandler(this);
        /**
         * Keeps mCalendar in step with the system time zone and redraws at once.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };


        /**
         * Order matters here. Settings are read before init() because the paints take the face,
         * hand and back colors, and mSizeKorr is set before init() because every size depends on
         * it. mCalendar is created last but before any draw uses it.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            setWatchFaceStyle(new WatchFaceStyle.Builder(PTWatchFace.this).build());
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            getUserSettings();

            mWidth = metrics.widthPixels;
            mHeight =  metrics.heightPixels;
            mHalfWidth = mWidth / 2;
            mHalfHeight = mHeight / 2;
            // For example, a 400 px wide screen gives a half width of 200 and mSizeKorr = 1.0.
            mSizeKorr = 0.005f * mHalfWidth;

            scale = getResources().getDisplayMetrics().density;

            init();
            mCalendar = Calendar.getInstance();
        }

        /**
         * Builds every paint from the current colors and mSizeKorr, loading the three typefaces
         * from assets. It runs from onCreate and again in onDataChanged when a background color
         * changes, replacing all paint objects each time.
         */
        private void init(){

            Typeface LCDfont = Typeface.createFromAsset(getAssets(), "fonts/lcd.ttf");
            Typeface Gillfont = Typeface.createFromAsset(getAssets(), "fonts/gillsansmt.ttf");
            Typeface copperfont = Typeface.createFromAsset(getAssets(),"fonts/copperplate.ttf");



            mTextPaintName = new Paint();
            mTextPaintName.setAntiAlias(true);
            mTextPaintName.setShadowLayer(1, 0, 0, Color.WHITE);
            mTextPaintName.setColor(Color.WHITE);
            mTextPaintName.setTypeface(copperfont);
            mTextPaintName.setTextSize(36f * mSizeKorr);

            mTextPaintSmall = new Paint();
            mTextPaintSmall.setAntiAlias(true);
            mTextPaintSmall.setShadowLayer(1, 0, 0, Color.BLACK);
            mTextPaintSmall.setColor(Color.WHITE);
            mTextPaintSmall.setTypeface(copperfont);
            mTextPaintSmall.setTextSize(24 * mSizeKorr);

            mTextPaintNormal = new Paint();
            mTextPaintNormal.setAntiAlias(true);
            mTextPaintNormal.setShadowLayer(1, 0, 0, Color.WHITE);
            mTextPaintNormal.setColor(mFaceColor);
            mTextPaintNormal.setTypeface(Gillfont);
            mTextPaintNormal.setTextSize(50f * mSizeKorr);

            mTextPaintAmbient = new Paint();
            mTextPaintAmbient.setAntiAlias(true);
            mTextPaintAmbient.setColor(Color.WHITE);
            mTextPaintAmbient.setTypeface(Gillfont);
            mTextPaintAmbient.setTextSize(40 * mSizeKorr);

            mTextPaintDay = new Paint();
            mTextPaintDay.setAntiAlias(true);
            mTextPaintDay.setColor(Color.BLACK);
            mTextPaintDay.setStrokeWidth(2 * mSizeKorr);
            mTextPaintDay.setTypeface(LCDfont);
            mTextPaintDay.setTextSize(28 * mSizeKorr);

            mHandPaintHrOuter = new Paint();
            mHandPaintHrOuter.setAntiAlias(true);
            mHandPaintHrOuter.setShadowLayer(4, 0, 0, Color.BLACK);
            mHandPaintHrOuter.setColor(mHandColor);
            mHandPaintHrOuter.setStrokeWidth(10 * mSizeKorr);
            mHandPaintHrOuter.setStrokeCap(Paint.Cap.ROUND);

            mHandPaintMinOuter = new Paint();
            mHandPaintMinOuter.setAntiAlias(true);
            mHandPaintMinOuter.setShadowLayer(4, 0, 0, Color.BLACK);
            mHandPaintMinOuter.setColor(mHandColor);
            mHandPaintMinOuter.setStrokeWidth(10 * mSizeKorr);
            mHandPaintMinOuter.setStrokeCap(Paint.Cap.ROUND);

            mHandPaintSecondsOuter = new Paint();
            mHandPaintSecondsOuter.setAntiAlias(true);
            mHandPaintSecondsOuter.setShadowLayer(4, 2, 2, Color.BLACK);
            mHandPaintSecondsOuter.setColor(Color.WHITE);
            mHandPaintSecondsOuter.setStrokeWidth(4 * mSizeKorr);
            mHandPaintSecondsOuter.setStrokeCap(Paint.Cap.ROUND);

            mHandPaintSecondsInner = new Paint();
            mHandPaintSecondsInner.setAntiAlias(true);
            mHandPaintSecondsInner.setShadowLayer(4, 0, 0, Color.BLACK);
            mHandPaintSecondsInner.setColor(Color.WHITE);
            mHandPaintSecondsInner.setStrokeWidth(4 * mSizeKorr);
            mHandPaintSecondsInner.setStrokeCap(Paint.Cap.ROUND);

            mHandPaintDots = new Paint();
            mHandPaintDots.setAntiAlias(true);
            mHandPaintDots.setShadowLayer(2, 0, 0, Color.WHITE);
            mHandPaintDots.setColor(mFaceColor);
            mHandPaintDots.setStrokeWidth(8 * mSizeKorr);
            mHandPaintDots.setStrokeCap(Paint.Cap.SQUARE);

            mHandPaintEintS = new Paint();
            mHandPaintEintS.setAntiAlias(true);
            mHandPaintEintS.setColor(Color.WHITE);
            mHandPaintEintS.setStrokeWidth(2 * mSizeKorr);
            mHandPaintEintS.setStyle(Paint.Style.STROKE);
            mHandPaintEintS.setStrokeCap(Paint.Cap.SQUARE);

            mPaintBackgroundLCD = new Paint();
            mPaintBackgroundLCD.setAntiAlias(true);
            mPaintBackgroundLCD.setStyle(Paint.Style.FILL);
            mPaintBackgroundLCD.setColor(Color.GRAY);

            mHandPaintDayO = new Paint();
            mHandPaintDayO.setAntiAlias(true);
            mHandPaintDayO.setStyle(Paint.Style.STROKE);
            mHandPaintDayO.setShadowLayer(8, 0, 0, Color.BLACK);
            mHandPaintDayO.setColor(Color.WHITE);
            mHandPaintDayO.setStrokeWidth(2 * mSizeKorr);

            mTextPaintSwiss = new Paint();
            mTextPaintSwiss.setAntiAlias(true);
            mTextPaintSwiss.setColor(mFaceColor);
            mTextPaintSwiss.setTypeface(Gillfont);
            mTextPaintSwiss.setTextSize(14 * mSizeKorr);

            // Centered at (0, 0), which is the face center because onDraw translates the canvas
            // there before drawing the background rectangle. Past a radius of half the width,
            // CLAMP keeps mBackColor2.
            Shader shader = new RadialGradient(0, 0, mWidth / 2f, mBackColor1, mBackColor2, Shader.TileMode.CLAMP);

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setAntiAlias(true);
            mBackgroundPaint.setStyle(Paint.Style.FILL);
            mBackgroundPaint.setShader(shader);
        }

        /**
         * Removing pending messages first keeps a queued tick from invalidating a destroyed
         * engine.
         */
        @Override
        public void onDestroy() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            Wearable.getDataClient(PTWatchFace.this).removeListener(this);
            super.onDestroy();
        }


        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }


        /**
         * The system calls this once a minute in ambient mode, where the one-second timer is
         * stopped, so this redraw keeps the hands current.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        /**
         * mAmbient and the anti-alias flags change only on a real transition. updateTimer runs
         * every time, stopping the timer on entering ambient and restarting it on leaving.
         */
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                if (mLowBitAmbient) {
                    mHandPaintHrOuter.setAntiAlias(!inAmbientMode);
                    mHandPaintMinOuter.setAntiAlias(!inAmbientMode);
                    mHandPaintSecondsInner.setAntiAlias(!inAmbientMode);
                    mHandPaintSecondsOuter.setAntiAlias(!inAmbientMode);
                    mHandPaintDots.setAntiAlias(!inAmbientMode);
                    mHandPaintEintS.setAntiAlias(!inAmbientMode);
                    mTextPaintNormal.setAntiAlias(!inAmbientMode);
                    mTextPaintAmbient.setAntiAlias(!inAmbientMode);
                    mTextPaintSmall.setAntiAlias(!inAmbientMode);
                    mTextPaintName.setAntiAlias(!inAmbientMode);
                }
                invalidate();
            }
            updateTimer();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Colors are set on every frame because ambient draws everything white and interactive
            // uses the user's colors, and the same paint objects serve both.
            if(mAmbient){
                mHandPaintDots.setColor(Color.WHITE);
                mTextPaintSwiss.setColor(Color.WHITE);
                mTextPaintNormal.setColor(Color.WHITE);
                mHandPaintHrOuter.setColor(Color.WHITE);
                mHandPaintMinOuter.setColor(Color.WHITE);
            } else {
                mHandPaintDots.setColor(mFaceColor);
                mTextPaintSwiss.setColor(mFaceColor);
                mTextPaintNormal.setColor(mFaceColor);
                mHandPaintHrOuter.setColor(mHandColor);
                mHandPaintMinOuter.setColor(mHandColor);
            }

            mCalendar.setTimeInMillis(System.currentTimeMillis());
            // Index 0 is empty, so index i is hour i. Both 0 and 12 fall at the top.
            String[] numbers = {"", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
            int nowmin = mCalendar .get(Calendar.MINUTE);
            // Hand lengths measured inward from the half height. The hour hand is shortest, and
            // the seconds hand is longest.
            float radiusHour = mHalfHeight - 70 * mSizeKorr;
            float radiusMin = mHalfHeight - 40 * mSizeKorr;
            float radiusSec = mHalfHeight - 30 * mSizeKorr;
            // Angles are in radians, clockwise from 12 o'clock. Second 15 gives 15 / 30 * π = π/2,
            // at 3 o'clock. At 3:30 the hour angle is (3 + 0.5) / 6 * π = 7π/12, which is 105°.
            float angleS = mCalendar.get(Calendar.SECOND) / 30f * (float) Math.PI;
            float angleM = nowmin / 30f * (float) Math.PI;
            float angleH = (mCalendar.get(Calendar.HOUR) + nowmin / 60f) / 6f * (float) Math.PI;


            // This runs on every frame drawn in the first four seconds of the hour. mHrlVibTime
            // keeps the one-second timer from buzzing more than once in them.
            if(nowmin == 0 && mHrlVib && mCalendar.get(Calendar.SECOND) < 4
                    && Math.abs(mCalendar.getTimeInMillis() - mHrlVibTime) >= 4000){
                mHrlVibTime = mCalendar.getTimeInMillis();
                Vibriere();
            }
            //background
            canvas.drawColor(Color.BLACK);

            if(!mAmbient){
                // Everything up to canvas.restore() is drawn into an offscreen layer and
                // composited at this alpha: fully opaque when interactive, and mAmbientmode in
                // ambient to dim the face.
                canvas.saveLayerAlpha (0, 0, canvas.getWidth(), canvas.getHeight(), 255, Canvas.ALL_SAVE_FLAG) ;
            } else {
                canvas.saveLayerAlpha (0, 0, canvas.getWidth(), canvas.getHeight(), mAmbientmode, Canvas.ALL_SAVE_FLAG ) ;
            }

            // From here on, all coordinates are relative to the face center, with negative y above
            // it.
            canvas.translate(mHalfWidth, mHalfHeight);
            if (!mAmbient) {
                canvas.drawRect(-mHalfWidth, -mHalfHeight, mHalfWidth, mHalfHeight, mBackgroundPaint);
                // The regex "\\." matches a literal period, so abbreviations lose their dots.
                String dateText = DateUtils.formatDateTime(
                        PTWatchFace.this, mCalendar.getTimeInMillis(),
                        DateUtils.FORMAT_ABBREV_ALL).replaceAll("\\.","");
                // A baseline of textYDay / 2.5 roughly centers the LCD text in boxes that span -10
                // to 10 dp vertically.
                float textYDay = mTextPaintDay.getTextSize();
                if(mShowBattery) {
                    // The battery box spans -70 to -25 dp left of center. Its outline is drawn
                    // after the grey fill so the border stays visible. The text is centered at -45
                    // dp, and the small shapes below are filled inside the box with the black day
                    // paint.
                    RectF batteryRect = new RectF(-70f * scale, -10f * scale, -25f * scale, 10f * scale);
                    canvas.drawRoundRect(batteryRect, 6f * mSizeKorr, 6f * mSizeKorr, mPaintBackgroundLCD);
                    canvas.drawRoundRect(batteryRect, 6f * mSizeKorr, 6f * mSizeKorr, mHandPaintEintS);
                    canvas.drawText(mBatteryLevel + "%", (-45f * scale) - (mTextPaintDay.measureText(mBatteryLevel + "%") / 2), textYDay /2.5f, mTextPaintDay);
                    RectF batteryTipRect = new RectF(-66f * scale, -4f * scale, -61f * scale, 6f * scale);
                    canvas.drawRoundRect(batteryTipRect, 1f * mSizeKorr, 1f * mSizeKorr, mTextPaintDay);
                    canvas.drawLine(-65f * scale, -5f * scale, -62f * scale, -5f * scale, mTextPaintDay);
                }
                // The date box spans 25 to 85 dp right of center, and the text is centered on its
                // middle at 55 dp.
                RectF dayRect = new RectF(25f * scale, -10f * scale, 85f * scale, 10f * scale);
                canvas.drawRoundRect(dayRect, 6f * mSizeKorr, 6f * mSizeKorr, mPaintBackgroundLCD);
                canvas.drawRoundRect(dayRect, 6f * mSizeKorr, 6f * mSizeKorr, mHandPaintEintS);
                canvas.drawText(dateText, 55f * scale - (mTextPaintDay.measureText(dateText) / 2), textYDay /2.5f, mTextPaintDay);
                mArc = new Path();

                // A CCW circle in Android starts at 3 o'clock and goes up through 12. The offset
                // of 3π/2 times a slightly smaller radius moves the text start to just before 6
                // o'clock, so it runs upright along the bottom. With mHalfHeight 200 and mSizeKorr
                // 1, the offset is about 806 px of the 858 px that three quarters of the circle
                // measures.
                mArc.addCircle(0, 0, mHalfHeight - (18 * mSizeKorr), Path.Direction.CCW);
                canvas.drawTextOnPath("SWISS         DEPT.", mArc, (float) (3 * Math.PI / 2 * (mHalfHeight - (29 * mSizeKorr))), 0, mTextPaintSwiss);
            }
            float textH = mTextPaintNormal.getTextSize();
            float radiusNumber = mHalfHeight - 36 * mSizeKorr;

            // Both labels are centered horizontally by subtracting half their measured width, and
            // they sit above center because y is negative.
            canvas.drawText("PT", -mTextPaintName.measureText("PT")/2, -(mHalfHeight - 100 * mSizeKorr), mTextPaintName);
            canvas.drawText("PrimeTime", -mTextPaintSmall.measureText("PrimeTime")/2, -(mHalfHeight - 120 * mSizeKorr ), mTextPaintSmall);

            // Numerals are placed on a circle of radiusNumber, with x and y nudged so the glyphs
            // sit on the point. Six and twelve shift left by half their width, the rest by a
            // third, and all drop a third of the text height. Indices 0 and 3 reach the default
            // branch and draw nothing.
            for (int i = 0; i < 13; i++) {
                float tw = mTextPaintNormal.measureText(numbers[i]);
                float x = radiusNumber * (float) Math.sin(i / 6f * (float) Math.PI);
                float y = -radiusNumber * (float) Math.cos(i / 6f * (float) Math.PI);
                switch (i) {
                    case 1:
                        canvas.drawText(numbers[i], x - (tw / 3), y + (textH / 3), mTextPaintNormal);
                        break;
                    case 2:
                        canvas.drawText(numbers[i], x - (tw / 3), y + (textH / 3), mTextPaintNormal);
                        break;
                    case 4:
                        canvas.drawText(numbers[i], x - (tw / 3), y + (textH / 3), mTextPaintNormal);
                        break;
                    case 5:
                        canvas.drawText(numbers[i], x - (tw / 3), y + (textH / 3), mTextPaintNormal);
                        break;
                    case 6:
                        canvas.drawText(numbers[i], x - (tw / 2), y + (textH / 3), mTextPaintNormal);
                        break;
                    case 7:
                        canvas.drawText(numbers[i], x - (tw / 3), y + (textH / 3), mTextPaintNormal);
                        break;
                    case 8:
                        canvas.drawText(numbers[i], x - (tw / 3), y + (textH / 3), mTextPaintNormal);
                        break;
                    case 9:
                        canvas.drawText(numbers[i], x - (tw / 3), y + (textH / 3), mTextPaintNormal);
                        break;
                    case 10:
                        canvas.drawText(numbers[i], x - (tw / 3), y + (textH / 3), mTextPaintNormal);
                        break;
                    case 11:
                        canvas.drawText(numbers[i], x - (tw / 3), y + (textH / 3), mTextPaintNormal);
                        break;
                    case 12:
                        canvas.drawText(numbers[i], x - (tw / 2), y + (textH / 3), mTextPaintNormal);
                        break;
                    default:
                        break;
                }
            }
            // Striche
            float fourS = mHalfHeight - 6 * mSizeKorr;
            float twoS = mHalfHeight - 15 * mSizeKorr;
            for (int i = 0; i < 60; i++){
                float sin = (float) Math.sin(i / 30f * (float) Math.PI);
                float cos = (float) Math.cos(i / 30f * (float) Math.PI);
                canvas.drawLine(twoS * sin, -twoS * cos, fourS * sin, -fourS * cos, mHandPaintEintS);
            }
            // Große Punkte
            float halfS = mHalfHeight - 10 * mSizeKorr;
            for (int i = 0; i < 12; i++) {
                float sin = (float) Math.sin(i / 6f * (float) Math.PI);
                float cos = (float) Math.cos(i / 6f * (float) Math.PI);
                canvas.drawCircle(halfS * sin, -halfS * cos, 6 * mSizeKorr, mHandPaintDots);
            }

            // Each hand is a line from one fifth of its length behind the center out to its tip.
            // Ambient draws only the hour and minute hands. Interactive adds the seconds hand and
            // a center disc whose 8 px radius does not scale.
            if (mAmbient) {
                float hxh = radiusHour * (float) Math.sin(angleH);
                float hyh = -radiusHour * (float) Math.cos(angleH);
                canvas.drawLine(-hxh / 5, -hyh / 5, hxh, hyh, mHandPaintHrOuter);
                float mxm = radiusMin * (float) Math.sin(angleM);
                float mym = -radiusMin * (float) Math.cos(angleM);
                canvas.drawLine(-mxm / 5, - mym / 5, mxm, mym, mHandPaintMinOuter);
            } else {
                float hxh = radiusHour * (float) Math.sin(angleH);
                float hyh = -radiusHour * (float) Math.cos(angleH);
                canvas.drawLine(-hxh / 5, -hyh / 5, hxh, hyh, mHandPaintHrOuter);
                float mxm = radiusMin * (float) Math.sin(angleM);
                float mym = -radiusMin * (float) Math.cos(angleM);
                canvas.drawLine(-mxm / 5, - mym / 5, mxm, mym, mHandPaintMinOuter);
                float sxs = radiusSec * (float) Math.sin(angleS);
                float sys = -radiusSec * (float) Math.cos(angleS);
                canvas.drawLine(-sxs / 5, -sys / 5, sxs, sys, mHandPaintSecondsOuter);
                canvas.drawCircle(0, 0, 8, mHandPaintSecondsOuter);
            }
            // Pops the layer from saveLayerAlpha, compositing it at its alpha, and undoes the
            // translation.
            canvas.restore();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // The listener and receivers are attached only while visible. The time zone is
            // refreshed because it may have changed while the face was hidden.
            if (visible) {
                Wearable.getDataClient(PTWatchFace.this)
                        .addListener(this);
                registerReceiver();
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            } else {
                unregisterReceiver();
                Wearable.getDataClient(PTWatchFace.this)
                        .removeListener(this);
            }
            // Runs in both branches, so the one-second timer starts on becoming visible and stops
            // on becoming hidden.
            updateTimer();
        }

        /**
         * Registers the battery receiver together with the time-zone receiver under the one flag.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {

                return;
            }
            mRegisteredTimeZoneReceiver = true;
            registerBatteryReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            PTWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {

                return;
            }
            mRegisteredTimeZoneReceiver = false;
            unregisterBatteryReceiver();
            PTWatchFace.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Removing first ensures there is never more than one chain of tick messages. A fresh tick
         * is sent at once only when visible and not ambient.
         */
        private void updateTimer() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * The frame is invalidated before rescheduling. The delay reaches the next whole second,
         * so at 12:00:03.250 timeMs % 1000 is 250, the delay is 750 ms, and the next tick lands at
         * 12:00:04.000.
         */
        private void handleUpdateTimeMessage() {
            invalidate();
            if (shouldTimerBeRunning()) {
                long timeMs = System.currentTimeMillis();
                long delayMs = INTERACTIVE_UPDATE_RATE_MS
                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }





        /**
         * A stored 0 is treated as unset for the brightness and every color, so defaults apply.
         * The result is written straight back so later reads see the resolved values.
         */
        private void getUserSettings() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PTWatchFace.this);
            mHrlVib = prefs.getBoolean("prefHourlyVib", false);
            mShowBattery = prefs.getBoolean("prefShowBattery", false);
            mAmbientmode = prefs.getInt("prefAmbientBrightness", 0);
            mTimeAmbient = prefs.getInt("prefAmbientTime", 0);
            mFaceColor = prefs.getInt("prefFaceColor", 0);
            mHandColor = prefs.getInt("prefHandColor", 0);
            mBackColor1 = prefs.getInt("prefBackColor1", 0);
            mBackColor2 = prefs.getInt("prefBackColor2", 0);

            if (mAmbientmode == 0) {
                // An alpha of 255 draws the ambient face at full brightness.
                mAmbientmode = 255;
            }
            if (mFaceColor == 0) {
                mFaceColor = ContextCompat.getColor(PTWatchFace.this, R.color.color_face);
            }
            if (mHandColor == 0) {
                mHandColor = ContextCompat.getColor(PTWatchFace.this, R.color.color_hands);
            }
            if (mBackColor1 == 0) {
                mBackColor1 = ContextCompat.getColor(PTWatchFace.this, R.color.color_back1);
            }
            if (mBackColor2 == 0) {
                mBackColor2 = ContextCompat.getColor(PTWatchFace.this, R.color.color_back2);
            }
            setUserSettings();
        }

        /**
         * commit() writes synchronously and returns false on failure, which is only logged.
         */
        private void setUserSettings() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PTWatchFace.this);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("prefShowBattery", mShowBattery);
            editor.putBoolean("prefHourlyVib", mHrlVib);
            editor.putInt("prefAmbientBrightness", mAmbientmode);
            editor.putInt("prefAmbientTime", mTimeAmbient);
            editor.putInt("prefFaceColor", mFaceColor);
            editor.putInt("prefHandColor", mHandColor);
            editor.putInt("prefBackColor1", mBackColor1);
            editor.putInt("prefBackColor2", mBackColor2);

            if (!editor.commit()) {
                Log.e("prefHelper", "failed to commit mValues.");
            }
        }

        /**
         * Each changed item is matched on its path and the matching field is updated. Only the
         * background colors call init(), because the gradient shader is built there. Face and hand
         * colors take effect on the next draw, since onDraw sets them each frame. Vibriere runs
         * once per event, whatever its type. A null path makes Objects.requireNonNull throw, and
         * the finally block still runs.
         */
        @Override
        public void onDataChanged(@NonNull DataEventBuffer dataEventBuffer) {
            try {
                for (DataEvent event : dataEventBuffer) {
                    if (event.getType() == DataEvent.TYPE_CHANGED) {
                        /**A value has been written to the store. */
                        if (Objects.requireNonNull(event.getDataItem().getUri().getPath()).equals("/brightambient")) {
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                            mAmbientmode = dataMapItem.getDataMap().getInt("Ambient");
                        }
                        if (Objects.requireNonNull(event.getDataItem().getUri().getPath()).equals("/vibro")) {
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                            mHrlVib = dataMapItem.getDataMap().getBoolean("Vibrate");
                        }
                        if (Objects.requireNonNull(event.getDataItem().getUri().getPath()).equals("/battery")) {
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                            mShowBattery = dataMapItem.getDataMap().getBoolean("Battery");
                        }
                        if (Objects.requireNonNull(event.getDataItem().getUri().getPath()).equals("/timeambient")) {
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                            mTimeAmbient = dataMapItem.getDataMap().getInt("AmbienTime");
                        }
                        if (Objects.requireNonNull(event.getDataItem().getUri().getPath()).equals("/handcolor")) {
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                            mHandColor = dataMapItem.getDataMap().getInt("Colorhand");
                        }
                        if (Objects.requireNonNull(event.getDataItem().getUri().getPath()).equals("/facecolor")) {
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                            mFaceColor = dataMapItem.getDataMap().getInt("Colorface");
                        }
                        if (Objects.requireNonNull(event.getDataItem().getUri().getPath()).equals("/back1color")) {
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                            mBackColor1 = dataMapItem.getDataMap().getInt("Colorback1");
                            init();
                        }
                        if (Objects.requireNonNull(event.getDataItem().getUri().getPath()).equals("/back2color")) {
                            DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                            mBackColor2 = dataMapItem.getDataMap().getInt("Colorback2");
                            init();
                        }
                    }
                    Vibriere();
                }
            } finally {
                // The buffer must be released after reading. The mappings below then turn choices
                // from 1 to 5 into layer alpha and milliseconds. The results never fall within 1
                // to 5, so running this on every call leaves already-mapped values unchanged.
                dataEventBuffer.release();
                switch (mAmbientmode) {
                    case 1:
                        mAmbientmode = 50;
                        break;
                    case 2:
                        mAmbientmode = 100;
                        break;
                    case 3:
                        mAmbientmode = 140;
                        break;
                    case 4:
                        mAmbientmode = 200;
                        break;
                    case 5:
                        mAmbientmode = 255;
                        break;
                }
                switch (mTimeAmbient) {
                    case 1:
                        mTimeAmbient = 0;
                        break;
                    case 2:
                        mTimeAmbient = 10000;
                        break;
                    case 3:
                        mTimeAmbient = 20000;
                        break;
                    case 4:
                        mTimeAmbient = 30000;
                        break;
                    case 5:
                        mTimeAmbient = 200000;
                        break;
                }

                // Persists the mapped values so that getUserSettings restores them when the next
                // engine is created.
                setUserSettings();
            }
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // The inset is added only while mBottomInset is still 0, so a non-zero inset grows
            // the height once. For example, 320 + 30 = 350 gives a half height of 175.
            if (mBottomInset == 0) {
                // onDraw centers the canvas on mHalfHeight and derives every radius from it, so
                // the center moves down and the circles grow. mSizeKorr stays based on the width.
                mBottomInset = insets.getSystemWindowInsetBottom();
                mHeight = mHeight + mBottomInset;
                mHalfHeight = mHeight / 2;
            }
            // On a non-round screen scale is the density divided by 1.3, however often this is
            // called. This shrinks the battery and date boxes, which are sized in units of scale.
            if(!insets.isRound()){
                scale = getResources().getDisplayMetrics().density / 1.3f;
            }
        }
    }
}
