package app.ui.style;

import android.graphics.Color;

public class ColorUtils {

	public static int scaleAlpha(final int color, final float alpha) {
		// Keeps the RGB bits and multiplies only the top byte, so an alpha of 200 scaled by 0.5
		// becomes 100; alpha above 1 can carry past the top byte.
		return (color & 0xFFFFFF) | (Math.round(((color >> 24) & 0x00FF) * alpha) << 24);
	}

	/**
	 * Blend {@code color1} and {@code color2} using the given ratio.
	 *
	 * @param ratio of which to blend. 0.0 will return {@code color1}, 0.5 will give an even blend,
	 * 1.0 will return {@code color2}.
	 */
	public static int blend(final int color1, final int color2, final float ratio) {
		if (color1 == color2) return color2;

		if (ratio == 0.0f) return color1;
		if (ratio == 1.0f) return color2;

		return Color.argb(lerpChannel(Color.alpha(color1), Color.alpha(color2), ratio),
				lerpChannel(Color.red(color1), Color.red(color2), ratio),
				lerpChannel(Color.green(color1), Color.green(color2), ratio),
				lerpChannel(Color.blue(color1), Color.blue(color2), ratio));
	}

	/**
	 * Rounds per channel, so a start of 0, an end of 255 and a ratio of 0.5 give 128.
	 */
	private static int lerpChannel(final int start, final int end, final float ratio) {
		return Math.round(start + (end - start) * ratio);
	}
}
