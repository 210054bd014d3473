/*
 * Checks the command-line programs end to end through their main methods and the files they write.
 * The main helper runs a program in this JVM and captures what it prints to standard output. The
 * run helper starts a separate JVM when the working directory matters. Each test copies the
 * example flat files into a JUnit temporary directory first, so the programs never touch the
 * checked-in examples.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cassini.mag.flatfile.BinaryDataReader;
import cassini.mag.flatfile.TestFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgramsTest {

	@TempDir
	Path dir;

	/** Runs a program's main and returns what it printed. */
	private static String main(String program, String... args) throws Exception {
		// The global System.out is swapped for a buffer, and the finally block puts it back even
		// when main throws, so later tests print normally again.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The cast to Object passes args as the single String[] parameter rather than
			// spreading it as varargs; exceptions from main come back wrapped by reflection.
			Class.forName(program).getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(stdout);
		}
		// Trimming drops the trailing line separator, so a one-line output compares as a bare
		// string.
		return printed.toString().trim();
	}

	/** Runs a program in its own JVM from the given working directory and returns its exit code. */
	private static int run(Path workingDirectory, String... args) throws Exception {
		// The classpath is made absolute because the child process runs from another directory,
		// where the relative target/classes would not resolve.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", Paths.get("target", "classes").toAbsolutePath().toString()));
		command.addAll(List.of(args));
		// inheritIO sends the child's output to the test's own console; waitFor blocks until it
		// exits and yields its exit code.
		return new ProcessBuilder(command).directory(workingDirectory.toFile()).inheritIO().start().waitFor();
	}

	@Test
	void headerFileParserPrintsTimebase() throws Exception {
		// copyExamples returns the base path without extension, which is the single argument the
		// parser takes.
		assertEquals("timebase = -126230400000", main("HeaderFileParser", TestFiles.copyExamples(dir, 183)));
	}

	@Test
	void exporterWritesTabSeparatedText() throws Exception {
		String base = TestFiles.copyExamples(dir, 183);
		main("BinaryDataExporter", base, dir.resolve("out.txt").toString());

		List<String> lines = Files.readAllLines(dir.resolve("out.txt"));
		assertEquals("\\begintext", lines.get(0));
		assertEquals("DATA  = 04183_mrdcd_fgmkrtp_1s.ffd", lines.get(1));
		int data = lines.indexOf("\\begindata");
		assertEquals("Timestamp(UTC)\tDOY(UTC)\tSCET(s)\tdeltaTime(s)\tX_KRTP(km)\tY_KRTP(km)\tZ_KRTP(km)\tBTotal(nT)\tBX_KRTP(nT)\tBY_KRTP(nT)\tBZ_KRTP(nT)", lines.get(data + 1));
		// After the \begindata line come one column-header line and then the 24 hourly rows of the
		// example day.
		assertEquals(data + 2 + 24, lines.size());
		// data + 4 is the third data row, the one at 02:00, two hours after the first row.
		String[] row = lines.get(data + 4).split("\t");
		assertEquals("01/07/2004 02:00:00.000", row[0]);
		assertEquals("2004-183", row[1]);
		// deltaTime is in seconds in the text export: two rows an hour apart give 3600.0.
		assertEquals(3600.0, Double.parseDouble(row[3]));
		assertEquals(1002.0, Double.parseDouble(row[4]));
		// That row's field is (3, 4, -2) nT, so BTotal is sqrt(9 + 16 + 4).
		assertEquals(Math.sqrt(29), Double.parseDouble(row[7]), 1e-6);
		assertEquals(-2.0, Double.parseDouble(row[10]));
	}

	@Test
	void exporterWritesMatFile() throws Exception {
		String base = TestFiles.copyExamples(dir, 183);
		main("BinaryDataExporter", base, dir.resolve("out.mat").toString());

		// ByteBuffer reads big-endian by default, which matches the MAT header read back at offset
		// 126.
		ByteBuffer mat = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("out.mat")));
		assertTrue(new String(mat.array(), 0, 116).startsWith("MATLAB 5.0 MAT-file"));
		assertEquals(0x0100, mat.getShort(124));
		assertEquals("MI", new String(mat.array(), 126, 2));
		Map<String, double[]> matrices = new HashMap<>();
		// Each top-level element starts with an 8-byte tag of type and byte count, so the next
		// element begins 8 + count bytes later; every element must be a matrix (type 14).
		for (int element = 128; element < mat.limit(); element += 8 + mat.getInt(element + 4)) {
			assertEquals(14, mat.getInt(element));
			// Skipping 32 bytes past the tag passes the array-flags and dimensions subelements (16
			// bytes each for a two-dimensional array). A nonzero upper half of the name tag's
			// first word marks the packed small form, with the name in the next four bytes.
			int at = element + 8 + 32, length = mat.getInt(at) >>> 16;
			String name;
			if (length != 0) {
				name = new String(mat.array(), at + 4, length);
				at += 8;
			} else {
				// In the full form the length is the second word, and the name is padded up to a
				// multiple of 8: a 9-byte name takes 16 bytes.
				length = mat.getInt(at + 4);
				name = new String(mat.array(), at + 8, length);
				at += 8 + (length + 7) / 8 * 8;
			}
			// The Header element holds text rather than a numeric real part, so it is left out of
			// the map.
			if (name.equals("Header")) continue;
			// Type 9 is miDOUBLE with 8-byte values; any other real-part type is read as 4-byte
			// floats.
			int type = mat.getInt(at), size = type == 9 ? 8 : 4;
			double[] values = new double[mat.getInt(at + 4) / size];
			for (int i = 0; i < values.length; i++) {
				values[i] = type == 9 ? mat.getDouble(at + 8 + 8 * i) : mat.getFloat(at + 8 + 4 * i);
			}
			matrices.put(name, values);
		}
		assertEquals(List.of("BTotal", "BX_KRTP", "BY_KRTP", "BZ_KRTP", "TimeUTC", "X_KRTP", "Y_KRTP", "Z_KRTP", "deltaTime"), matrices.keySet().stream().sorted().toList());
		// TimeUTC and deltaTime hold milliseconds, not the seconds of the text export: row 2 is
		// DAY183 plus two hours.
		assertEquals(TestFiles.DAY183 + 2 * TestFiles.HOUR, matrices.get("TimeUTC")[2]);
		assertEquals(TestFiles.HOUR, matrices.get("deltaTime")[2]);
		assertEquals(1002.0, matrices.get("X_KRTP")[2]);
		assertEquals(Math.sqrt(29), matrices.get("BTotal")[2], 1e-6);
		assertEquals(3.0, matrices.get("BX_KRTP")[2]);
		assertEquals(-23.0, matrices.get("BZ_KRTP")[23]);
	}

	@Test
	void exporterTakesBareNamesInTheWorkingDirectory() throws Exception {
		String base = TestFiles.copyExamples(dir, 183);
		Path processed = Paths.get(base).getParent();
		// Bare file names resolve against the working directory, which one JVM cannot change for
		// itself, so each export runs in a child process started in the processed folder.
		assertEquals(0, run(processed, "BinaryDataExporter", "04183_mrdcd_fgmkrtp_1s", "out.txt"));
		assertEquals(0, run(processed, "BinaryDataExporter", "04183_mrdcd_fgmkrtp_1s", "out.mat"));
		assertTrue(Files.size(processed.resolve("out.txt")) > 0);
		assertTrue(Files.size(processed.resolve("out.mat")) > 0);
	}

	@Test
	void joinerTrimsOneDayAndJoinsTwo() throws Exception {
		// A dot in the root's name and a machine zone other than UTC must change nothing.
		Path root = Files.createDirectory(dir.resolve("data.v2"));
		TestFiles.copyExamples(root, 183);
		String output = dir.resolve("joined").toString() + File.separator;
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is JVM-wide state, hence the finally block restoring it for the
		// other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		try {
			// The joiner prints the base path of the file it wrote, which is opened here as a
			// reader.
			BinaryDataReader trimmed = new BinaryDataReader(main("BinaryDataJoiner", root.toString(), output, "04183T060000", "04183T120000", "fgm", "krtp", "1s"), false);
			// Both ends fall on day 183, so the end part of the name drops the day and keeps only
			// T120000.
			assertEquals("04183T060000_T120000_mrdcd_fgmkrtp_1s", trimmed.getName());
			// Hourly rows from 06:00 to 12:00 inclusive give 7.
			TestFiles.assertWindow(trimmed, 7, TestFiles.DAY183 + 6 * TestFiles.HOUR, TestFiles.DAY183 + 12 * TestFiles.HOUR);

			BinaryDataReader joined = new BinaryDataReader(main("BinaryDataJoiner", root.toString(), output, "04183T120000", "04184T060000", "fgm", "krtp", "1s"), false);
			assertEquals("04183T120000_04184T060000_mrdcd_fgmkrtp_1s", joined.getName());
			// Noon of day 183 to 06:00 of day 184 spans 18 hours, so 19 hourly rows taken from
			// both days' files.
			TestFiles.assertWindow(joined, 19, TestFiles.DAY183 + 12 * TestFiles.HOUR, TestFiles.DAY183 + 30 * TestFiles.HOUR);
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
