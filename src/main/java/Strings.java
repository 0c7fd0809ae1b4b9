import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The string table: "key=value" lines of /lang/<language>.txt in UTF-8, where "\n" in a value is
 * a line break. The English table is taken when none ships for the locale's language; a key the
 * table lacks gives the key itself.
 */
public final class Strings {
	private static Hashtable table;

	/**
	 * The language is the first two letters of the locale, e.g. "fr" for "fr-FR".
	 */
	public static void setLocale(String locale) {
		// The table is cleared first, so a failed load falls back to English and then to an empty
		// table; it is never null afterwards.
		table = null;
		if (locale != null && locale.length() >= 2)
			table = load("/lang/" + locale.substring(0, 2).toLowerCase() + ".txt");
		if (table == null)
			table = load("/lang/en.txt");
		if (table == null)
			table = new Hashtable();
	}

	private static Hashtable load(String path) {
		InputStream in = Strings.class.getResourceAsStream(path);
		if (in == null)
			return null;
		Hashtable t = new Hashtable();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				String line = text.substring(start, end).trim();
				start = end + 1;
				int eq = line.indexOf('=');
				// Comment lines and lines with no key before the first '=' are skipped. Only the
				// key is trimmed, so "a = b" keeps " b".
				if (line.startsWith("#") || eq <= 0)
					continue;
				t.put(line.substring(0, eq).trim(),
						MessageParser.replaceAll(line.substring(eq + 1), "\\n", "\n"));
			}
		} catch (Exception e) {
			// On a read error the lines parsed so far are kept.
			e.printStackTrace();
		}
		return t;
	}

	public static String get(String key) {
		// The first lookup loads the table for the platform locale.
		if (table == null)
			setLocale(System.getProperty("microedition.locale"));
		String value = (String) table.get(key);
		return value == null ? key : value;
	}

	public static String getString(String key) {
		return get(key);
	}
}
