/*
 * Checks TimeZoneTAI's leap-second offsets from UTC. These come from its embedded kernel or from
 * kernel text given to the constructor, and malformed text is refused. A reader accepts a
 * replacement kernel only before reading data, and parsing does not depend on the default locale.
 */
package cassini.mag.flatfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimeZoneTAITest {

	@Test
	void offsetFollowsTheEmbeddedKernel() {
		TimeZoneTAI tai = new TimeZoneTAI();
		assertEquals(10000, tai.getOffset(0L));
		assertEquals(34000, tai.getOffset(1262304000000L));
		assertEquals(1262304034000L, tai.convertUTCtoTAI(1262304000000L));
		assertEquals(37000, tai.getOffset(1600000000000L));
		// The new count applies only after the instant of its entry.
		assertEquals(36000, tai.getOffset(1483228800000L));
		assertEquals(37000, tai.getOffset(1483228800001L));
	}

	@Test
	void malformedKernelsAreRefused() {
		// Kernel text without a \begindata line is refused.
		assertThrows(TLSParseException.class, () -> new TimeZoneTAI("DELTET/DELTA_AT = ( 10, @1972-JAN-1 )"));
		// A variable other than DELTET/DELTA_AT is refused.
		assertThrows(TLSParseException.class, () -> new TimeZoneTAI("\\begindata\nDELTET/DELTA_T_A = 32.184"));
		// An entry whose date lacks the @ marker is refused.
		assertThrows(TLSParseException.class, () -> new TimeZoneTAI("\\begindata\nDELTET/DELTA_AT = ( 10, 1972 )"));
	}

	@Test
	void readerTakesAKernelOnlyBeforeReading(@TempDir Path dir) throws Exception {
		BinaryDataReader reader = new BinaryDataReader(TestFiles.copyExamples(dir, 183), false);
		// A one-entry kernel with 5 s replaces the embedded one, so any later time gets 5000 ms.
		reader.setLeapsecondKernel(new ByteArrayInputStream("\\begindata\nDELTET/DELTA_AT = (\n5, @1972-JAN-1\n)".getBytes()));
		assertEquals(1262304005000L, reader.convertUTCtoTAI(1262304000000L));
		reader.readDataRow();
		assertThrows(IllegalStateException.class, () -> reader.setLeapsecondKernel(new ByteArrayInputStream(new byte[0])));
	}

	@Test
	void kernelAndHeaderDatesAreReadUnderAnyLocale(@TempDir Path dir) throws Exception {
		Locale locale = Locale.getDefault();
		// Month names such as JAN must parse under a locale whose month names differ; the finally
		// block restores the global default.
		Locale.setDefault(Locale.FRANCE);
		try {
			assertEquals(37000, new TimeZoneTAI().getOffset(1600000000000L));
			assertEquals(TestFiles.DAY183, new BinaryDataReader(TestFiles.copyExamples(dir, 183), false).getDataStartTime().getTime());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
