package cassini.mag.flatfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

public class BinaryDataReader implements Comparable<BinaryDataReader>
{
	public final static int MAJOR_VERSION = 12;
	public final static int MINOR_VERSION = 0;
	
	protected static final TimeZone UTC = TimeZone.getTimeZone("Etc/UTC");
	protected static final TimeZoneTAI TAI;
	static {
		TAI = new TimeZoneTAI();
	}
	
	/** The instance of TimeZoneTAI to use for this BinaryDataReader instance */
	protected TimeZoneTAI tai = TAI;
	
	/** Logger */
	private final Logger log = Logger.getLogger(this.getClass().getName());
	
	/** File extension for Flatfile data files, using the Binary format */
	public final static String DATA_FILE_SUFFIX    = ".ffd";
	/** File extension for Flatfile header files */
	public final static String HEADER_FILE_SUFFIX  = ".ffh";
	
	/** A fixed number of characters on a Flatfile header line */
	public final static int HEADER_LINE_WIDTH = 72;
	
	/** The standard format used for all Strings in the Flatfile header that represent a date and time */
	public final static String DATETIME_HEADER_FORMAT = "yyyy DDD MMM dd HH:mm:ss.SSS";
	/** The standard format used for all Strings in the Flatfile header that represent just a time */
	public final static String TIME_HEADER_FORMAT     = "HH:mm:ss.SSS";
	
	/** Constant for the regex pattern that represents the date portion of a Flatfile name */
	public final static String PATTERN_YDOY = "\\d{5}_";                 // YDOY_
	/** Constant for the regex pattern that represents the time portion of a Flatfile name */
	public final static String PATTERN_TIME = "T\\d{6}_";                // T######_
	/** Constant for the regex pattern that represents the date and time portions of a Flatfile name */
	public final static String PATTERN_YDOY_TIME = "\\d{5}T\\d{6}_";     // YDOYT######_
	
	/** Character used to separate blocks of information in flatfile names */
	public final static String INFO_SEPARATOR_CHAR = "_";
	/** The number of rows to load into the buffer when using {@link #loadBlock()} and not using a {@link java.nio.MappedByteBuffer} */
	public final static int READBLOCK_BUFFER_NROWS = 50000;
	/** The file size threshold for {@link #loadAll()} to use to decide if it should map the data file to memory
	 * or copy the data into memory the old fashioned way. The current threshold is set at 16MB.
	 */
	public final static long READALL_MAP_THRESHOLD = 16L * 1024 * 1024;

	/** Format code for calibrated vector data */
	@Deprecated
	public final static int FMT_VECT_CALIB = 0;
	/** Format code for raw vector data */
	@Deprecated
	public final static int FMT_VECT_RAW   = 1;
	/** Format code for calibrated scalar data */
	@Deprecated
	public final static int FMT_SCAL_CALIB = 2;
	/** Format code for raw scalar data */
	@Deprecated
	public final static int FMT_SCAL_RAW   = 3;
	/** The number of columns in calibrated vector data */
	@Deprecated
	public final static int NCOLS_VECT_CALIB = 8;
	/** The number of columns in raw vector data */
	@Deprecated
	public final static int NCOLS_VECT_RAW   = 6;
	/** The number of columns in calibrated scalar data */
	@Deprecated
	public final static int NCOLS_SCAL_CALIB = 5;
	/** The number of columns in raw scalar data */
	@Deprecated
	public final static int NCOLS_SCAL_RAW   = 4;
	
	
	public static enum Mode {
		UNDEFINED, ROW_BY_ROW, ALL
	}
	
	public static enum Epoch {
		UNKNOWN        (0),
		/**
		 * Computed once when the class is loaded, from the static default TAI instance. A
		 * per-instance leapsecond kernel does not change it.
		 */
		J2000(TAI.getTimeInMillis(946728000000L)), // timebase in millis for January 1, 2000, 12 noon TAI
		Y1958(-378691200000L),
		Y1966(-126230400000L);
		private long timebase;
		public long getTimebase() { return timebase; }
		Epoch(long timebase) { this.timebase = timebase; }
	}
	
	
	public class DataColumn {
		public final int Number, ID;
		public final String Name, Source, Units, System;
		public final Class Format;
		public final int Location;
		protected DataColumn(int number, int id, String name, String source, String units, String system, Class format, int location) {
			this.Number = number; this.ID = id; this.Name = name; this.System = system; this.Units = units; this.Source = source; this.Format = format; this.Location = location;
		}
	}
	
	public class DataRow {
		private final DataColumn[] columns;
		public final double Time;
		public final long RealTime;
		public final double J2000Time;
		public final float BX, BY, BZ, BTotal;
		public final float PosX, PosY, PosZ;
		public final int MAGStatus, SensorStatus;
		public final long RowNum, FilePos;
		public final int[] IntValues;
		public final float[] FloatValues;
		public final double[] DoubleValues;
		protected DataRow(DataColumn[] columns, double time, long realTime, double j2000time, float x, float y, float z, float b, float px, float py, float pz, int mag_status, int sensor_status, long row_num, long file_pos, int[] intValues, float[] floatValues, double[] doubleValues) {
			this.columns = columns; this.Time = time; this.RealTime = realTime; this.J2000Time = j2000time; this.BX = x; this.BY = y; this.BZ = z; this.BTotal = b; this.PosX = px; this.PosY = py; this.PosZ = pz; this.MAGStatus = mag_status; this.SensorStatus = sensor_status; this.RowNum = row_num; this.FilePos = file_pos; this.IntValues = intValues; this.FloatValues = floatValues; this.DoubleValues = doubleValues;
		}
		public Object getColumnValue(int columnIndex) {
			if( columns[columnIndex].Format.equals(Integer.class) ) {
				return IntValues[columnIndex];
			} else if ( columns[columnIndex].Format.equals(Float.class) ) {
				return FloatValues[columnIndex];
			} else if ( columns[columnIndex].Format.equals(Double.class) ) {
				return DoubleValues[columnIndex];
			}
			return null;
		}
		@Override
		public String toString() {
			return String.format("%1$tj %1$tc %2$8.3f %3$+4.3f %4$+4.3f %5$+4.3f %6$+4.3f %7$+4.0f %8$+4.0f %9$+4.0f %10$d %11$d (%12$dL)", RealTime, Time, BX, BY, BZ, BTotal, PosX, PosY, PosZ, MAGStatus, SensorStatus, FilePos);
		}
	}

	// The headings for each column of data
	private int colTime = -1, colBX = -1, colBY = -1, colBZ = -1, colBTotal = -1, colMAGStatus = -1, colSensorStatus = -1;
	private int colPosX = -1, colPosY = -1, colPosZ = -1;
	private DataColumn[] columns;
	private Hashtable<String,DataColumn> columnMap;
	
	// Internal representation of the parts of the data
	private long[] realTime;
	private double[] j2000Time;
	private int[][] intValues;
	private float[][] floatValues;
	private double[][] doubleValues;

	
	private DataRow currentRow;
	
	// read/set in data file header
	private String headerContent, headerContentRaw;
	private Date dataStartTime, dataEndTime;
	private String dataStartTimeString, dataEndTimeString;
	private double dataStartTimeInDecHours, dataEndTimeInDecHours;
	private Epoch epoch;
	private long timebase;
	private String magneticCoordSystem, positionCoordSystem, positionTarget;
	private long diffSCLKSCET;
	
	// updated during reading
	private long nrows = 0;
	private int ncols = 0;	
	private int SZ_ROW = 0;   // number of bytes in data rows
	private long avg_int = 0; // number of milliseconds between data rows
	private float missing_data_flag = Float.MAX_VALUE; // the value the data uses to represent missing data
	
	private Mode mode = Mode.UNDEFINED;
	private boolean doLock = false;
	
	@Deprecated
	private int formatCode = BinaryDataReader.FMT_VECT_CALIB;
	
	private File headerFile, dataFile;
	private BufferedReader headerReader = null;
	private FileChannel dataChannel = null;
	private FileLock dataLock = null;
	private ByteBuffer dataBuffer = null;
	
	
	protected long getRowSize() { return this.SZ_ROW; }
	protected FileChannel getDataChannel() { if( dataChannel == null || !dataChannel.isOpen() ) {try { open(); } catch( IOException e ) {}} return dataChannel; } // just attempt to make sure the dataChannel is open when something has requested it
	
	
	public String getVersion() { return String.format("%d.%d", MAJOR_VERSION, MINOR_VERSION); }
	
	public boolean isFirstRowRead() { return currentRow != null; }
	public boolean isLocked() { if( dataLock != null ) return doLock && dataLock.isValid(); else return false; }
	public boolean isLockShared() { if( dataLock != null ) return isLocked() && dataLock.isShared(); else return false; }
	
	public Date getDataStartTime() { return dataStartTime; }
	public String getDataStartTimeString() { return dataStartTimeString; }
	public Date getDataEndTime() { return dataEndTime; }
	public String getDataEndTimeString() { return dataEndTimeString; }
	public double getDataStartTimeDecHours() { return dataStartTimeInDecHours; }
	public double getDataEndTimeDecHours() { return dataEndTimeInDecHours; }
	
	public String getHeaderContent() { return headerContent; }
	public String getHeaderContentRaw() { return headerContentRaw; }
	
	public String getMagneticCoordSystem() { return magneticCoordSystem; }
	public String getPositionCoordSystem() { return positionCoordSystem; }
	public String getPositionTarget() { return positionTarget; }
	
	public Epoch getEpoch() { return epoch; }
	/** Returns the difference between SCLK and SCET in milliseconds, as read from the header. */
	public long getDiffSCLKSCET() { return diffSCLKSCET; }
	/** Returns the timebase in milliseconds corresponding to the epoch of the data. */
	public long getTimebase() { return timebase; }
	
