/*
 * Stand-in for ColorPickerDialog of the net.margaritov.preference.colorpicker library, which no
 * registry here serves; own code written from ConfigActivity's calls. A dialog built in code: it
 * starts at the given colour, has a slider each for alpha (shown when asked), red, green and blue,
 * previews the colour, and its OK button hands the colour to the listener and closes.
 */
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /** Alpha, red, green and blue, in the order of their bits in a colour int. */
    private final SeekBar[] mChannels = new SeekBar[4];
    private final View mPreview;
    private final TextView mHexValue;
    private OnColorChangedListener mListener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPreview = new View(context);
        layout.addView(mPreview, LayoutParams.MATCH_PARENT, 120);
        mHexValue = new TextView(context);
        mHexValue.setVisibility(View.GONE);
        layout.addView(mHexValue);
        int[] tints = {Color.GRAY, Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < mChannels.length; i++) {
            mChannels[i] = new SeekBar(context);
            mChannels[i].setMax(255);
            mChannels[i].setProgress((initialColor >>> (24 - 8 * i)) & 0xFF);
            mChannels[i].setProgressTintList(ColorStateList.valueOf(tints[i]));
            mChannels[i].setOnSeekBarChangeListener(this);
            layout.addView(mChannels[i]);
        }
        mChannels[0].setVisibility(View.GONE);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onColorChanged(getColor());
                dismiss();
            }
        });
        layout.addView(ok);
        setContentView(layout);
        onProgressChanged(null, 0, false);
    }

    public void setAlphaSliderVisible(boolean visible) {
        mChannels[0].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setHexValueEnabled(boolean enabled) {
        mHexValue.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    private int getColor() {
        return Color.argb(mChannels[0].getProgress(), mChannels[1].getProgress(),
                mChannels[2].getProgress(), mChannels[3].getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mPreview.setBackgroundColor(getColor());
        mHexValue.setText(String.format(Locale.ROOT, "#%08X", getColor()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
