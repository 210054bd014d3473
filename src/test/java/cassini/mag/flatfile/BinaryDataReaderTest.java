/*
 * Checks BinaryDataReader against the copied example files. It covers the two reading modes:
 * readData loads every row at once for indexed getters, and readDataRow steps forward one row at a
 * time. A reader refuses to mix the two until reset is called. It also covers time searches with a
 * bias, files rewritten to many rows, a BTotal that is computed when the header has none, and how
 * the header's epoch sets the timebase.
 */
package cassini.mag.flatfile;

import static cassini.mag.flatfile.TestFiles.DAY183;
import static cassini.mag.flatfile.TestFiles.HOUR;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryDataReaderTest {

	@TempDir
	Path dir;

	@Test
	void allAtOnceMatchesRowByRow() throws Exception {
		// readData returns the number of rows loaded, here the example day's 24 hourly rows.
		BinaryDataReader all = new BinaryDataReader(TestFiles.copyExamples(dir, 183), false);
		assertEquals(24, all.readData());
		// A second reader on the same path gives row-by-row results to compare against the indexed
		// getters.
		BinaryDataReader rows = new BinaryDataReader(all.getPath(), false);
		for (int row = 0; row < 24; row++) {
			BinaryDataReader.DataRow read = rows.readDataRow();
			assertEquals(DAY183 + row * HOUR, read.RealTime);
			assertEquals(read.RealTime, all.getRowRealTime(row));
			assertArrayEquals(new float[] { read.BX, read.BY, read.BZ, read.BTotal, read.PosX }, new float[] { all.getRowBFieldX(row), all.getRowBFieldY(row), all.getRowBFieldZ(row), all.getRowBFieldT(row), all.getRowSpacecraftPosnX(row) });
			assertEquals(read.MAGStatus, all.getRowMAGStatus(row));
		}
		// Past the last row, readDataRow returns null rather than throwing.
		assertNull(rows.readDataRow());
	}

	@Test
	void modesCannotBeMixed() throws Exception {
		BinaryDataReader reader = new BinaryDataReader(TestFiles.copyExamples(dir, 183), false);
		reader.readData();
		// Once readData has loaded everything, the row-stepping calls throw until reset.
		assertThrows(IllegalStateException.class, reader::readDataRow);
		assertThrows(IllegalStateException.class, reader::hasMoreRows);
		reader.reset();
		assertEquals(DAY183, reader.readDataRow().RealTime);
		// After reset and a readDataRow, the reader is in row mode, so readData is now the refused
		// call.
		assertThrows(IllegalStateException.class, reader::readData);
	}

	@Test
	void findTimePositionTakesTheBiasBetweenRows() throws Exception {
		BinaryDataReader reader = new BinaryDataReader(TestFiles.copyExamples(dir, 183), false);
		// 05:30 falls between two rows: bias 0 picks the row before (05:00) and bias 1 the row
		// after (06:00).
		assertEquals(DAY183 + 5 * HOUR, reader.findTimePosition(DAY183 + 5 * HOUR + HOUR / 2, 0).RealTime);
		reader.reset();
		assertEquals(DAY183 + 6 * HOUR, reader.findTimePosition(DAY183 + 5 * HOUR + HOUR / 2, 1).RealTime);
		reader.reset();
		// A target past the last row with bias 1 settles on the last row, 23:00.
		assertEquals(DAY183 + 23 * HOUR, reader.findTimePosition(DAY183 + 30 * HOUR, 1).RealTime);
		reader.reset();
		// The relative form measures from the first row, so 3 h + 500 ms with bias 0 lands on the
		// 03:00 row.
		assertEquals(DAY183 + 3 * HOUR, reader.findTimePositionRelative(3 * HOUR + 500, 0).RealTime);
	}

	@Test
	void readsFilesLargerThanOneBlock() throws Exception {
		String base = TestFiles.copyExamples(dir, 183);
		// 60000 rows one second apart, starting at the Y1966 time that maps onto DAY183 under this
		// file's timebase.
		TestFiles.writeRows(base, 60000, 1088640000.0 + 126230400.0);
		BinaryDataReader reader = new BinaryDataReader(base, false);
		// The last row is row 59999, so its time is DAY183 + 59999 s and its BX is 1 + 59999.
		BinaryDataReader.DataRow last = reader.findLastRow();
		assertEquals(DAY183 + 59999000L, last.RealTime);
		assertEquals(60000.0f, last.BX);

		reader.reset();
		long count = 0;
		while (reader.hasMoreRows()) {
			BinaryDataReader.DataRow row = reader.readDataRow();
			assertEquals(DAY183 + count * 1000, row.RealTime);
			// Each row takes 36 bytes (one double, six floats, one int), so row n starts at byte
			// 36 n.
			assertEquals(count++ * 36, row.FilePos);
		}
		assertEquals(60000, count);
	}

	@Test
	void computesBTotalWhenTheHeaderHasNone() throws Exception {
		BinaryDataReader reader = new BinaryDataReader(TestFiles.copyExamples(dir, 183), false);
		assertEquals(9, reader.getNoCols());
		// ID -1 marks a column the header does not list; the reader still fills BTotal from the
		// three components.
		assertEquals(-1, reader.getColumn("BTOTAL").ID);
		reader.readDataRow();
		reader.readDataRow();
		// The third row's field is (3, 4, -2), so BTotal is sqrt(29), rounded to float.
		assertEquals((float) Math.sqrt(9 + 16 + 4), reader.readDataRow().BTotal);
	}

	@Test
	void headerGivesEpochAndCoordinateSystems() throws Exception {
		String base = TestFiles.copyExamples(dir, 183);
		BinaryDataReader reader = new BinaryDataReader(base, false);
		assertEquals(BinaryDataReader.Epoch.Y1966, reader.getEpoch());
		assertEquals("KRTP", reader.getMagneticCoordSystem());
		assertEquals("KRTP", reader.getPositionCoordSystem());
		assertEquals("SATURN", reader.getPositionTarget());

		// Y1958 shifts the timebase back by SCLK - SCET.
		TestFiles.editHeader(base, "EPOCH", "EPOCH = Y1958");
		// editHeader replaces whole 72-character records, so two existing records are overwritten
		// to carry the SCET and SCLK lines.
		TestFiles.editHeader(base, "MISSING DATA FLAG", "SCET (Jan 1, 1958 00:00:00) 100.0");
		TestFiles.editHeader(base, "AVERAGE INTERVAL", "SCLK (Jan 1, 1958 00:00:00) 100.5");
		reader = new BinaryDataReader(base, false);
		// SCLK - SCET is 100.5 - 100.0 = 0.5 s, which is 500 ms.
		assertEquals(500, reader.getDiffSCLKSCET());
		assertEquals(-378691200000L - 500, reader.getTimebase());
		// The data file keeps its Y1966-based seconds, so the first row is now read as timebase
		// plus those seconds in ms.
		assertEquals(reader.getTimebase() + 1088640000000L + 126230400000L, reader.readDataRow().RealTime);

		// J2000 is noon of 2000-01-01 in TAI, 32 leap seconds ahead of UTC.
		TestFiles.editHeader(base, "EPOCH", "EPOCH = J2000");
		assertEquals(946728000000L - 32000, new BinaryDataReader(base, false).getTimebase());
	}
}
