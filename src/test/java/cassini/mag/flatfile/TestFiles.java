package cassini.mag.flatfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** Copies and varies the example flat files for the tests. */
public class TestFiles {

	/** Midnight UTC starting day 2004-183, the first row of the first example file. */
	public static final long DAY183 = 1088640000000L;
	/**
	 * One hour in milliseconds. The example rows are one hour apart.
	 */
	public static final long HOUR = 3600000L;

	/** Copies examples/ into dir and returns the base path of the given day's file (183 or 184). */
	public static String copyExamples(Path dir, int day) throws IOException {
		// Relative to the working directory, which must be the project root.
		Path examples = Paths.get("examples");
		try (Stream<Path> files = Files.walk(examples)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Relativizing as a string lets the path resolve under dir.
				Path target = dir.resolve(examples.relativize(file).toString());
				// Files.copy fails if the target exists, so each dir can receive the examples only
				// once.
				if (Files.isDirectory(file)) Files.createDirectories(target);
				else Files.copy(file, target);
			}
		}
		// Day 183 gives the base 04183/processed/04183_mrdcd_fgmkrtp_1s.
		return dir.resolve(String.format("04%d/processed/04%d_mrdcd_fgmkrtp_1s", day, day)).toString();
	}

	/** Replaces the 72-character header record that starts with from by to, padded to 72. */
	public static void editHeader(String base, String from, String to) throws IOException {
		Path header = Paths.get(base + ".ffh");
		String text = Files.readString(header);
		int index = text.indexOf(from);
		// The new record must fit in 72 characters, or it would shift every record after it.
		Files.writeString(header, text.substring(0, index) + String.format("%-72s", to) + text.substring(index + 72));
	}

	/** Rewrites the data file with n rows one second apart from the given Y1966 time, and sets NROWS. */
	public static void writeRows(String base, int n, double start) throws IOException {
		// DataOutputStream writes big-endian, the byte order the reader expects.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(base + ".ffd")))) {
			for (int row = 0; row < n; row++) {
				out.writeDouble(start + row);
				// BX, BY and BZ, then the X, Y and Z positions. BX = 1 + row makes each row
				// identifiable.
				for (float value : new float[] { 1 + row, 2 * row, -row, 1000 + row, 2000, 3000 }) out.writeFloat(value);
				// The status int completes the 36-byte row.
				out.writeInt(row % 3);
			}
		}
		// NROWS must match the rows written, or the header and data disagree.
		editHeader(base, "NROWS", "NROWS = " + n);
	}

	/** Checks the header's row count and times against the rows in the data file. */
	public static void assertWindow(BinaryDataReader reader, long rows, long first, long last) throws IOException {
		assertEquals(rows, reader.getNoRows());
		// The data file's length divided by the row size gives the rows actually present.
		assertEquals(rows, reader.getDataFile().length() / reader.getRowSize());
		assertEquals(first, reader.getDataStartTime().getTime());
		assertEquals(last, reader.getDataEndTime().getTime());
		assertEquals(first, reader.findFirstRow().RealTime);
		assertEquals(last, reader.findLastRow().RealTime);
	}
}
