/*
 * Checks BinaryDataWriter, which cuts a time window from one flat file or joins several into one.
 * Results go to paths named after the window's first and last rows. Before each test a fresh copy
 * of both example days is made, one reader opened per day, and an output directory prefix set. The
 * tests also cover the try variants that only compute a path, the overwrite modes for an existing
 * file, and progress listeners that can abort a write.
 */
package cassini.mag.flatfile;

import static cassini.mag.flatfile.TestFiles.DAY183;
import static cassini.mag.flatfile.TestFiles.HOUR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cassini.mag.flatfile.BinaryDataWriter.OverwriteMode;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryDataWriterTest {

	@TempDir
	Path dir;

	/**
	 * Fresh readers for each test, since the writer reads from them and some tests modify the
	 * copied files.
	 */
	BinaryDataReader day183, day184;
	/**
	 * Ends with a separator because the writer treats it as a directory prefix for the file name.
	 */
	String out;

	@BeforeEach
	void copyExamples() throws IOException {
		day183 = new BinaryDataReader(TestFiles.copyExamples(dir, 183), false);
		day184 = new BinaryDataReader(dir.resolve("04184/processed/04184_mrdcd_fgmkrtp_1s").toString(), false);
		out = dir.resolve("out").toString() + File.separator;
	}

	@Test
	void extractWritesTheWindow() throws IOException {
		BinaryDataWriter writer = new BinaryDataWriter();
		// 06:00 to 12:00 inclusive holds 7 hourly rows; the first has BX 7, as BX is one more than
		// the row index.
		BinaryDataReader result = writer.extract(day183, out, DAY183 + 6 * HOUR, DAY183 + 12 * HOUR);
		assertEquals(out + "04183T060000_T120000_mrdcd_fgmkrtp_1s", result.getPath());
		TestFiles.assertWindow(result, 7, DAY183 + 6 * HOUR, DAY183 + 12 * HOUR);
		assertEquals(7.0f, result.findFirstRow().BX);

		// Offsets count from the first row, so 2 h to 5 h gives the rows at 02, 03, 04 and 05.
		TestFiles.assertWindow(writer.extractRelative(day183, out, 2 * HOUR, 5 * HOUR), 4, DAY183 + 2 * HOUR, DAY183 + 5 * HOUR);

		// A window whose end comes before its start is refused.
		assertThrows(IllegalArgumentException.class, () -> writer.extract(day183, out, DAY183 + 2 * HOUR, DAY183 + HOUR));
		// A window inside one interval holds a single row, which is not enough.
		assertThrows(IllegalArgumentException.class, () -> writer.extract(day183, out, DAY183 + 6 * HOUR, DAY183 + 6 * HOUR + HOUR / 2));
	}

	@Test
	void joinConcatenatesAlignedSources() throws IOException {
		BinaryDataWriter writer = new BinaryDataWriter();
		// The sources are given out of order, yet the result starts with day 183, so join orders
		// them by time.
		BinaryDataReader result = writer.join(out, day184, day183);
		assertEquals(out + "04183T000000_04184T230000_mrdcd_fgmkrtp_1s", result.getPath());
		// Two days of hourly rows give 48, from 00:00 of day 183 to 23:00 of day 184.
		TestFiles.assertWindow(result, 48, DAY183, DAY183 + 47 * HOUR);

		// Same data as day 184, copied under a name with a different coordinate part, and join
		// refuses it next to day 183.
		Path other = dir.resolve("04184/processed/04184_mrdcd_fgmkso_1s.ffh");
		Files.copy(Paths.get(day184.getPath() + ".ffh"), other);
		Files.copy(Paths.get(day184.getPath() + ".ffd"), Paths.get(other.toString().replace(".ffh", ".ffd")));
		BinaryDataReader misaligned = new BinaryDataReader(other.toString(), false);
		assertThrows(IllegalArgumentException.class, () -> writer.join(out, day183, misaligned));
		// Join refuses a single source.
		assertThrows(IllegalArgumentException.class, () -> writer.join(out, day183));
		// Both sources end before the window, so only the last one is left.
		assertThrows(IllegalArgumentException.class, () -> writer.join(out, DAY183 + 30 * HOUR, DAY183 + 40 * HOUR, day183, day184));
	}

	@Test
	void triesReturnThePathAndWriteNothing() throws IOException {
		BinaryDataWriter writer = new BinaryDataWriter();
		// The try variants return the path the real call would write; the check below shows that
		// not even the output directory is created.
		assertEquals(out + "04183T060000_T120000_mrdcd_fgmkrtp_1s", writer.tryExtract(day183, out, DAY183 + 6 * HOUR, DAY183 + 12 * HOUR));
		assertEquals(out + "04183T020000_T050000_mrdcd_fgmkrtp_1s", writer.tryExtractRelative(day183, out, 2 * HOUR, 5 * HOUR));
		// The window crosses a day, so both ends carry their day in the name.
		assertEquals(out + "04183T120000_04184T060000_mrdcd_fgmkrtp_1s", writer.tryJoin(out, DAY183 + 12 * HOUR, DAY183 + 30 * HOUR, day183, day184));
		assertFalse(Files.exists(Paths.get(out)));
	}

	@Test
	void overwriteModesDecideOnAnExistingFile() throws IOException {
		// Rows at 00:00, 01:00 and 02:00, so this first write is 3 * 36 bytes.
		String path = new BinaryDataWriter().extract(day183, out, DAY183, DAY183 + 2 * HOUR).getPath();

		// NEVER refuses to replace the existing file and throws.
		assertThrows(IOException.class, () -> new BinaryDataWriter(OverwriteMode.NEVER).extract(day183, out, DAY183, DAY183 + 2 * HOUR));
		// VERSIONING writes alongside it with _(1) appended to the base name.
		assertEquals(path + "_(1)", new BinaryDataWriter(OverwriteMode.VERSIONING).extract(day183, out, DAY183, DAY183 + 2 * HOUR).getPath());

		// OLDER keeps an existing file that is newer than the source, ALWAYS rewrites it.
		try (RandomAccessFile data = new RandomAccessFile(path + ".ffd", "rw")) {
			// Cutting the data file to one row shows below whether a later write replaced it.
			data.setLength(36);
		}
		for (String suffix : new String[] { ".ffd", ".ffh" }) {
			new File(path + suffix).setLastModified(System.currentTimeMillis() + HOUR);
		}
		assertEquals(path, new BinaryDataWriter(OverwriteMode.OLDER).extract(day183, out, DAY183, DAY183 + 2 * HOUR).getPath());
		assertEquals(36, new File(path + ".ffd").length());
		new BinaryDataWriter(OverwriteMode.ALWAYS).extract(day183, out, DAY183, DAY183 + 2 * HOUR);
		assertEquals(3 * 36, new File(path + ".ffd").length());
	}

	@Test
	void listenersHearProgressCompletionAndAbort() throws IOException {
		BinaryDataWriter writer = new BinaryDataWriter();
		List<String> events = new ArrayList<>();
		writer.addProgressListener(new IBinaryDataWriterProgressListener() {
			public void dataWriterProgress(BinaryDataWriter writer, float percent) {
				events.add(String.valueOf(percent));
				// Abort fires only when 0.0 arrives as the second entry. In the first run 0.0 is
				// the first entry, so that export completes; the second run seeds "start", which
				// arms the abort.
				if (events.size() == 2 && percent == 0.0f) writer.abort();
			}
			public void dataWriterComplete(BinaryDataWriter writer) { events.add("complete"); }
			public void dataWriterAborted(BinaryDataWriter writer, String message) { events.add("aborted"); }
		});
		writer.extract(day183, out, DAY183, DAY183 + 2 * HOUR);
		// 0.8f + 0.1f reproduces the float arithmetic behind the reported value, which differs
		// from the literal 0.9f.
		assertEquals(List.of("0.0", "0.01", "0.02", String.valueOf(0.8f + 0.1f), "0.99", "complete"), events);

		events.clear();
		events.add("start");
		// The listener stays registered, so this second extract hits the abort at its first
		// report.
		RuntimeException abort = assertThrows(RuntimeException.class, () -> writer.extract(day183, dir + File.separator + "aborted" + File.separator, DAY183, DAY183 + 2 * HOUR));
		assertTrue(abort.getMessage().startsWith("Aborted"));
		assertEquals(List.of("start", "0.0", "aborted"), events);
		// Progress reads -1 once the writer has stopped, and the aborted output directory is gone.
		assertEquals(-1.0f, writer.getProgress());
		assertFalse(Files.exists(dir.resolve("aborted")));
	}
}
