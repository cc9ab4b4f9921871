/*
 * Reads android.os.Build fields to build a multi-line device description and to flag a fixed set
 * of Samsung and K-Touch models whose dates need special handling.
 */
package braderix.utils;

import android.os.Build;
import android.text.TextUtils;

public class DeviceUtil {
	public static String deviceInfo() {
		StringBuilder sb = new StringBuilder();
		// A fixed header line, then the CPU ABI, manufacturer, brand and model, separated by CRLF
		// with no trailing newline.
		sb.append("\ufffdO\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffd");
		sb.append("\r\n");
		sb.append("CpuAbility: ").append(Build.CPU_ABI);
		sb.append("\r\n");
		sb.append("Manufacturer: ").append(Build.MANUFACTURER);
		sb.append("\r\n");
		sb.append("Brand: ").append(Build.BRAND);
		sb.append("\r\n");
		sb.append("Model: ").append(Build.MODEL);
		String ci = sb.toString();
		// Clearing the builder does not change ci, which was already copied out by toString.
		sb.delete(0, sb.length());
		return ci;
	}


	/**
	 * 判断是否是特殊日期设备(部分三星和ktouch机型)
	 */
	public static boolean isSpecialDateDevice() {
		boolean hasBug = false;
		String brand = Build.BRAND;
		String model = Build.MODEL;
		// An empty brand or model always gives false.
		if (!TextUtils.isEmpty(brand) && !TextUtils.isEmpty(model)) {
			// Only these brand-model pairs match, compared case-insensitively.
			if (("samsung".equalsIgnoreCase(brand) && ("GT-S5660"
					.equalsIgnoreCase(model)
					|| "GT-S5570".equalsIgnoreCase(model)
					|| "GT-S5830i".equalsIgnoreCase(model) || "SCH-i909"
						.equalsIgnoreCase(model)))
					|| ("ktouch".equalsIgnoreCase(brand) && ("E620"
							.equalsIgnoreCase(model)
							|| "E650".equalsIgnoreCase(model)
							|| "E619".equalsIgnoreCase(model) || "K-Touch W680"
								.equalsIgnoreCase(model)))) {
				hasBug = true;
			}
		}
		return hasBug;
	}
}