	public long getNoRows() { return this.nrows; }
	public int  getNoCols() { return this.ncols; }
	
	public DataRow getCurrentRow() { return this.currentRow; }
	
	/** Returns the row<b>#</b> of the current row, which starts at 0.
	 * Only to be used when in {@link Mode#ROW_BY_ROW} mode. */
	public long getCurrentRowNum() { return currentRow.RowNum; }
	/** Returns the <b>epoch-less time</b>, as stored in the time column, of the current row.
	 * Only to be used when in {@link Mode#ROW_BY_ROW} mode. */
	public double getCurrentTime() { return currentRow.Time; }
	/** Returns the <b>absolute time</b>, in milliseconds, of the current row.
	 * Only to be used when in {@link Mode#ROW_BY_ROW} mode. */
	public long getCurrentRealTime() { return currentRow.RealTime; }
	/** Returns the value of the current row's time in units of seconds relative to J2000 timebase (January 1, 2000, 12 noon TAI).
	 * In other words, this is the number of seconds elapsed since J2000.<br>
	 * Only to be used when in {@link Mode#ROW_BY_ROW} mode. */
	public double getCurrentJ2000Time() { return ( currentRow.RealTime - Epoch.J2000.getTimebase() ) / 1000.0; }
	/** Returns the B-field's X-component for the current row.
	 * Only to be used when in {@link Mode#ROW_BY_ROW} mode. */
	public float getCurrentBFieldX() { return currentRow.BX; }
	/** Returns the B-field's Y-component for the current row.
	 * Only to be used when in {@link Mode#ROW_BY_ROW} mode. */
	public float getCurrentBFieldY() { return currentRow.BY; }
	/** Returns the B-field's Z-component for the current row.
	 * Only to be used when in {@link Mode#ROW_BY_ROW} mode. */
	public float getCurrentBFieldZ() { return currentRow.BZ; }
	/** Returns the B-field's magnitude component for the current row.
	 * Only to be used when in {@link Mode#ROW_BY_ROW} mode. */
	public float getCurrentBFieldT() { return currentRow.BTotal; }
	/**
	 * Returns the X-component of the spacecraft's position, in km, for the current row.
	 * Only to be used when in {@link Mode#ROW_BY_ROW} mode.
	 */
	public float getCurrentSpacecraftPosnX() { return currentRow.PosX; }
	/**
	 * Returns the Y-component of the spacecraft's position, in km, for the current row.
	 * Only to be used when in {@link Mode#ROW_BY_ROW} mode.
	 */
	public float getCurrentSpacecraftPosnY() { return currentRow.PosY; }
	/**
	 * Returns the Z-component of the spacecraft's position, in km, for the current row.
	 * Only to be used when in {@link Mode#ROW_BY_ROW} mode.
	 */
	public float getCurrentSpacecraftPosnZ() { return currentRow.PosZ; }
	/**
	 * Returns the value of the status flag that pertains to the magnetometer, for the current row.
	 * Only to be used when in {@link Mode#ROW_BY_ROW} mode.
	 */
	public int getCurrentMAGStatus() { return currentRow.MAGStatus; }
	/**
	 * Returns the value of the status flag that pertains to the sensor (FGM, VHM or SHM), for the current row.
	 */
	public int getCurrentSensorStatus() { return currentRow.SensorStatus; }

	/**
	 * Returns the array of time values as stored in the time column.
	 */
	public double[] getArrayTime() { if( colTime == -1 ) return null; return doubleValues[colTime]; }
	/**
	 * Returns the array of absolute time values, in milliseconds.
	 */
	public long[] getArrayRealTime() { if( colTime == -1 ) return null; return realTime; }
	/**
	 * Returns the array of time values previously converted to units of seconds relative to J2000 timebase (January 1, 2000, 12 noon TAI).
	 * In other words, these are the number of seconds elapsed since J2000.
	 */
	public double[] getArrayJ2000Time() { if( colTime == -1 ) return null; return j2000Time; }
	/**
	 * Returns the array of X-components of the B-field.
	 */
	public float[] getArrayBFieldX() { if( colBX == -1 ) return null; return floatValues[colBX]; }
	/**
	 * Returns the array of Y-components of the B-field.
	 */
	public float[] getArrayBFieldY() { if( colBY == -1 ) return null; return floatValues[colBY]; }
	/**
	 * Returns the array of Z-components of the B-field.
	 */
	public float[] getArrayBFieldZ() { if( colBZ == -1 ) return null; return floatValues[colBZ]; }
	/**
	 * Returns the array of B-field magnitudes.
	 */
	public float[] getArrayBFieldT() { if( colBTotal == -1 ) return null; return floatValues[colBTotal]; }
	/**
	 * Returns the array of X-components of the spacecraft's position, in km.
	 */
	public float[] getArraySpacecraftPosnX() { if( colPosX == -1 ) return null; return floatValues[colPosX]; }
	/**
	 * Returns the array of Y-components of the spacecraft's position, in km.
	 */
	public float[] getArraySpacecraftPosnY() { if( colPosY == -1 ) return null; return floatValues[colPosY]; }
	/**
	 * Returns the array of Z-components of the spacecraft's position, in km.
	 */
	public float[] getArraySpacecraftPosnZ() { if( colPosZ == -1 ) return null; return floatValues[colPosZ]; }
	/**
	 * Returns the array of values of the status flag that pertains to the magnetometer.
	 */
	public int[] getArrayMAGStatus() { if( colMAGStatus == -1 ) return null; return intValues[colMAGStatus]; }
	/**
	 * Returns the array of values of the status flag that pertains to the sensor (FGM, VHM or SHM).
	 */
	public int[] getArraySensorStatus() { if( colSensorStatus == -1 ) return null; return intValues[colSensorStatus]; }
	
	/** Returns the magnitude of the average interval of time (in milliseconds) between data points, according to what is specified in the data header. */
	public long getAverageInterval() { return avg_int; }
	
	public float getMissingDataFlag() { return missing_data_flag; }
	
	public File getDataFile()   { return dataFile; }
	public File getHeaderFile() { return headerFile; }
	
	public Mode getMode() { return mode; }
	
	
	public double getRowTime(int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		if( colTime == -1 ) throw new UnsupportedOperationException("The Time column was not found in this dataset.");
		
		return doubleValues[colTime][rowNumber];
	}
	public long getRowRealTime(int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		if( colTime == -1 ) throw new UnsupportedOperationException("The Time column was not found in this dataset.");
		
		return realTime[rowNumber];
	}
	public double getRowJ2000Time(int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		if( colTime == -1 ) throw new UnsupportedOperationException("The Time column was not found in this dataset.");
		
		return j2000Time[rowNumber];
	}
	public float getRowBFieldX(int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		if( colBX == -1 ) throw new UnsupportedOperationException("The BX column was not found in this dataset.");
		
		return floatValues[colBX][rowNumber];
	}
	public float getRowBFieldY(int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		if( colBY == -1 ) throw new UnsupportedOperationException("The BY column was not found in this dataset.");
		
		return floatValues[colBY][rowNumber];
	}
	public float getRowBFieldZ(int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		if( colBZ == -1 ) throw new UnsupportedOperationException("The BZ column was not found in this dataset.");
		
		return floatValues[colBZ][rowNumber];
	}
	public float getRowBFieldT(int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		if( colBTotal == -1 ) throw new UnsupportedOperationException("The BTotal column was not found in this dataset.");
		
		return floatValues[colBTotal][rowNumber];
	}
	public float getRowSpacecraftPosnX(int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		if( colPosX == -1 ) throw new UnsupportedOperationException("The PosX column was not found in this dataset.");
		
		return floatValues[colPosX][rowNumber];
	}
	public float getRowSpacecraftPosnY(int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		if( colPosY == -1 ) throw new UnsupportedOperationException("The PosY column was not found in this dataset.");
		
		return floatValues[colPosY][rowNumber];
	}
	public float getRowSpacecraftPosnZ(int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		if( colPosZ == -1 ) throw new UnsupportedOperationException("The PosZ column was not found in this dataset.");
		
		return floatValues[colPosZ][rowNumber];
	}
	public int getRowMAGStatus(int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		if( colMAGStatus == -1 ) throw new UnsupportedOperationException("The MAGStatus column was not found in this dataset.");
		
		return intValues[colMAGStatus][rowNumber];
	}
	public int getRowSensorStatus(int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		if( colSensorStatus == -1 ) throw new UnsupportedOperationException("The SensorStatus column was not found in this dataset.");
		
		return intValues[colSensorStatus][rowNumber];
	}
	
	
	public Object[] getCurrentRowValues() {
		if( currentRow == null ) throw new IllegalStateException("No rows have been read yet.");
		
		Object[] values = new Object[ncols];
		for( int loop = 0; loop < ncols; loop++ ) {
			if( columns[loop].Format.equals(Integer.class) ) {
				values[loop] = currentRow.IntValues[loop];
			} else if( columns[loop].Format.equals(Float.class) ) {
				values[loop] = currentRow.FloatValues[loop];
			} else if( columns[loop].Format.equals(Double.class) ) {
				values[loop] = currentRow.DoubleValues[loop];
			}
		}
		
		return values;
	}
	public Object getCurrentRowColumnValue(int colNumber) {
		if( currentRow == null ) throw new IllegalStateException("No rows have been read yet.");
		// The reported upper bound is columns.length, one past the last valid index.
		if( colNumber < 0 || colNumber > columns.length-1 ) {
			throw new IllegalArgumentException(String.format("colNumber must be within the valid range of columns in this dataset, 0-%d", columns.length));
		}
		
		if( columns[colNumber].Format.equals(Integer.class) ) {
			return currentRow.IntValues[colNumber];
		} else if( columns[colNumber].Format.equals(Float.class) ) {
			return currentRow.FloatValues[colNumber];
		} else if( columns[colNumber].Format.equals(Double.class) ) {
			return currentRow.DoubleValues[colNumber];
		}
		
		return null;
	}
	
