/*
 * Stand-in for the Wear OS watch face library (com.google.android.support:wearable), which no
 * registry here serves. It holds only the members PTWatchFace calls. The Engine keeps what the
 * host tells it (ambient mode, visibility) and draws a frame on invalidate() through the
 * SurfaceHolder that onCreate got, as the Wear host does.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

public abstract class CanvasWatchFaceService extends WallpaperService {
    /** Key of the boolean in onPropertiesChanged: the screen has few bits in ambient mode. */
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    public class Engine extends WallpaperService.Engine {
        private SurfaceHolder mHolder;
        private boolean mInAmbientMode;
        private boolean mVisible;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
        }

        /** The host would show its system UI in this style; there is none here. */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mInAmbientMode = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            mVisible = visible;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /** Draws one frame now, into the surface that onCreate got. */
        public void invalidate() {
            Canvas canvas = mHolder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                onDraw(canvas, mHolder.getSurfaceFrame());
            } finally {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
