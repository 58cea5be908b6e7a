/*
 * Builds an AlertDialog whose view is a vertical layout holding a colour swatch and then the hue,
 * saturation and value bars in that order, so the bars are children 1 to 3. The initial colour is
 * split into HSV to place the bars. Each bar change rebuilds the colour from all three bars and
 * repaints the swatch. OK passes that same rebuilt colour to the listener.
 */
package ru.lorveto.weatherwidget_free.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Colour picker: three bars for hue (0..360), saturation and value (0..100 %) over a swatch of the
 * current colour. OK hands the colour to the listener; Cancel only closes.
 */
public class HSVColorPickerDialog extends AlertDialog {

	public interface OnColorSelectedListener {
		void colorSelected(Integer color);
	}

	private final View swatch;
	private final SeekBar hue, saturation, value;

	public HSVColorPickerDialog(Context context, int initialColor, final OnColorSelectedListener listener) {
		super(context);
		float[] hsv = new float[3];
		Color.colorToHSV(initialColor, hsv);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Sixteen density-independent pixels in physical pixels, for example 32 at density 2.0.
		// The same value pads the layout and, times three, sets the swatch height.
		int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		swatch = new View(context);
		layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * pad));
		hue = addBar(layout, 360, Math.round(hsv[0]));
		// colorToHSV gives saturation and value in 0..1, so they are scaled to whole percent;
		// 0.804 starts the bar at 80, and the colour rebuilt from the bars can differ slightly
		// from the initial one.
		saturation = addBar(layout, 100, Math.round(hsv[1] * 100));
		value = addBar(layout, 100, Math.round(hsv[2] * 100));
		swatch.setBackgroundColor(getColor());
		setView(layout);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.colorSelected(getColor());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
	}

	private SeekBar addBar(LinearLayout layout, int max, int progress) {
		SeekBar bar = new SeekBar(getContext());
		bar.setMax(max);
		bar.setProgress(progress);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				swatch.setBackgroundColor(getColor());
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		layout.addView(bar);
		return bar;
	}

	/** The colour that the three bars give now. */
	int getColor() {
		// Hue goes in as degrees and the other two as fractions. Bars 240, 50 and 80 give
		// 0xFF6666CC, and HSVToColor without an alpha always returns an opaque colour.
		return Color.HSVToColor(new float[] { hue.getProgress(), saturation.getProgress() / 100f, value.getProgress() / 100f });
	}
}
