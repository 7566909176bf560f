/*
 * Converts colour specifications to Android ARGB ints and derives variants of colours.
 * colorFromString accepts rgb()/rgba() forms and hex or named forms passed to Color.parseColor,
 * expanding #RGB and a 0x prefix first, and returns the NO_COLOR_PROVIDED sentinel for empty or
 * unparseable input. The other helpers change alpha or brightness.
 */
package com.altero.pugpig.util;

import android.graphics.Color;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPColorUtils {

	/**
	 * Sentinel returned when no colour could be read from the spec.
	 */
	public static final int NO_COLOR_PROVIDED = 0x00010101;

	public static final int PPColorNotSpecified = NO_COLOR_PROVIDED;

	public static int colorFromString(String spec) {
		int color = NO_COLOR_PROVIDED;
		// Only the exact empty string is caught here, before trimming; spec must not be null.
		if (spec.equals(""))
			return color;

		// After uppercasing, the case-insensitive pattern still matches "RGB(" and "RGBA(".
		spec = spec.trim().toUpperCase(Locale.getDefault());

		if (spec.startsWith("RGB")) {
			Pattern RGBpattern = Pattern.compile("rgba?\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,?\\s*(-?\\d+\\.?\\d*?)?\\s*\\)", Pattern.CASE_INSENSITIVE);
			Matcher matcher = RGBpattern.matcher(spec);
			if (matcher.find()) {
				int rgb[] = new int[3];
				for (int i = 1; i <= 3; i++)
	                rgb[i-1] = matcher.group(i) != null ? Integer.parseInt(matcher.group(i)) : 0;
				// Alpha is a fraction from 0 to 1, e.g. 0.5 gives round(127.5)=128; without it the
				// colour is opaque (255).
				int alpha = matcher.group(4) != null ? Math.round(255 * Float.parseFloat(matcher.group(4))) : 0xFF;

				// Each channel is clamped, so rgb(300,-5,0) yields red 255, green 0 and blue 0.
				color = Color.argb(rangeCheck(alpha), rangeCheck(rgb[0]), rangeCheck(rgb[1]), rangeCheck(rgb[2]));
			}

		} else {
			// E.g. "0XFF0000" becomes "#FF0000".
			if (spec.startsWith("0X"))
				spec = spec.replace("0X", "#");
			if (spec.startsWith("#") && spec.length() == 4) {
				// Convert short form to long form. e.g. #FFF becomes #FFFFFF
				String newSpec = "#";
				for (int i = 1; i < 4; i++)
					newSpec += new String(new char[]{spec.charAt(i),spec.charAt(i)});
				spec = newSpec;
			}
			try {
				// For an invalid spec, color keeps the sentinel value.
				color = Color.parseColor(spec);
			} catch (IllegalArgumentException e) { /* illegal colour spec, lose silently */ }
		}

		return color;
	}

	public static int colorWith(float r, float g, float b, float a) {
		// Components are from 0 to 1 and are truncated, so 0.5 gives 127 rather than 128.
		return Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255));
	}

	public static int colorWithAlpha(int color, int alpha) {
		// The same int is returned when the alpha already matches.
		if (Color.alpha(color) == alpha)
			return color;
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	public static int disabledColorForColor(int color) {
		// An alpha of 0x40 (64 of 255) leaves the colour about a quarter opaque.
		return colorWithAlpha(color, 0x40);
	}

	public static int highlightColorForColor(int color) {
		// For Highlight color adjust brightness by +/- 0.2
		float hsv[] = new float[3];
		Color.colorToHSV(color, hsv);
		// Bright colours are darkened and dark ones lightened, e.g. a value of 0.9 becomes 0.7 and
		// 0.3 becomes 0.5, so the result stays within 0 to 1.
		if (hsv[2] > 0.5)
			hsv[2] -= 0.2f;
		else
			hsv[2] += 0.2f;
		return Color.HSVToColor(hsv);
	}

	private static int rangeCheck(int x) {
		if (x < 0)
            return 0;
		else if (x > 255)
            return 255;
		return x;
	}

	public static int textColorForBackgroundColor(int backgroundColor) {
		return ColorUtils.textColorForBackgroundColor(backgroundColor);
	}

}