	public Object getArrayColumnValues(int colNumber) {
		if( colNumber < 0 || colNumber > columns.length-1 ) {
			throw new IllegalArgumentException(String.format("colNumber must be within the valid range of columns in this dataset, 0-%d", columns.length));
		}
		
		if( columns[colNumber].Format.equals(Integer.class) ) {
			return intValues[colNumber];
		} else if( columns[colNumber].Format.equals(Float.class) ) {
			return floatValues[colNumber];
		} else if( columns[colNumber].Format.equals(Double.class) ) {
			return doubleValues[colNumber];
		}
		
		return null;
	}
	
	public Object[] getRowValues(int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		Object[] values = new Object[ncols];
		for( int loop = 0; loop < ncols; loop++ ) {
			if( columns[loop].Format.equals(Integer.class) ) {
				values[loop] = intValues[loop][rowNumber];
			} else if( columns[loop].Format.equals(Float.class) ) {
				values[loop] = floatValues[loop][rowNumber];
			} else if( columns[loop].Format.equals(Double.class) ) {
				values[loop] = doubleValues[loop][rowNumber];
			}
		}
		
		return values;
	}
	public Object getRowColumnValue(int colNumber, int rowNumber) {
		if( rowNumber < 0 || rowNumber >= nrows ) {
			throw new IllegalArgumentException(String.format("rowNumber must be within the valid range of rows in this dataset, 0-%d", nrows));
		} else if( colNumber < 0 || colNumber > columns.length-1 ) {
			throw new IllegalArgumentException(String.format("colNumber must be within the valid range of columns in this dataset, 0-%d", columns.length));
		} else if( mode != Mode.ALL ) {
			throw new IllegalStateException(String.format("Must be in %s mode", Mode.ALL));
		}
		
		if( columns[colNumber].Format.equals(Integer.class) ) {
			return intValues[colNumber][rowNumber];
		} else if( columns[colNumber].Format.equals(Float.class) ) {
			return floatValues[colNumber][rowNumber];
		} else if( columns[colNumber].Format.equals(Double.class) ) {
			return doubleValues[colNumber][rowNumber];
		}
		
		return null;
	}
	
	/**
	 * Returns the {@link DataColumn} with given <tt>index</tt>.
	 * @param index an integer >= 0 and < {@link #getNoCols()}
	 */
	public DataColumn getColumn(int index) { return columns[index]; }
	/**
	 * Returns the {@link DataColumn} with given <tt>name</tt> from the map of columns backing this BinaryDataReader
	 * or <tt>null</tt> if no {@link DataColumn} with a matching name is found.
	 * @param name a String identifying a {@link DataColumn}
	 */
	public DataColumn getColumn(String name) { return columnMap.get(name); }
	/** Returns the full list of {@link DataColumn}s that exist for this header, in the order they were parsed from the header. */
	public DataColumn[] getColumns() { return columns; }
	
	/** Returns the column containing the timestamp, or <tt>null</tt> if the column was not identified in {@link #scanHeader()}. */
	public DataColumn getColumnContainingTime() { if( colTime == -1 ) return null; return columns[colTime]; }
	/** Returns the column containing the magnetic field X-component, or <tt>null</tt> if the column was not identified in {@link #scanHeader()}. */
	public DataColumn getColumnContainingBFieldX() { if( colBX == -1 ) return null; return columns[colBX]; }
	/** Returns the column containing the magnetic field Y-component, or <tt>null</tt> if the column was not identified in {@link #scanHeader()}. */
	public DataColumn getColumnContainingBFieldY() { if( colBY == -1 ) return null; return columns[colBY]; }
	/** Returns the column containing the magnetic field Z-component, or <tt>null</tt> if the column was not identified in {@link #scanHeader()}. */
	public DataColumn getColumnContainingBFieldZ() { if( colBZ == -1 ) return null; return columns[colBZ]; }
	/** Returns the column containing the total magnetic field, or <tt>null</tt> if the column was not identified in {@link #scanHeader()}. */
	public DataColumn getColumnContainingBFieldT() { if( colBTotal == -1 ) return null; return columns[colBTotal]; }
	/** Returns the column containing the MAG status, or <tt>null</tt> if the column was not identified in {@link #scanHeader()}. */
	public DataColumn getColumnContainingMAGStatus() { if( colMAGStatus == -1 ) return null; return columns[colMAGStatus]; }
	/** Returns the column containing the sensor status (FGM, VHM or SHM), or <tt>null</tt> if the column was not identified in {@link #scanHeader()}. */
	public DataColumn getColumnContainingSensorStatus() { if( colSensorStatus == -1 ) return null; return columns[colSensorStatus]; }
	/** Returns the column containing the spacecraft's position X-component, or <tt>null</tt> if the column was not identified in {@link #scanHeader()}. */
	public DataColumn getColumnContainingSpacecraftPosnX() { if( colPosX == -1 ) return null; return columns[colPosX]; }
	/** Returns the column containing the spacecraft's position Y-component, or <tt>null</tt> if the column was not identified in {@link #scanHeader()}. */
	public DataColumn getColumnContainingSpacecraftPosnY() { if( colPosY == -1 ) return null; return columns[colPosY]; }
	/** Returns the column containing the spacecraft's position Z-component, or <tt>null</tt> if the column was not identified in {@link #scanHeader()}. */
	public DataColumn getColumnContainingSpacecraftPosnZ() { if( colPosZ == -1 ) return null; return columns[colPosZ]; }
	
	
	public long getLastModified() {
		long dataModified   = this.dataFile.lastModified();
		long headerModified = this.headerFile.lastModified();
		
		return ( dataModified > headerModified ? dataModified : headerModified );
	}
	/**
	 * The total size of the data file and the header file together, in bytes.
	 */
	public long getFileSize() { return this.dataFile.length() + this.headerFile.length(); }
	
	/**
	 * Removes every occurrence of .ffh from the canonical path, not only the suffix.
	 */
	public String getPath() throws IOException { return this.headerFile.getCanonicalPath().replace(HEADER_FILE_SUFFIX, ""); }
	public String getParentPath() throws IOException { String parentpath = this.headerFile.getCanonicalFile().getParentFile().getPath(); if( !parentpath.endsWith(File.separator) ) parentpath += File.separator; return parentpath; }
	public String getName() { return this.headerFile.getName().replace(HEADER_FILE_SUFFIX, ""); }
	
	public String getNameAttributes() {
		return parseNameAttributes(this.headerFile.getName());
	}
	
	/**
	 * Returns the component of the magnetic field specified by <tt>component</tt> at index <tt>index</tt> of the data.
	 */
	public float getField(String component, int index) {
		if( component.equals("X") ) {
			if( this.colBX == -1 ) throw new IllegalArgumentException("The BX column was not found in this dataset.");
			return this.floatValues[this.colBX][index];
		} else if( component.equals("Y") ) {
			if( this.colBY == -1 ) throw new IllegalArgumentException("The BY column was not found in this dataset.");
			return this.floatValues[this.colBY][index];
		} else if( component.equals("Z") ) {
			if( this.colBZ == -1 ) throw new IllegalArgumentException("The BZ column was not found in this dataset.");
			return this.floatValues[this.colBZ][index];
		} else if( component.equals("T") ) {
			if( this.colBTotal == -1 ) throw new IllegalArgumentException("The BTotal column was not found in this dataset.");
			return this.floatValues[this.colBTotal][index];
		} else {
			throw new IllegalArgumentException("Invalid field component specified, must be one of: { X, Y, Z, T }");
		}
	}
	
	/**
	 * Returns <tt>true</tt> if the data contained in this {@link BinaryDataReader} is aligned with the given {@link BinaryDataReader}.
	 * Returns <tt>false</tt> if the {@link #getRowSize() row sizes}, the numbers of columns, the {@link #getNameAttributes() attributes}
	 * or the {@link #getEpoch() epochs} do not match.
	 * @param reader the BinaryDataReader to compare with
	 */
	public synchronized boolean isAlignedWith(BinaryDataReader reader) {
		boolean aligned = true;
		// Compares row size, column count, name attributes and epoch; time ranges are not
		// compared.
		aligned &= this.getRowSize() == reader.getRowSize();
		aligned &= this.getNoCols() == reader.getNoCols();
		aligned &= this.getNameAttributes().equals(reader.getNameAttributes());
		aligned &= this.getEpoch() == reader.getEpoch();
		
		return aligned;
	}
	
	@Override
	public void finalize() {
		this.close();
	}
	
	/** Compares instances of {@link BinaryDataReader} by start time first, then end time. */
	@Override
	public int compareTo(BinaryDataReader reader) {
		int result = 0;
		
		// Dates are compared without null checks, so readers must have parsed start and end times.
		// The constructors ensure this.
		if( result == 0 ) result = this.getDataStartTime().compareTo(reader.getDataStartTime());
		if( result == 0 ) result = this.getDataEndTime().compareTo(reader.getDataEndTime());
		
		return result;
	}
	
	@Override
	public String toString() {
		try {
			return this.getPath();
		} catch( IOException ioe ) {
			return String.format("%s@%d", this.getClass().getName(), this.hashCode());
		}
	}
	
	
	/** Returns <tt>true</tt> if this data has a column with title <tt>columnName</tt>. */
	public boolean hasColumn(String columnName) { return this.columnMap.containsKey(columnName); }
	
