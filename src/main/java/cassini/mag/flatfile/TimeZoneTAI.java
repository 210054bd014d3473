package cassini.mag.flatfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Time zone whose offset from UTC is the TAI-UTC leap second count, in milliseconds, read from a
 * NAIF leapsecond kernel.
 */
public class TimeZoneTAI extends TimeZone {

    public final static String EMBEDDED_TLS_FILENAME = "naif0012.tls";
    private final static String ID = "Etc/TAI";
    private final static String SHORT_NAME = "TAI";
    private final static String LONG_NAME = "International Atomic Time";
    private final static int BUFFER_SIZE = 8192;
    /**
     * Reading stops once the text reaches this many characters, about 10 MB, so an oversized
     * stream is truncated.
     */
    private final static int MAX_DATA_SIZE = BUFFER_SIZE * 1280;
    /**
     * Splits on each end of line; entries spanning lines would not match the item pattern.
     */
    private final static Pattern line = Pattern.compile("(?m)$");
    private final static Pattern item = Pattern.compile("\\s*(\\d+),\\s+@((\\d{4})-(\\w{3})-(\\d{1,2}))\\s*");
    private final static TimeZone UTC = TimeZone.getTimeZone("Etc/UTC");
    private final static String utc = " UTC";
    /**
     * Zero means no fixed instant was given, and getRawOffset then uses the current time.
     */
    private int offset = 0;
    private Map<Long, Integer> leapSecond;
    /**
     * The " UTC" suffix added during parsing fills the Z field so dates are read as UTC midnight.
     */
    private SimpleDateFormat date = new SimpleDateFormat("yyyy-MMM-dd Z", Locale.US);

