package ru.lorveto.weatherwidget_free.utils;

import android.graphics.Bitmap;

/**
 * Box blur: each channel of a pixel becomes the mean of the (2 * radius + 1) pixels around it,
 * first along the rows and then along the columns. Pixels past an edge repeat the edge pixel.
 */
public class FastBlur {

	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);
		if (radius < 1)
			return bitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		// rows from pix into tmp, then columns from tmp back into pix
		blurLine(pix, tmp, w, h, 1, w, radius);
		blurLine(tmp, pix, h, w, w, 1, radius);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Blurs lines lines of length length; step is the distance between neighbours in a line and
	 * lineStep the distance between the starts of two lines.
	 */
	private static void blurLine(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
		int div = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[start + clamp(i, length) * step];
				a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				out[start + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				int add = in[start + clamp(i + radius + 1, length) * step];
				int del = in[start + clamp(i - radius, length) * step];
				a += (add >>> 24) - (del >>> 24);
				r += ((add >> 16) & 0xff) - ((del >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((del >> 8) & 0xff);
				b += (add & 0xff) - (del & 0xff);
			}
		}
	}

	private static int clamp(int i, int length) {
		return i < 0 ? 0 : (i >= length ? length - 1 : i);
	}
}