	/**
	 * Loads all the data in the data file into memory.
	 * Returns the number of rows read.
	 * This mode and {@link #readDataRow()} cannot be used together on the same {@link BinaryDataReader} object.
	 * @throws IOException if an error occurs while reading data
	 * @return the number of rows read
	 */
	public synchronized long readData() throws IOException {
		// Calling readData again in ALL mode returns the header row count without rereading the
		// file.
		if( mode == Mode.ALL ) {
			return nrows;
		} else if( mode == Mode.UNDEFINED ) {
			mode = Mode.ALL;
		} else if( mode == Mode.ROW_BY_ROW ) {
			throw new IllegalStateException(String.format("Already in %s mode, cannot switch to %s mode.", mode, Mode.ALL));
		}
		
		// Every column is held in int-indexed arrays, so more than Integer.MAX_VALUE rows cannot
		// be loaded at once.
		if( nrows > Integer.MAX_VALUE ) throw new UnsupportedOperationException(String.format("Number of rows is greater than %d, cannot load all rows into memory - use row-by-row mode instead.", Integer.MAX_VALUE));
		
		int rowCount = (int) nrows;
		
		ByteBuffer buffer = loadAll();
		
		// Only the per-type tables that some column needs are allocated. A table stays null when
		// no column has that type, and indexing a null table throws.
		intValues   = null;
		floatValues = null;
		doubleValues = null;
		
		realTime    = new long[rowCount];
		j2000Time   = new double[rowCount];
		for( int col = 0; col < ncols; col++ ) {
			if( columns[col].Format.equals(Integer.class) ) {
				if( intValues == null ) intValues = new int[ncols][];
				intValues[col] = new int[rowCount];
			} else if( columns[col].Format.equals(Float.class) ) {
				if( floatValues == null ) floatValues = new float[ncols][];
				floatValues[col] = new float[rowCount];
			} else if( columns[col].Format.equals(Double.class) ) {
				if( doubleValues == null ) doubleValues = new double[ncols][];
				doubleValues[col] = new double[rowCount];
			}
		}
		
		int count = 0;
		for( count = 0; count < rowCount; count++ ) {
			DataRow row = loadRow(buffer);
			if( row == null ) break;
			
			realTime[count]  = row.RealTime;
			j2000Time[count] = ( row.RealTime - Epoch.J2000.getTimebase() ) / 1000.0;
			for( int col = 0; col < ncols; col++ ) {
				// Each row is read through loadRow, so currentRow ends up on the last row read
				// even in ALL mode. The count returned can be less than nrows if the data is
				// shorter.
				if( row.IntValues[col]    != Integer.MAX_VALUE   ) intValues[col][count]    = row.IntValues[col];
				if( row.FloatValues[col]  != Float.MAX_VALUE     ) floatValues[col][count]  = row.FloatValues[col];
				if( row.DoubleValues[col] != Double.MAX_VALUE    ) doubleValues[col][count] = row.DoubleValues[col];
			}
		}
		
		return count;
	}
	
	/**
	 * Reads the next row from the data file.
	 * This mode and {@link #readData()} cannot be used together on the same {@link BinaryDataReader} object.
	 * @return the next row read
	 * @throws IOException if an error occurs while reading data
	 */
	public synchronized DataRow readDataRow() throws IOException {
		if( mode == Mode.UNDEFINED ) {
			mode = Mode.ROW_BY_ROW;
		} else if( mode != Mode.ROW_BY_ROW ) {
			throw new IllegalStateException(String.format("Already in %s mode, cannot switch to %s mode.", mode, Mode.ROW_BY_ROW));
		}
		
		// Loads a new block when no buffer exists yet or the current one has been used up. An
		// empty read leaves the limit at 0, which signals the end of the data.
		if( dataBuffer == null || dataBuffer.position() >= dataBuffer.limit() ) loadBlock();
		
		if( dataBuffer == null || dataBuffer.limit() == 0 || dataBuffer.position() == dataBuffer.limit() ) return null;
		
		return loadRow(dataBuffer);
	}
	
	/**
	 * Returns <tt>true</tt> if more rows exist to be read via {@link #readDataRow()}, otherwise <tt>false</tt>.
	 * An IllegalStateException will be thrown if this reader is in {@link Mode#ALL}.
	 * This mode and {@link #readData()} cannot be used together on the same {@link BinaryDataReader} object.
	 */
	public synchronized boolean hasMoreRows() {
		if( mode == Mode.UNDEFINED ) {
			mode = Mode.ROW_BY_ROW;
		} else if( mode != Mode.ROW_BY_ROW ) {
			throw new IllegalStateException(String.format("Must be in %s mode to test whether more rows are available to be read.", Mode.ROW_BY_ROW));
		}
		
		// An IOException while loading is reported as "no more rows" instead of being thrown. This
		// call also fixes the mode to ROW_BY_ROW.
		if( dataBuffer == null || dataBuffer.position() >= dataBuffer.limit() )
		try {
			loadBlock();
		} catch (IOException e) {
			return false;
		}
		
		if( dataBuffer == null || dataBuffer.limit() == 0 || dataBuffer.position() == dataBuffer.limit() ) return false;
		
		return true;
	}
	
	/**
	 * Finds and returns the row whose real time matches the time closest to and below <tt>realTime</tt>.
	 * If no exact match is found you can use the <tt>bias</tt> parameter to specify which row to return.
	 * A value of 0 or less will return the lower bound row.
	 * Any value greater than 0 will return the upper bound row, if there is one.
	 * Note: Uses {@link #intsec(long)} to round down to the nearest whole second.
	 * @param realTime the absolute time that represents the point in the data that is wanted, in milliseconds
	 * @param bias the direction, lower (negative) or upper (positive), to bias the search
	 */
	public synchronized DataRow findTimePosition(long realTime, int bias) throws IOException {
		// Both the target and each row time are rounded down to whole seconds, so all rows within
		// the target second count as "at or before" it; for example a target of 12345 ms matches
		// rows up to 12999 ms.
		realTime = intsec(realTime);
		
		DataRow row = null;
		DataRow lastRow = null;
		
		if( mode == Mode.ROW_BY_ROW && currentRow != null ) {
			row = currentRow;
			lastRow = row;
		} else {
			row = readDataRow();
			lastRow = row;
		}
		
		if( row == null ) return null;

		// The scan only moves forward from the current row, so a target earlier than the current
		// row returns the current row. It consumes rows, so lastRow's successor has already been
		// read.
		while( row != null && realTime >= intsec(row.RealTime) ) {
			lastRow = row;
			row = readDataRow();
		}
		
		// row is the successor, lastRow is the predecessor
		if( bias <= 0 ) {
			return lastRow;
		} else if( bias >= 1 && row != null ) {
			return row;
		} else {
			return lastRow;
		}
	}

	/**
	 * Finds and returns the row whose real time matches the time closest to and below <tt>realTime</tt>.
	 * If no exact match is found you can use the <tt>bias</tt> parameter to specify which row to return.
	 * A value of 0 or less will return the lower bound row.
	 * Any value greater than 0 will return the upper bound row, if there is one.
	 * Note: {@link #intsec(long)} is not used to round down to the nearest whole second.
	 * @param realTime the absolute time that represents the point in the data that is wanted, in milliseconds
	 * @param bias the direction, lower (negative) or upper (positive), to bias the search
	 */
	public synchronized DataRow findTimePositionPrecise(long realTime, int bias) throws IOException {
		DataRow row = null;
		DataRow lastRow = null;
		
		if( mode == Mode.ROW_BY_ROW && currentRow != null ) {
			row = currentRow;
			lastRow = row;
		} else {
			row = readDataRow();
			lastRow = row;
		}
		
		if( row == null ) return null;

		while( row != null && realTime >= row.RealTime ) {
			lastRow = row;
			row = readDataRow();
		}
		
		// row is the successor, lastRow is the predecessor
		if( bias <= 0 ) {
			return lastRow;
		} else if( bias >= 1 && row != null ) {
			return row;
		} else {
			return lastRow;
		}
	}
	
	/**
	 * Finds and returns the row whose relative time matches the time closest to and below <tt>realTime</tt> relative to the start time of the data.
	 * If no exact match is found you can use the <tt>bias</tt> parameter to specify which row to return.
	 * A value of 0 or less will return the lower bound row.
	 * Any value greater than 0 will return the upper bound row, if there is one.
	 * Note: Uses {@link #intsec(long)} to round down to the nearest whole second.
	 * @param realTime the time that represents a relative point in the data that is wanted (0 corresponds to the start of the data), in milliseconds
	 * @param bias the direction, lower (negative) or upper (positive), to bias the search
	 */
	public synchronized DataRow findTimePositionRelative(long realTime, int bias) throws IOException {
		realTime = intsec(realTime);
		
		DataRow row = null;
		DataRow lastRow = null;
		
		if( mode == Mode.ROW_BY_ROW && currentRow != null ) {
			row = currentRow;
			lastRow = row;
		} else {
			row = readDataRow();
			lastRow = row;
		}
		
		// offsets are measured from the first row's time
		long start  = row != null ? intsec(row.RealTime) : 0;
		long offset = 0;
		
		if( row == null ) return null;
		
		// Because offset starts at 0, at least one row is always read past the first row, even for
		// a negative target.
		while( row != null && realTime >= offset ) {
			lastRow = row;
			row = readDataRow();
			if( row != null ) offset = intsec(row.RealTime) - start;
		}
		
		// row is the successor, lastRow is the predecessor
		if( bias <= 0 ) {
			return lastRow;
		} else if( bias >= 1 && row != null ) {
			return row;
		} else {
			return lastRow;
		}
	}
	
	public synchronized DataRow findTimePositionRelativePrecise(long realTime, int bias) throws IOException {
		DataRow row = null;
		DataRow lastRow = null;
		
		if( mode == Mode.ROW_BY_ROW && currentRow != null ) {
			row = currentRow;
			lastRow = row;
		} else {
			row = readDataRow();
			lastRow = row;
		}
		
		// uses first time
		long start  = row != null ? row.RealTime : 0;
		long offset = 0;

		if( row == null ) return null;
		
		while( row != null && realTime >= offset ) {
			lastRow = row;
			row = readDataRow();
			if( row != null ) offset = row.RealTime - start;
		}
		
		// row is the successor, lastRow is the predecessor
		if( bias <= 0 ) {
			return lastRow;
		} else if( bias >= 1 && row != null ) {
			return row;
		} else {
			return lastRow;
		}
	}
	
