package braderix.utils;

import android.content.Context;

public class UnitUtil {

	/**
	 * dp times the screen density, rounded: 94dp at density 2.0 is 188px, -10dp is -20px.
	 */
	public static int dp2px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return round(dp * scale);
	}

	/**
	 * sp times the scaled density (screen density times the user's font scale), rounded.
	 */
	public static int sp2px(Context context, float sp) {
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return round(sp * scale);
	}

	private static int round(float px) {
		return (int) (px >= 0 ? px + 0.5f : px - 0.5f);
	}
}
