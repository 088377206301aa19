import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes small FCS 3.0 list-mode files for the tests: $DATATYPE/I, 16-bit little-endian
 * parameters, $PnR 1024, linear ($PnE 0,0), with the cells given.
 */
class FcsFiles {
	static final int RANGE = 1024;

	/**
	 * @param names $PnN per parameter, null where a parameter has none
	 * @param stains $PnS per parameter, or null for none
	 * @param extra further keyword/value pairs, such as {"SPILL", "2,FL1,FL2,..."}; they come
	 *        first, so that one such as {"$P1E", "4,1"} stands in place of the default, and
	 *        {"$P3E", null} leaves that keyword out
	 */
	static File write(File file, String[] names, String[] stains, int[][] cells,
			String... extra) throws IOException {
		StringBuilder text = new StringBuilder();
		// An odd trailing keyword without a value is skipped.
		for (int i = 0; i + 1 < extra.length; i += 2) key(text, extra[i], extra[i + 1]);
		key(text, "$BYTEORD", "1,2");
		key(text, "$DATATYPE", "I");
		key(text, "$MODE", "L");
		key(text, "$NEXTDATA", "0");
		key(text, "$PAR", String.valueOf(names.length));
		key(text, "$TOT", String.valueOf(cells.length));
		for (int i = 0; i < names.length; i++) {
			int n = i + 1;
			key(text, "$P" + n + "B", "16");
			// A caller's own $PnE replaces the default; a null value leaves it out, as key skips
			// null values.
			if (!Arrays.asList(extra).contains("$P" + n + "E")) key(text, "$P" + n + "E", "0,0");
			key(text, "$P" + n + "N", names[i]);
			key(text, "$P" + n + "R", String.valueOf(RANGE));
			if (stains != null) key(text, "$P" + n + "S", stains[i]);
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int[] cell : cells)
			for (int value : cell) {
				// Low byte first, to match $BYTEORD 1,2.
				data.write(value & 0xFF);
				data.write((value >> 8) & 0xFF);
			}

		// The data offsets go into TEXT too; their own width is fixed at 8 digits.
		int textStart = 58;
		String dataKeys = "$BEGINDATA/%08d/$ENDDATA/%08d/";
		// Offsets are inclusive and count the leading '/' at textStart. With 100 characters of
		// text plus the 38 of the data keys, the TEXT segment ends at 58 + 1 + 100 + 38 - 1 = 196.
		int textEnd = textStart + 1 + text.length() + String.format(dataKeys, 0, 0).length() - 1;
		int dataStart = textEnd + 1;
		int dataEnd = dataStart + data.size() - 1;
		text.append(String.format(dataKeys, dataStart, dataEnd));

		// Each offset must fit in 8 digits.
		String header = String.format("FCS3.0    %8d%8d%8d%8d%8d%8d",
				textStart, textEnd, dataStart, dataEnd, 0, 0);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(header.getBytes(StandardCharsets.US_ASCII));
			out.write(("/" + text).getBytes(StandardCharsets.US_ASCII));
			data.writeTo(out);
		}
		return file;
	}

	private static void key(StringBuilder text, String key, String value) {
		if (value != null) text.append(key).append('/').append(value).append('/');
	}
}