	public synchronized DataRow findFirstRow() throws IOException {
		this.reset();
		return this.readDataRow();
	}
	
	public synchronized DataRow findLastRow() throws IOException {
		DataRow row = null, temp = null;
		
		this.reset();
		this.loadBlock();
		
		// The channel is open after loadBlock. A file shorter than one row returns null.
		if( dataChannel.size() >= SZ_ROW ) { // if file has at least a row
			if( dataChannel.size() > this.dataBuffer.limit() ) { // if file has more bytes than buffer can load
				// Large files are read again from exactly one row before the end, so the next
				// block holds just the last row.
				dataChannel.position( dataChannel.size() - SZ_ROW );
				this.loadBlock();
			}
			// Places the buffer on the last complete row. For a file that fits in one buffer, the
			// limit is the file size.
			this.dataBuffer.position( this.dataBuffer.limit()- SZ_ROW);
			
			temp = this.readDataRow();
			// create a new row to overwrite old rowNum and filePos with current values
			row = new DataRow(columns, temp.Time, temp.RealTime, temp.J2000Time, temp.BX, temp.BY, temp.BZ, temp.BTotal, temp.PosX, temp.PosY, temp.PosZ, temp.MAGStatus, temp.SensorStatus, nrows - 1, dataChannel.size() - SZ_ROW, temp.IntValues, temp.FloatValues, temp.DoubleValues);
		}
		
		return row;
	}
	
	/** Returns the reader to its 'beginning', ready to read the first row of data again from the start of the (open) file. */
	public synchronized void reset() throws IOException {
		// Clearing the mode allows switching between ALL and ROW_BY_ROW mode and setting a new
		// leapsecond kernel again.
		currentRow = null;
		mode = Mode.UNDEFINED;
		dataBuffer = null;
		if( dataChannel != null && dataChannel.isOpen() ) dataChannel.position(0);
	}
	
	/** Closes the opened data file and releases the reader lock. */
	public synchronized void close() {
		try {
			// Lock and channel errors are swallowed, so close can be called more than once,
			// including from finalize.
			if( doLock ) dataLock.release();
		} catch( Exception e ) {
			
		} finally {
			try {
				dataChannel.close();
			} catch( Exception e ) {
				
			} finally {
				dataBuffer = null;
				dataChannel = null;
			}
		}
	}

	
	/**
	 * Returns the provided TAI time converted to a UTC time, taking into account the
	 * leapseconds data loaded using the <code>setLeapsecondKernel(File)</code> call.
	 * @param time the provided TAI time value
	 * @return the corresponding UTC time
	 */
	public long convertTAItoUTC(long time) { return tai.convertTAItoUTC(time); }
	/**
	 * Returns the provided TAI date converted to a UTC date, taking into account the
	 * leapseconds data loaded using the <code>setLeapsecondKernel(File)</code> call.
	 * @param date the provided TAI date
	 * @return the corresponding UTC date
	 */
	public Date convertTAItoUTC(Date date) { return new Date(tai.convertTAItoUTC(date.getTime())); }
	/**
	 * Returns the provided UTC time converted to a TAI time, taking into account the
	 * leapseconds data loaded using the <code>setLeapsecondKernel(File)</code> call.
	 * @param time the provided UTC time value
	 * @return the corresponding TAI time
	 */
	public long convertUTCtoTAI(long time) { return tai.convertUTCtoTAI(time); }
	/**
	 * Returns the provided UTC date converted to a TAI date, taking into account the
	 * leapseconds data loaded using the <code>setLeapsecondKernel(File)</code> call.
	 * @param date the provided UTC date
	 * @return the corresponding TAI date
	 */
	public Date convertUTCtoTAI(Date date) { return new Date(tai.convertUTCtoTAI(date.getTime())); }
	
	/**
	 * Returns the provided TAI time converted to a UTC time, using the
	 * default leapseconds data.
	 * @param time the provided TAI time value
	 * @return the corresponding UTC time
	 */
	public static long convertDefaultTAItoUTC(long time) { return TAI.convertTAItoUTC(time); }
	/**
	 * Returns the provided TAI date converted to a UTC date, using the
	 * default leapseconds data.
	 * @param date the provided TAI date
	 * @return the corresponding UTC date
	 */
	public static Date convertDefaultTAItoUTC(Date date) { return new Date(TAI.convertTAItoUTC(date.getTime())); }
	/**
	 * Returns the provided UTC time converted to a TAI time, using the
	 * default leapseconds data.
	 * @param time the provided UTC time value
	 * @return the corresponding TAI time
	 */
	public static long convertDefaultUTCtoTAI(long time) { return TAI.convertUTCtoTAI(time); }
	/**
	 * Returns the provided UTC date converted to a TAI date, using the
	 * default leapseconds data.
	 * @param date the provided UTC date
	 * @return the corresponding TAI date
	 */
	public static Date convertDefaultUTCtoTAI(Date date) { return new Date(TAI.convertUTCtoTAI(date.getTime())); }

	 /**
	 * Sets the current {@link TimeZoneTAI} time zone for this <tt>BinaryDataReader</tt> instance
	 * using the given leap second kernel file. The kernel file must be of NAIF's Text Leapseconds
	 * Kernel (TLS) file format. This 'method' must be called <b>before</b> any data is read, i.e.
	 * before calling the first of {@link #findFirstRow()}, {@link #hasMoreRows()}, or {@link #readData()}.
	 * This method can also be called after a call to {@link #reset()}, since mode is reset there.
	 * @throws IllegalStateException if this method is called at any time other than mentioned above
	 * @see #setLeapsecondKernel(InputStream)
	 */
	public void setLeapsecondKernel(File file) throws FileNotFoundException, IOException, TLSParseException {
		if( mode != Mode.UNDEFINED )
			throw new IllegalStateException("setLeapsecondKernel() can only be called before any data has been read, or after a reset().");
		// The new time zone applies only to this instance's TAI/UTC conversions. Epoch.J2000 was
		// computed once from the default TAI zone.
		tai = new TimeZoneTAI(file);
	}

	/**
	 * Sets the current {@link TimeZoneTAI} time zone for this <tt>BinaryDataReader</tt> instance
	 * using the given leap second kernel stream. The kernel must be of NAIF's Text Leapseconds
	 * Kernel (TLS) file format. This 'method' must be called <b>before</b> any data is read, i.e.
	 * before calling the first of <tt>findFirstRow()</tt>, <tt>hasMoreRows()</tt>, or <tt>readData()</tt>.
	 * This method can also be called after a call to <tt>reset()</tt>, since <tt>mode</tt> is reset there.
	 * @throws IllegalStateException if this method is called at any time other than mentioned above
	 * @see #setLeapsecondKernel(File)
	 */
	public void setLeapsecondKernel(InputStream stream) throws IOException, TLSParseException {
		if( mode != Mode.UNDEFINED )
			throw new IllegalStateException("setLeapsecondKernel() can only be called before any data has been read, or after a reset().");
		tai = new TimeZoneTAI(stream);
	}


	/**
	 * Constructs an instance of BinaryDataReader from the specified partially qualified name of a binary flatfile.
	 * This type of constructor:
	 * <ul><li>uses shared file locking</li>
	 * <li>loads the partially qualified header file name specified and any associated binary data file
	 * that has the exact same file name (except for the usual file name suffix <tt>.ffh</tt>/<tt>.ffd</tt>) into the new object.</li>
	 * <li>acquires a shared file lock on the underlying file when {@link #open()} is called</li>
	 * </ul>
	 * @param filename the partially qualified name of a flatfile header file (ending in '.ffh')
	 * @throws FileNotFoundException if the header and/or data files cannot be found
	 */
	public BinaryDataReader(String filename) throws IOException, FileNotFoundException { this(filename, true); }
	
	/**
	 * Constructs an instance of BinaryDataReader from the specified partially qualified name of a binary flatfile.
	 * This type of constructor:
	 * <ul><li>lets the user specify whether shared file locking is used or not</li>
	 * <li>loads the partially qualified header file name specified and any associated binary data file
	 * that has the exact same file name (except for the usual file name suffix <tt>.ffh</tt>/<tt>.ffd</tt>) into the new object.</li>
	 * <li>acquires a shared file lock on the underlying file when {@link #open()} is called if and only if <tt>doLock</tt> is <tt>true</tt></li>
	 * </ul>
	 * @param filename the partially qualified name of a flatfile header file (ending in '.ffh')
	 * @param doLock <tt>true</tt> if this object's underlying file should be locked in shared mode
	 * @throws FileNotFoundException if the header and/or data files cannot be found
	 */
	public BinaryDataReader(String filename, boolean doLock) throws IOException, FileNotFoundException {
		// Removes a trailing .ffh or .ffd so that both file names can be built from a common base.
		if( filename.endsWith(HEADER_FILE_SUFFIX) ) filename = filename.substring( 0, filename.lastIndexOf(HEADER_FILE_SUFFIX) );
		if( filename.endsWith(DATA_FILE_SUFFIX)   ) filename = filename.substring( 0, filename.lastIndexOf(DATA_FILE_SUFFIX)   );
		
		this.headerFile = new File(filename + HEADER_FILE_SUFFIX);
		this.dataFile   = new File(filename + DATA_FILE_SUFFIX  );
		this.doLock     = doLock;
		
		if( !this.headerFile.exists() ) throw new FileNotFoundException(String.format("Header file not found: %s", this.headerFile.getName()));
		if( !this.dataFile.exists()   ) throw new FileNotFoundException(String.format("Data file not found: %s"  , this.dataFile.getName()));
		
		if( this.headerFile.length() == 0 ) throw new IOException(String.format("Header file is empty: %s", this.headerFile.getName()));
		if( this.dataFile.length()   == 0 ) throw new IOException(String.format("Data file is empty: %s"  , this.dataFile.getName()));
		
		// The header is parsed during construction, so a malformed header makes the constructor
		// throw IOException.
		this.scanHeader();
	}

