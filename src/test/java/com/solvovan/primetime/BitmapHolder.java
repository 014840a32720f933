/*
 * Implements a SurfaceHolder whose canvas always draws into one fixed ARGB_8888 bitmap, so a watch
 * face engine made by startWatchFace renders where a test can read pixels or inspect the latest
 * canvas. Each lockCanvas makes a new Canvas over the same bitmap and records it in frame. Posting
 * does nothing, and the other surface calls are no-ops.
 */
package com.solvovan.primetime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;

/** The host's side of a watch face surface: every frame is drawn into one Bitmap. */
class BitmapHolder implements SurfaceHolder {
    final Bitmap bitmap;
    /** The canvas of the latest frame. */
    Canvas frame;

    BitmapHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Starts PTWatchFace as the Wear host does, its engine drawing into this surface. */
    CanvasWatchFaceService.Engine startWatchFace() {
        PTWatchFace service = Robolectric.buildService(PTWatchFace.class).create().get();
        CanvasWatchFaceService.Engine engine = (CanvasWatchFaceService.Engine) service.onCreateEngine();
        // The engine keeps this holder, and each frame it draws afterwards lands in bitmap.
        engine.onCreate(this);
        return engine;
    }

    @Override
    public Canvas lockCanvas() {
        // A fresh Canvas per lock lets tests tell frames apart by identity, while pixels of
        // earlier frames stay in bitmap.
        frame = new Canvas(bitmap);
        return frame;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        // Draw bounds equal the bitmap size: a 320 by 320 holder gives Rect(0, 0, 320, 320).
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