    /**
     * Instantiates a new TAI time zone using an internal copy of the NAIF TLS
     * file for leap second data.
     *
     * @throws TLSParseException
     */
    public TimeZoneTAI() throws TLSParseException {
        super();
        try {
            InputStream source = this.getClass().getResourceAsStream(EMBEDDED_TLS_FILENAME);
            if (source != null) {
                parseTLS(readStream(source));
            } else {
                throw new FileNotFoundException(String.format("%s not found in JAR archive with %s!", EMBEDDED_TLS_FILENAME, this.getClass().getName()));
            }
        } catch (Exception ex) {
            // Every failure, including a missing resource, is rethrown as a plain
            // RuntimeException, not TLSParseException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Instantiates a new TAI time zone using an internal copy of the NAIF TLS
     * file for leap second data.
     *
     * @param time Numeric value (in milliseconds since 1/1/1970 00:00:00 UTC)
     * to consider for TLS usage.
     * @throws TLSParseException
     */
    public TimeZoneTAI(long time) throws TLSParseException {
        this();
        offset = findOffset(time);
    }

    /**
     * Instantiates a new TAI time zone using an internal copy of the NAIF TLS
     * file for leap second data.
     *
     * @param year Integer year
     * @param month Integer month value with January = 0
     * @param day Integer day value
     * @param hour Integer (0-23) hour, not used.
     * @param minute Integer (0-59) minute, not used.
     * @param second Integer (0-59) second, not used.
     * @throws TLSParseException
     */
    public TimeZoneTAI(int year, int month, int day, int hour, int minute, int second) throws TLSParseException {
        this();
        // Hour, minute and second are ignored; the offset is taken at UTC midnight of the date.
        offset = getOffset(GregorianCalendar.AD, year, month, day, 0, 0);
    }

    /**
     * Instantiates a new TAI time zone using a supplied NAIF TLS file string
     * representation for leap second data.
     *
     * @param tls_string String representation of a NAIF TLS file.
     */
    public TimeZoneTAI(String tls_string) throws TLSParseException {
        super();
        parseTLS(tls_string);
    }

    /**
     * Instantiates a new TAI time zone using a supplied NAIF TLS file for leap
     * second data.
     *
     * @param tls_file File containing the NAIF TLS file.
     */
    public TimeZoneTAI(File tls_file) throws FileNotFoundException, IOException, TLSParseException {
        // This constructor shares the wrapping of the no-argument one, so file errors arrive as
        // RuntimeException.
        try {
            parseTLS(readStream(new FileInputStream(tls_file)));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Instantiates a new TAI time zone using an InputStream containing the NAIF
     * TLS data.
     *
     * @param tls_stream Stream containing the NAIF TLS data.
     * @throws IOException
     */
    public TimeZoneTAI(InputStream tls_stream) throws IOException, TLSParseException {
        super();
        parseTLS(readStream(tls_stream));
    }

    @Override
    public void setRawOffset(int offset) {
        throw new UnsupportedOperationException("Cannot change offset directly, edit the underlying NAIF leapseconds file.");
    }

    @Override
    public int getRawOffset() {
        // A fixed offset that happens to be zero is treated the same as no fixed time.
        if (offset == 0) { // return current offset if not for a particular time.
            return findOffset(Calendar.getInstance(UTC).getTimeInMillis());
        } else {
            return offset;
        }
    }

    @Override
    public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
        // BC dates always get a zero offset.
        if (era == GregorianCalendar.AD) {
            Calendar c = Calendar.getInstance(UTC);
            c.clear();
            c.set(year, month, day);
            return findOffset(c.getTimeInMillis());
        } else {
            return 0;
        }
    }

    @Override
    public int getOffset(long time) {
        return findOffset(time);
    }

    @Override
    public boolean useDaylightTime() {
        return false;
    }

    @Override
    public boolean inDaylightTime(Date date) {
        return false;
    }

    @Override
    public void setID(String ID) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasSameRules(TimeZone other) {
        return other instanceof TimeZoneTAI;
    }

    @Override
    public String getDisplayName(boolean daylight, int style, Locale locale) {
        switch (style) {
            case TimeZone.SHORT:
                return SHORT_NAME;
            case TimeZone.LONG:
                return LONG_NAME;
            default:
                return SHORT_NAME;
        }
    }

    @Override
    public String toString() {
        return getID();
    }

    @Override
    public String getID() {
        return ID;
    }

    /**
     * Converts a TAI time stamp to a POSIX UTC time stamp. For use when a known
     * time in TAI needs to be recognized as a UTC Date object.
     *
     * @param time TAI time stamp.
     * @return UTC time stamp.
     */
    public long getTimeInMillis(long time) {
        // Same as convertTAItoUTC; the offset is looked up at the TAI time, so within seconds of a
        // leap it can differ by one second.
        return time - findOffset(time);
    }

    /**
     * Converts a TAI time stamp to a POSIX UTC time stamp. For use when a known
     * time in TAI needs to be recognized as a UTC Date object.
     *
     * @param tai_time TAI time stamp.
     * @return UTC time stamp.
     */
    public long convertTAItoUTC(long tai_time) {
        return tai_time - findOffset(tai_time);
    }

    /**
     * Converts a POSIX UTC time stamp to a TAI time stamp. For use when a known
     * time in UTC needs to be comparable with a TAI time stamp.
     *
     * @param utc_time UTC time stamp.
     * @return TAI time stamp.
     */
    public long convertUTCtoTAI(long utc_time) {
        return utc_time + findOffset(utc_time);
    }

    private String readStream(InputStream stream) throws IOException {
        String s = "";
        CharBuffer buffer = CharBuffer.allocate(BUFFER_SIZE);
        Reader reader = new InputStreamReader(stream);
        // The size check is made after the read, so the last chunk can push the text past the
        // limit.
        while (reader.read(buffer) > 0 && s.length() < MAX_DATA_SIZE) {
            // Flip makes the filled part readable; toString copies it, and the buffer position is
            // left at the limit.
            buffer.flip();
            s += buffer.toString();
        }
        reader.close();
        return s;
    }

    private void parseTLS(String s) throws TLSParseException {
        int sv, sb, se;
        Map<Long, Integer> delta = new TreeMap<>();
        sb = s.indexOf("\\begindata");
        if (sb < 0) {
            throw new TLSParseException("The supplied file does not appear to be a leapsecond kernel file.");
        }
        sv = s.indexOf("DELTET/DELTA_AT", sb);
        if (sv < 0) {
            throw new TLSParseException("Unable to find the DELTA_AT array in leapsecond kernel data.");
        }
        // indexOf returning -1 becomes 0 here, which is why the next check tests sb against 0.
        sb = s.indexOf("(", sv) + 1;
        se = s.indexOf(")", sb);
        if (sb == 0 || se < 0) {
            throw new TLSParseException("Syntax error at variable DELTA_AT in leapsecond kernel data.");
        }
        String[] entries = line.split(s.substring(sb, se));
        if (entries.length == 0) {
            throw new TLSParseException("The DELTA_AT array in the leapsecond kernel data appears to be empty.");
        }
        // Unreadable lines are skipped; one valid entry is enough.
        for (String entry : entries) {
            try {
                Matcher m = item.matcher(entry);
                if (m.matches()) {
                    delta.put(date.parse(m.group(2) + utc).getTime(), Integer.parseInt(m.group(1)));
                }
            } catch (Exception ex) {
                // doing nothing, because this shouldn't be a fatal error if only 1+ entries are readable.
            }
        }
        if (delta.size() == 0) {
            throw new TLSParseException("No valid entries in the DELTA_AT array were found in the leapsecond kernel data.");
        }
        // The TreeMap keeps keys ascending, which findOffset depends on.
        leapSecond = Collections.unmodifiableMap(delta);
    }

    /**
     * Returns the count in force before the first entry at or after the time; times before the
     * first entry use the first count, and times past the last use the last.
     */
    private int findOffset(long time) {
        long d_time = 0;
        for (long l : leapSecond.keySet()) {
            if (time <= l) {
                if (d_time == 0) {
                    d_time = l;
                }
                // A time exactly on an entry date gets the previous count, so the new value
                // applies only after that instant.
                return leapSecond.get(d_time) * 1000;
            } else {
                d_time = l;
            }
        }
        return leapSecond.get(d_time) * 1000;
    }

}