	/**
	 * Constructs an instance of BinaryDataReader from the specified explicit name of the flatfile header, and explicit name of the
	 * flatfile data.<br>
	 * This type of constructor:
	 * <ul><li>uses shared file locking</li>
	 * <li>loads the explicitly named header file and data file into the new object.</li>
	 * <li>acquires a shared file lock on the underlying file when {@link #open()} is called</li>
	 * </ul>
	 * @param headerFilename the absolute name of a flatfile header file (ending in '.ffh')
	 * @param dataFilename the absolute name of a flatfile data file (ending in '.ffd')
	 * @throws FileNotFoundException if the header and/or data files cannot be found
	 */
	public BinaryDataReader(String headerFilename, String dataFilename) throws IOException, FileNotFoundException { this(headerFilename, dataFilename, true); }

	/**
	 * Constructs an instance of BinaryDataReader from the specified explicit name of the flatfile header, and explicit name of the
	 * flatfile data.<br>
	 * This type of constructor:
	 * <ul><li>lets the user specify whether shared file locking is used or not</li>
	 * <li>loads the explicitly named header file and data file into the new object.</li>
	 * <li>acquires a shared file lock on the underlying file when {@link #open()} is called if and only if <tt>doLock</tt> is <tt>true</tt></li>
	 * </ul>
	 * @param headerFilename the absolute name of a flatfile header file (ending in '.ffh')
	 * @param dataFilename the absolute name of a flatfile data file (ending in '.ffd')
	 * @param doLock <tt>true</tt> if this object's underlying file should be locked in shared mode
	 * @throws FileNotFoundException if the header and/or data files cannot be found
	 */
	public BinaryDataReader(String headerFilename, String dataFilename, boolean doLock) throws IOException, FileNotFoundException {
		this.headerFile = new File(headerFilename);
		this.dataFile   = new File(dataFilename);
		this.doLock     = doLock;
		
		if( !this.headerFile.exists() ) throw new FileNotFoundException(String.format("Header file not found: %s", this.headerFile.getName()));
		if( !this.dataFile.exists()   ) throw new FileNotFoundException(String.format("Data file not found: %s"  , this.dataFile.getName()));
		
		if( this.headerFile.length() == 0 ) throw new IOException(String.format("Header file is empty: %s", this.headerFile.getName()));
		if( this.dataFile.length()   == 0 ) throw new IOException(String.format("Data file is empty: %s",   this.dataFile.getName()));
		
		this.scanHeader();
	}

	/**
	 * Constructs an instance of BinaryDataReader from the specified flatfile header and flatfile data files.<br>
	 * This type of constructor:
	 * <ul><li>uses shared file locking</li>
	 * <li>loads the given header File and data File into the new object.</li>
	 * <li>acquires a shared file lock on the underlying file when {@link #open()} is called</li>
	 * </ul>
	 * @param header File representing the flatfile header file (ending in '.ffh')
	 * @param data File representing the flatfile data file (ending in '.ffd')
	 * @throws FileNotFoundException if the header and/or data files cannot be found
	 */
	public BinaryDataReader( File header , File data ) throws IOException, FileNotFoundException { this( header, data, true ); }
	
	/**
	 * Constructs an instance of BinaryDataReader from the specified flatfile header and flatfile data files.<br>
	 * This type of constructor:
	 * <ul><li>lets the user specify whether shared file locking is used or not</li>
	 * <li>loads the given header File and data File into the new object.</li>
	 * <li>acquires a shared file lock on the underlying file when {@link #open()} is called if and only if <tt>doLock</tt> is <tt>true</tt></li>
	 * </ul>
	 * @param headerFile File representing the flatfile header file (ending in '.ffh')
	 * @param dataFile File representing the flatfile data file (ending in '.ffd')
	 * @param doLock <tt>true</tt> if this object's underlying file should be locked in shared mode
	 * @throws FileNotFoundException if the header and/or data files cannot be found
	 */
	public BinaryDataReader( File headerFile , File dataFile , boolean doLock ) throws IOException, FileNotFoundException {
		this.headerFile = headerFile;
		this.dataFile   = dataFile;
		// Swallows open failures, so callers may still receive a null or closed channel.
		this.doLock     = doLock;
		
		if( !this.headerFile.exists() ) throw new FileNotFoundException(String.format("Header file not found: %s", this.headerFile.getName()));
		if( !this.dataFile.exists()   ) throw new FileNotFoundException(String.format("Data file not found: %s"  , this.dataFile.getName()));
		
		if( this.headerFile.length() == 0 ) throw new IOException(String.format("Header file is empty: %s", this.headerFile.getName()));
		if( this.dataFile.length()   == 0 ) throw new IOException(String.format("Data file is empty: %s"  , this.dataFile.getName()));
		
		this.scanHeader();
	}
	
	

	/**
	 * Attempts to open the binary data file and acquire a lock if requested.
	 * Throws a FileNotFoundException if the file does not exist.
	 */
	private synchronized void open() throws IOException, FileNotFoundException {
		if( !this.dataFile.exists() ) throw new FileNotFoundException(String.format("Data file not found: %s", this.dataFile.getName())); // in case the file was removed
		if( this.dataFile.length() == 0 ) throw new IOException(String.format("Data file is zero length: %s", this.dataFile.getName())); // same

		this.dataChannel = new FileInputStream(this.dataFile).getChannel();

		// The shared lock covers the whole file range. With doLock false, dataLock stays null.
		if( this.doLock ) this.dataLock = this.dataChannel.lock(0L, Long.MAX_VALUE, true);	   // immediately acquire shared lock, if requested
	}

	
	/**
	 * Loads all the data into memory. Opens a new file channel to the data file if necessary.
	 * Maps the channel's file into memory if the data file is large enough, otherwise copies its data into a new ByteBuffer.
	 * @return a {@link ByteBuffer} containing all bytes in the data file.
	 * @throws IOException if the data file cannot be opened
	 */
	private synchronized ByteBuffer loadAll() throws IOException  {
		// if the file is not open, open it
		if ( (this.dataChannel == null) || (!this.dataChannel.isOpen()) ) {
			this.open();
		}

		ByteBuffer buffer = null;
		// small files are copied into memory, larger ones are memory-mapped
		if (this.dataChannel.size() < READALL_MAP_THRESHOLD) {
			buffer = ByteBuffer.allocate((int) this.dataChannel.size());
			// A single read call is assumed to fill the whole buffer. If fewer bytes arrive, the
			// buffer limit ends up shorter than the file.
			this.dataChannel.read(buffer);
			// prepare buffer for reading (position = 0, limit = number of bytes read)
			buffer.flip();
		} else {
			buffer = this.dataChannel.map(FileChannel.MapMode.READ_ONLY, 0L, this.dataChannel.size());
		}

		return buffer;
	}
	
	
	private synchronized ByteBuffer loadBlock() throws IOException  {
		if ( this.dataChannel == null || !this.dataChannel.isOpen() ) {
			this.open();
		}
		
		if( this.dataBuffer == null ) {
			// The whole file goes into one buffer when it fits within a single block of 50000
			// rows. Otherwise a fixed block of 50000 rows is used. The int product
			// READBLOCK_BUFFER_NROWS*SZ_ROW can overflow for row sizes above about 42 KB.
			if( this.dataChannel.size() <= READBLOCK_BUFFER_NROWS*SZ_ROW && (READBLOCK_BUFFER_NROWS*SZ_ROW) < Integer.MAX_VALUE ) {
				this.dataBuffer = ByteBuffer.allocate((int) this.dataChannel.size()); 
			} else {
				this.dataBuffer = ByteBuffer.allocate(READBLOCK_BUFFER_NROWS*SZ_ROW); // load a block from the dataChannel into the buffer
			}
		}
		
		// Only heap buffers are refilled from the channel. The channel position advances with each
		// read, so successive calls move through the file block by block.
		if( !(this.dataBuffer instanceof MappedByteBuffer) ) {
			this.dataBuffer.clear();
			this.dataChannel.read(this.dataBuffer);
			// prepare buffer for reading (position = 0, limit = number of bytes read)
			this.dataBuffer.flip();
		}
		
		return dataBuffer;
	}
	
