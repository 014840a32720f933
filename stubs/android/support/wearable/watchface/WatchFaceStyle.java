/*
 * Stand-in for the Wear OS watch face library (com.google.android.support:wearable), which no
 * registry here serves: the style a watch face asks the host for. PTWatchFace sets no option.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static class Builder {
        public Builder(Service service) {
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
