/**
 * Seven-digit ids of the phone and of its SIM. MIDP names neither, so each is worked out from
 * what the platform tells: the phone's from microedition.platform (the handset), the SIM's from
 * microedition.locale (the country it is used in).
 */
public final class DeviceInfo {
	public static String getPhoneId() {
		return digits(System.getProperty("microedition.platform"));
	}

	public static String getSimId() {
		return digits(System.getProperty("microedition.locale"));
	}

	private static String digits(String s) {
		// The mask clears the sign bit, so the remainder is 0..9999999; six leading zeros then the
		// last 7 chars fix the width, e.g. 42 -> "0000042".
		String d = "000000" + ((s == null ? "" : s).hashCode() & 0x7FFFFFFF) % 10000000;
		return d.substring(d.length() - 7);
	}
}