	/**
	 * Loads one row of data from <tt>buffer</tt> and makes it the current row.
	 * A computed BTOTAL column is filled from the magnitude of the BX, BY and BZ values.
	 */
	private synchronized DataRow loadRow(ByteBuffer buffer) throws IOException {
		 // Integer.MAX_VALUE and Float.MAX_VALUE stand for "column not present" in the returned
		 // row.
		 int    mag_status = Integer.MAX_VALUE;
		 int    sensor_status = Integer.MAX_VALUE;
		 long   real_time   = 0;
		 long   row_num     = 0;
		 long   file_pos    = 0;
		 float  BX          = Float.MAX_VALUE;
		 float  BY          = Float.MAX_VALUE;
		 float  BZ          = Float.MAX_VALUE;
		 float  BTotal      = Float.MAX_VALUE;
		 float  PosX        = Float.MAX_VALUE;
		 float  PosY        = Float.MAX_VALUE;
		 float  PosZ        = Float.MAX_VALUE;
		 double time        = 0;
		 double j2000time   = 0;
		 // One array of each type per row, all ncols long; only the entry matching each column's
		 // Format is meaningful.
		 int[]  intValues  = new int[ncols];
		 float[] floatValues  = new float[ncols];
		 double[] doubleValues = new double[ncols];
			
		 for( int loop = 0; loop < ncols; loop++ ) {
			 // MAX_VALUE marks a slot that this column's format does not use. readData skips any
			 // value equal to it, so array entries for those rows stay 0.
			 intValues[loop] = Integer.MAX_VALUE;
			 floatValues[loop] = Float.MAX_VALUE;
			 doubleValues[loop] = Double.MAX_VALUE;
			 
			 // Columns with ID -1 take no bytes in the file; their values are filled in here or
			 // left at the MAX_VALUE placeholders.
			 if( columns[loop].ID != -1 ) {
				 if( columns[loop].Format.equals(Integer.class) ) {
					 intValues[loop] = buffer.getInt();
				 } else if ( columns[loop].Format.equals(Float.class) ) {
					 floatValues[loop] = buffer.getFloat();
				 } else if ( columns[loop].Format.equals(Double.class) ) {
					 doubleValues[loop] = buffer.getDouble();
				 }
			 } else if( columns[loop].ID == -1 && columns[loop].Name.equals("BTOTAL") ) {
				 // The computed BTOTAL column is appended after every stored column, so BX, BY and
				 // BZ have already been read by the time this runs. Any missing component stays at
				 // Float.MAX_VALUE and yields a huge or infinite magnitude.
				 floatValues[loop] = (float) Math.sqrt( Math.pow(BX,2) + Math.pow(BY,2) + Math.pow(BZ,2) );
			 }
			 
			 if( loop == colTime ) {
				time = doubleValues[loop];
			 } else if( loop == colBX ) {
				BX = floatValues[loop];
			 } else if( loop == colBY ) {
				BY = floatValues[loop];
			 } else if( loop == colBZ ) {
				BZ = floatValues[loop];
			 } else if( loop == colBTotal ) {
				BTotal = floatValues[loop];
			 }else if( loop == colPosX ) {
				PosX = floatValues[loop];
			 }else if( loop == colPosY ) {
				PosY = floatValues[loop];
			 }else if( loop == colPosZ ) {
				PosZ = floatValues[loop];
			 } else if( loop == colMAGStatus ) {
				mag_status = intValues[loop];
			 } else if( loop == colSensorStatus ) {
				sensor_status = intValues[loop];
			 }
		 }
		 
		 // Converts the epoch-relative seconds in the time column to absolute milliseconds; for
		 // example 1.5 s with a timebase of 0 gives 1500 ms. Rows without a time column keep time
		 // 0, so their real time equals the timebase.
		 real_time   = Math.round(time * 1000) + this.timebase;
		 j2000time   = ( real_time - Epoch.J2000.getTimebase() ) / 1000.0;
		 
		 // more row information
		 if( this.currentRow != null ) {
			 // Row number and file position are carried on from the previous row, so they are only
			 // right while rows are read in sequence. After findLastRow or a buffer reposition,
			 // these counters keep counting from the old row.
			 row_num     = this.currentRow.RowNum+1;
			 file_pos    = this.currentRow.FilePos + SZ_ROW;
		 }

		// save data into row object
		currentRow = new DataRow(this.columns, time, real_time, j2000time, BX, BY, BZ, BTotal, PosX, PosY, PosZ, mag_status, sensor_status, row_num, file_pos, intValues, floatValues, doubleValues);
		
		return currentRow;
	}
	
	private synchronized void scanHeader() throws IOException, FileNotFoundException {
		// file check
		if( !this.headerFile.exists() ) throw new FileNotFoundException(String.format("Header file not found: %s", this.headerFile.getName()));
		if( this.headerFile.length() == 0 ) throw new IOException(String.format("Header file is zero length: %s", this.headerFile.getName()));
		
		// open non-locking input stream to header file
		headerReader = new BufferedReader(new FileReader(this.headerFile));
		// the header is stored as fixed-width lines concatenated into a single line
		String header = headerReader.readLine();
		try {
			headerReader.close();
		} catch( IOException e ) {
			// fail stealthily
		} finally {
			headerReader = null;
		}
		
		this.headerContentRaw = header;
		this.headerContent    = "";

		for( int loop = 0; loop <= header.length()-HEADER_LINE_WIDTH; loop += HEADER_LINE_WIDTH ) {
			this.headerContent += String.format("%s%n", readln(header, loop).trim());
		}
		
		//retrieve number of rows and columns from header
		try {
			// Each value is taken from the text after "=" on the line that holds its key. A
			// missing or unparsable value is reported as a corrupt header.
			this.SZ_ROW = Integer.parseInt(readln(header, "RECL").split("=")[1].trim());
			this.ncols  = Integer.parseInt(readln(header, "NCOLS").split("=")[1].trim());
			this.nrows  = Long.parseLong(readln(header, "NROWS").split("=")[1].trim());
		} catch( Exception e ) {
			throw new IOException(String.format("Error reading data size from header file, flatfile may be corrupt: %s", this.headerFile.getName()));
		}

		
		// find the first column description row after the '# NAME' heading
		int marker = header.indexOf("001", header.indexOf("# NAME"));
		if( marker > 0 ) {
			this.columns = new DataColumn[this.ncols];
			this.columnMap = new Hashtable<String,DataColumn>(this.ncols);
			for( int loop=0; loop < this.ncols; loop++ ) {
				// Field boundaries within a column line are at characters 4, 14, 24, 49 and 54,
				// giving six fields: number, name, units, source, format and location.
				String[] colinfo = splitln(readln(header, marker), 4,14,24,49,54);
				marker += HEADER_LINE_WIDTH;
				
				int      number  = safeInteger(colinfo[0], -1);
				// Upper-cases the name but restores "Status" in mixed case, because the status
				// tests below look for "Status".
				String   name    = colinfo[1].toUpperCase().replace("STATUS", "Status"); // 'status' is a possible part of the name
				String   units   = colinfo[2].toUpperCase();
				if( units.equals("NT")) units = "nT";
				else if( units.equals("KM")) units = "km";
				// The coordinate system is the text after the last underscore in the raw name, or
				// null if there is no underscore.
				String   system  = colinfo[1].contains("_") ? colinfo[1].substring(colinfo[1].lastIndexOf("_")+1).toUpperCase() : null;
				String   source  = colinfo[3];
				Class    format  = colinfo[4].toUpperCase().equals("T") ? Double.class : ( colinfo[4].toUpperCase().equals("R") ? Float.class : ( colinfo[4].toUpperCase().equals("I") ? Integer.class : null ) );
				int      location = safeInteger(colinfo[5], -1);

				// save column headers
				DataColumn column = new DataColumn(loop, number, name, source, units, system, format, location);
				this.columns[loop] = column;
				this.columnMap.put(name, column);
				
				// flag special columns
				if( column.Name.contains("TIME") || column.Name.contains("SCLK") ) {
					colTime = loop;
				} else if( column.Units.equals("nT") || column.Units.equals("ENG") ) {
					// Components are chosen by the first of the letters X, Y, Z, T or S found in
					// the name. A name holding more than one of these letters is assigned by
					// whichever test comes first.
					if( column.Name.contains("X") ) colBX     = loop;
					else if( column.Name.contains("Y") ) colBY     = loop;
					else if( column.Name.contains("Z") ) colBZ     = loop;
					else if( column.Name.contains("T") ) colBTotal = loop;
					else if( column.Name.contains("S") ) colBTotal = loop;
				} else if( column.Units.equals("km") ) {
					if( column.Name.contains("X") ) colPosX    = loop;
					else if( column.Name.contains("Y") ) colPosY    = loop;
					else if( column.Name.contains("Z") ) colPosZ    = loop;
				} else if( column.Name.contains("Status") ) {
					if( column.Name.contains("MAG") ) {
						colMAGStatus    = loop;
					} else if( column.Name.contains("FGM") ) {
						colSensorStatus    = loop;
					} else if( column.Name.contains("VHM") ) {
						colSensorStatus    = loop;
					} else if( column.Name.contains("SHM") ) {
						colSensorStatus    = loop;
					}
				}
			}
			
			
			// if BTOTAL was not in the original column names, set the colBTotal to be the last column and put the computed values there
			if( getColumnContainingBFieldT() == null  && getColumnContainingBFieldX() != null && getColumnContainingBFieldY() != null && getColumnContainingBFieldZ() != null ) {
				// ncols grows by one here but SZ_ROW does not, because the added BTOTAL column is
				// computed and takes no bytes in a data row.
				ncols += 1;
				colBTotal = ncols-1;
				String    name    = "BTOTAL";
				DataColumn  bxcol = getColumnContainingBFieldX(); // duplicate info from BX
				DataColumn  column = new DataColumn(colBTotal, -1, name, bxcol.Source, bxcol.Units, null, bxcol.Format, -1);
				DataColumn[]  temp = new DataColumn[ncols];
				// Copies the ncols-1 parsed columns into the larger array and places BTOTAL last.
				System.arraycopy(columns, 0, temp, 0, ncols-1);
				temp[colBTotal] = column;
				columns = temp;
				columnMap.put(name, column);
			}
		}
		
		SimpleDateFormat sdtformat = new SimpleDateFormat(TIME_HEADER_FORMAT);
		sdtformat.setTimeZone(UTC);
		try { missing_data_flag = Float.parseFloat(readln(header, "MISSING DATA FLAG").split("=")[1].trim()); } catch( Exception e ) { }
		// AVERAGE INTERVAL is parsed as a UTC time of day, so "00:00:01.000" gives 1000 ms. A
		// parse failure leaves avg_int at its current value.
		try { avg_int = sdtformat.parse(readln(header, "AVERAGE INTERVAL").split("=")[1].trim()).getTime(); } catch( Exception e ) { }
		// fall back to a fixed interval per instrument, in milliseconds
		if( avg_int/1000.0 < 1.0 ) {
			if( this.getName().toUpperCase().contains("FGM") ) {
				avg_int = Math.round(31.25);
			} else if( this.getName().toUpperCase().contains("VHM") ) {
				avg_int = Math.round(500.0);
			} else if( this.getName().toUpperCase().contains("SHM") ) {
				avg_int = Math.round(1000.0);
			}
		}

		
		SimpleDateFormat sdformat = new SimpleDateFormat(DATETIME_HEADER_FORMAT, Locale.US);
		sdformat.setTimeZone(UTC);
		try {
			dataStartTimeString = readln(header, "FIRST TIME").split("=")[1].trim();
			dataEndTimeString = readln(header, "LAST TIME").split("=")[1].trim();
			
			// try to compensate for inconsistent formatting of header's time string
			if( this.dataStartTimeString.endsWith(" UTC") ) this.dataStartTimeString = this.dataStartTimeString.replace(" UTC", "");
			if( this.dataEndTimeString.endsWith(" UTC")   ) this.dataEndTimeString   = this.dataEndTimeString.replace(" UTC", "");
			// Two-digit years 97, 98 and 99 are widened to four digits. replace changes every "97
			// " in the string, not only the leading one.
			if( this.dataStartTimeString.startsWith("97 ") ) this.dataStartTimeString = this.dataStartTimeString.replace("97 ", "1997 ");
			if( this.dataEndTimeString.startsWith("97 ")   ) this.dataEndTimeString   = this.dataEndTimeString.replace("97 ", "1997 ");
			if( this.dataStartTimeString.startsWith("98 ") ) this.dataStartTimeString = this.dataStartTimeString.replace("98 ", "1998 ");
			if( this.dataEndTimeString.startsWith("98 ")   ) this.dataEndTimeString   = this.dataEndTimeString.replace("98 ", "1998 ");
			if( this.dataStartTimeString.startsWith("99 ") ) this.dataStartTimeString = this.dataStartTimeString.replace("99 ", "1999 ");
			if( this.dataEndTimeString.startsWith("99 ")   ) this.dataEndTimeString   = this.dataEndTimeString.replace("99 ", "1999 ");
			
			this.dataStartTime = sdformat.parse(this.dataStartTimeString);
			this.dataEndTime   = sdformat.parse(this.dataEndTimeString);
		} catch( Exception e ) {
			throw new IOException(String.format("Error reading start and end times from header file, flatfile may be corrupt: %s", this.headerFile.getName()));
		}
		
		if( this.dataStartTime != null ) this.dataStartTimeInDecHours = (this.dataStartTime.getTime() / (1000D * 60 * 60.0));
		if( this.dataEndTime   != null ) this.dataEndTimeInDecHours   = (this.dataEndTime.getTime()   / (1000D * 60 * 60.0));
		
		try {
			// The EPOCH value starts 8 characters into its line, just after "EPOCH = ". It must
			// match an Epoch constant name exactly, or UNKNOWN is used.
			epoch = Epoch.valueOf(readln(header, "EPOCH = ").substring(8).trim());
		} catch( Exception e ) {
			epoch = Epoch.UNKNOWN;
		}
		// derive the epoch from the time column as last resort
		if( epoch == Epoch.UNKNOWN && columns != null ) {
			DataColumn columnContainingTimeWithEpoch = getColumnContainingTime();
			// The epoch is inferred from the time column's system suffix or name, checked in the
			// order SCET, SCLK, TAI.
			if(      columnContainingTimeWithEpoch != null && (eq(columnContainingTimeWithEpoch.System, "SCET") || cont(columnContainingTimeWithEpoch.Name, "SCET")) ) epoch = Epoch.Y1966;
			else if( columnContainingTimeWithEpoch != null && (eq(columnContainingTimeWithEpoch.System, "SCLK") || cont(columnContainingTimeWithEpoch.Name, "SCLK")) ) epoch = Epoch.Y1958;
			else if( columnContainingTimeWithEpoch != null && (eq(columnContainingTimeWithEpoch.System, "TAI")  || cont(columnContainingTimeWithEpoch.Name, "TAI") ) ) epoch = Epoch.J2000;
		}

		
		// read the SCLK/SCET offset from the header
		String scetline = "";
		String sclkline = "";
		double scet = 0;
		double sclk = 0;
		diffSCLKSCET = 0;

		scetline = readln(header, "SCET (Jan 1, 1958 00:00:00)").trim();
		sclkline = readln(header, "SCLK (Jan 1, 1958 00:00:00)").trim();

		try {
			// Each number is the text after the last space on its line. If either line is missing,
			// both stay 0 and the offset comes out as 0.
			scet = Double.parseDouble(scetline.substring(scetline.lastIndexOf(' ')));
			sclk = Double.parseDouble(sclkline.substring(sclkline.lastIndexOf(' ')));		
		} catch( Exception e ) {
			scet = sclk = 0;
			if( epoch == Epoch.Y1958 )
				log.warning(String.format("Using 1958 timebase and could not read SCLK/SCET offset from header, flatfile times may be inaccurate: %s", this.headerFile.getName()));
		}
		
		// The offset is SCLK minus SCET in milliseconds, rounded down; for example sclk 10.5 and
		// scet 10.0 give 500.
		diffSCLKSCET = (long) Math.floor((sclk * 1000) - (scet * 1000));
		
		timebase = epoch.getTimebase();
		// Only the 1958 epoch applies the SCLK/SCET offset, which shifts the timebase earlier by
		// that offset.
		if( epoch == Epoch.Y1958 ) timebase -= diffSCLKSCET;

		this.magneticCoordSystem = firstof( readln(header, "Magnetic Field Coord Sys is ").replace("Magnetic Field Coord Sys is ", "").trim(), readln(header, "Output Coord Sys is ").replace("Output Coord Sys is ", "").trim() );
		this.positionCoordSystem = firstof( readln(header, "Position Coord Sys is ").replace("Position Coord Sys is ", "").trim(), readln(header, "Position is in ").replace("Position is in ", "").trim() );
		this.positionTarget      = readln(header, "Position Reference Body is ").replace("Position Reference Body is ", "").trim();
 	}
	
	
	/**
	 * Strips out time (matches <tt>T######_</tt>) and date (matches <tt>#####_</tt>) patterned text from a flatfile
	 * name leaving only the name's information, such as source, sensor, campaign...
	 * @param flatfileName a String representing a filename (must be a Flatfile name to get good results)
	 * @return the information portion of the filename
	 */
	public static String parseNameAttributes(String flatfileName) {
		String nameInfo;
		nameInfo = flatfileName.replace(HEADER_FILE_SUFFIX, "").replace(DATA_FILE_SUFFIX, "");
		// The combined date-time pattern is removed before the separate ones. Removing the dates
		// first would leave a time with no match for T######_.
		nameInfo = nameInfo.replaceAll(PATTERN_YDOY_TIME, ""); // remove dates and times with single zulu T in between
		nameInfo = nameInfo.replaceAll(PATTERN_TIME     , ""); // remove times with leading zulu T
		nameInfo = nameInfo.replaceAll(PATTERN_YDOY     , ""); // remove dates
		
		// extra separator characters removed from beginning of name infoString
		// i.e. "_<INFORMATION>_"  ==>  "<INFORMATION>_"
		while( nameInfo.startsWith(INFO_SEPARATOR_CHAR) ) nameInfo = nameInfo.substring(1);
		
		return nameInfo;
	}

	
	// returns the fixed-width header line starting at idx, or an empty string if idx is not at the start of a line
	private String readln(String headerContent, int idx) {
		// A token found in the middle of a line, or not found at all (index -1), does not fall on
		// a 72-character boundary and yields an empty string.
		if( idx % HEADER_LINE_WIDTH != 0 ) return "";
		String line = "";
		try {
			// A line cut short at the end of the header throws here and returns an empty string.
			line = headerContent.substring(idx, idx + HEADER_LINE_WIDTH);
		} catch( Exception e ) {
			;
		}
		return line;
	}
	
	// returns the header line that begins with the specified token, or an empty string
	private String readln(String headerContent, String token) {
		String line = "";
		try {
			line = readln(headerContent, headerContent.indexOf(token));
		} catch( Exception e ) {
			;
		}
		
		return line;
	}

	
	// splits a line at the given character positions, trimming each part
	private static String[] splitln(String line, int... columns) {
		String[] split = new String[columns.length+1];
		// Fields that fall past the end of a short line are left null in the result.
		for( int i=0; i <= columns.length; i++ ) {
			try {
				if( i == 0 ) split[i] = line.substring(0        , columns[i]).trim();
				else if( i==columns.length ) split[i] = line.substring(columns[i-1]).trim();
				else         split[i] = line.substring(columns[i-1], columns[i]).trim();
			} catch( Exception e ) {
				;
			}
		}
		return split;
	}
	

	
	// parses an int, returning onexception if the value cannot be parsed
	private static int safeInteger(String intlike, int onexception) {
		try {
			return Integer.parseInt(intlike);
		} catch( Exception e ) {
			// Any parse failure, including a null input, returns the given default.
			return onexception;
		}
	}
	
	
	// rounds milliseconds down to whole seconds, in milliseconds
	private static long intsec(long timemillis) {
		// Floor division keeps negative times rounding toward earlier seconds; for example -1500
		// ms gives -2000 ms.
		return ((long) Math.floor(((double) timemillis) / 1000.0)) * 1000;
	}
	

	// returns the first non-null, non-empty argument
	private static String firstof(String... args) {
		for( String in : args ) {
			if( in != null && !in.equals("") ) {
				return in;
			}
		}
		// Returns null when every argument is null or empty.
		return null;
	}
	
	
	// null-safe contains
	private static boolean cont(String s1, String s2) {
		return ( s1 != null && s2 != null ) ? s1.contains(s2) : false;
	}
	
	
	// null-safe equals
	private static boolean eq(String s1, String s2) {
		return ( s1 != null && s2 != null ) ? s1.equals(s2) : false;
	}
}
