package cassini.mag.flatfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BinaryDataWriter
{
	public static final int MAJOR_VERSION 				= 12;
	public static final int MINOR_VERSION 				= 1;
	
	public static final String TIME_FILENAME_FORMAT 	= "HHmmss";
	public static final String YDOY_FILENAME_FORMAT 	= "yyDDD";
	public static final String DATETIME_HEADER_FORMAT 	= "yyyy DDD MMM dd HH:mm:ss.SSS";
	
	public static final String DATA_FILE_SUFFIX 		= ".ffd";
	public static final String HEADER_FILE_SUFFIX 		= ".ffh";
	
	public static final int HEADER_LINE_WIDTH 			= 72;
	
	public static final int MAX_FILE_VERSIONS 			= 1000;
	
	public enum OverwriteMode { NEVER, VERSIONING, OLDER, ALWAYS };
	private OverwriteMode mode;
	
	private float progress;
	private String abortMessage;
	private String abortMessageExternal;
	
	private BinaryDataReader result;
	private static final TimeZone UTC = BinaryDataReader.UTC;
	private final SimpleDateFormat time;
	private final SimpleDateFormat ydoy;
	private final SimpleDateFormat datetime;
	
	private volatile boolean isAborted = false;
	private boolean lock = false;
	
	private BinaryDataReader.DataRow startRow;
	private BinaryDataReader.DataRow endRow;
	
	private String tryResult;
	
	private static final String blank;

	static
	{
		char[] space = new char[HEADER_LINE_WIDTH];
		Arrays.fill(space, ' ');
		blank = new String(space);
	}
	
	public String getVersion()
	{
		return String.format("v%d.%d", MAJOR_VERSION, MINOR_VERSION);
	}
	
	public OverwriteMode getOverwriteMode()
	{
		return mode;
	}
	
	public BinaryDataReader.DataRow getLastRowStart()
	{
		return startRow;
	}
	
	public BinaryDataReader.DataRow getLastRowEnd()
	{
		return endRow;
	}
	
	public BinaryDataReader getLastResult()
	{
		return result;
	}
	
	public String getLastTryResult()
	{
		return tryResult;
	}
	
	public float getProgress()
	{
		return progress;
	}
	
	public String getAbortMessage()
	{
		return abortMessage;
	}
	
	public void setOverwriteMode(OverwriteMode mode)
	{
		this.mode = mode;
	}
	
	public BinaryDataWriter()
	{
		mode = OverwriteMode.NEVER;

		time = new SimpleDateFormat(TIME_FILENAME_FORMAT);
		time.setTimeZone(UTC);

		ydoy = new SimpleDateFormat(YDOY_FILENAME_FORMAT);
		ydoy.setTimeZone(UTC);

		datetime = new SimpleDateFormat(DATETIME_HEADER_FORMAT, Locale.US);		
		datetime.setTimeZone(UTC);
	}

	public BinaryDataWriter(OverwriteMode mode)
	{
		this();
	
		this.mode = mode;
	}
	
	private List<IBinaryDataWriterProgressListener> progressListeners = Collections.synchronizedList(new LinkedList<IBinaryDataWriterProgressListener>());

	public void addProgressListener(IBinaryDataWriterProgressListener listener)
	{
		progressListeners.add(listener);
	}
		
	public void removeProgressListener(IBinaryDataWriterProgressListener listener)
	{
		if (progressListeners.contains(listener))
			progressListeners.remove(listener);
	}

	public void abort()
	{
		abort("Operation cancelled by external request via the abort() method.");
	}
	
	public void abort(String abortMessage)
	{
		// Only sets a flag. The running operation stops at its next checkAbortStatus, which throws
		// RuntimeException. notifyAborted and notifyComplete clear the flag again.
		isAborted = true;
		abortMessageExternal = abortMessage;
	}
	
	/**
	 * A null Date causes a NullPointerException here, before the main method's abort notification.
	 */
	public synchronized BinaryDataReader extract(BinaryDataReader source, Date startTime, Date endTime)	throws IOException, IllegalArgumentException
	{
		return extract(source, null, startTime.getTime(), endTime.getTime());
	}
	
	public synchronized BinaryDataReader extract(BinaryDataReader source, long startTime, long endTime) throws IOException, IllegalArgumentException
	{
		return extract(source, null, startTime, endTime);
	}
	
	public synchronized BinaryDataReader extract(BinaryDataReader source, String destination, Date startTime, Date endTime) throws IOException, IllegalArgumentException
	{
		return extract(source, destination, startTime.getTime(), endTime.getTime());
	}
	
	public synchronized BinaryDataReader extract(BinaryDataReader source, String destination, long startTime, long endTime) throws IOException
	{	
		String path;
		String candidate;

		try
		{
			long fileSize = 0L;
						
			// Progress 0% - Init
			progress(0.0f);
			checkAbortStatus();

			if (startTime > endTime)
				throw new IllegalArgumentException("The start time for extraction cannot be greater than the end time.");
			
			if (startTime == endTime)
				throw new IllegalArgumentException("The start and end times cannot be identical, no data would be extracted.");
			
			// Reset before searching so findTimePosition starts from the beginning of the source.
			source.reset();

			checkAbortStatus();
			// Progress 0% - Init complete
		
			startRow = source.findTimePosition(startTime, 0);

			// Progress 1% - Find start row
			progress(0.01f);
			checkAbortStatus();

			// The start search has read one row past the start row, so the end search starts over.
			source.reset();
			endRow = source.findTimePosition(endTime, 0);

			// Progress 2% - Find end row
			progress(0.02f);

			lock = source.isLocked();

			if ((startRow != null) && (endRow != null))
			{
				// Valid non-null rows
				if (startRow.RealTime < endRow.RealTime)
				{
					// Valid range seleced (start is before end)

					// Get a valid data file path name - handles various overwrite scenarios
					candidate = buildPath(source, startRow.RealTime, endRow.RealTime, destination);
							
					// Check the candidate, if it's not valid return the default
					path = validatePath(candidate, source);
					
					if (path != null)
					{
						checkAbortStatus();

						// Copy the rows in the selected range
						copyBinaryData(path, startRow.FilePos, endRow.FilePos + source.getRowSize(), source);
					}
					else
					{
						// No data copied and no header - default case
						
						checkAbortStatus();

						// OLDER mode returned null, so the existing newer file is returned as the
						// result, with no copy and no header written.
						result = new BinaryDataReader(candidate, lock);
						
						notifyComplete();
					
						return result;
					}
				}
				else
				{
					throw new IllegalArgumentException("The start and end times did not resolve to valid data within the source dataset and/or no data would be extracted.");
				}
			}
			else
			{
			    throw new IOException("Error reading source data file, check file size and permissions.");
			}

			// Row count comes from the written file size, so a partly copied file under-counts
			// rather than fails.
			fileSize = new File(path + DATA_FILE_SUFFIX).length();
			long numRows = (fileSize / source.getRowSize());

			checkAbortStatus();
			
			ByteBuffer abstractValue = makeHeaderAbstract(source, path, startRow.RealTime, endRow.RealTime, numRows);

			ByteBuffer logValue = makeHeaderLog(source);
						
			ByteBuffer recordValue = makeHeaderRecordOperation("extract", source);

			writeHeader(path, abstractValue, logValue, recordValue);

			// Progress 99% - Write header complete
			progress(0.99f);
			checkAbortStatus();

			result = new BinaryDataReader(path, lock);
			
			notifyComplete();

			return result;
			
		}
		catch (Error e)
		{
			// Every failure path informs listeners and then rethrows the original exception
			// unchanged.
			notifyAborted(String.format("Exception %s was thrown: %s", e.getClass().getName(), e.getMessage()));
			
			throw (e);
		}
		catch (RuntimeException e)
		{
			notifyAborted(String.format("Exception %s was thrown: %s", e.getClass().getName(), e.getMessage()));
			
			throw (e);
		}
		catch (IOException e)
		{
			notifyAborted(String.format("Exception %s was thrown: %s", e.getClass().getName(), e.getMessage()));
			
			throw (e);
		}
	}
	
	public synchronized BinaryDataReader extractRelative(BinaryDataReader source, long startOffset, long endOffset) throws IOException, FileNotFoundException
	{
		return extractRelative(source, null, startOffset, endOffset);
	}
	
	public synchronized BinaryDataReader extractRelative(BinaryDataReader source, String destination, long startOffset, long endOffset) throws IOException, FileNotFoundException
	{	
		String path, candidate;

		try
		{
			long fileSize = 0L;
			
			// Progress 0% - Init
			progress(0.0f);
			checkAbortStatus();
			
			if (startOffset > endOffset)
				throw new IllegalArgumentException("The start time for extraction cannot be greater than the end time.");
			
			if (startOffset == endOffset)
				throw new IllegalArgumentException("The start and end times cannot be identical, no data would be extracted.");
			
			source.reset();

			checkAbortStatus();
			// Progress 0% - Init complete

			startRow = source.findTimePositionRelative(startOffset, 0);

			// Progress 1% - Find start row
			progress(0.01f);
			checkAbortStatus();

			// The start search has read one row past the start row, so the end search starts over.
			source.reset();
			endRow = source.findTimePositionRelative(endOffset, 0);

			// Progress 2% - Find end row
			progress(0.02f);
			
			lock = source.isLocked();
			
			if ((startRow != null) && (endRow != null))
			{
				// Valid non-null rows
				if (startRow.RealTime < endRow.RealTime)
				{
					// Valid range seleced (start is before end)

					// Get a valid data file path name - handles various overwrite scenarios
					candidate = buildPath(source, startRow.RealTime, endRow.RealTime, destination);
							
					// Check the candidate, if it's not valid return the default
					path = validatePath(candidate, source);
						
					if (path != null)
					{
						checkAbortStatus();

						// Copy the rows in the selected range
						copyBinaryData(path, startRow.FilePos, endRow.FilePos + source.getRowSize(), source);
					}
					else
					{
						// No data copied and no header - default case

						checkAbortStatus();

						result = new BinaryDataReader(candidate, lock);
						
						notifyComplete();

						return result;
					}
				}
				else
				{
					throw new IllegalArgumentException("The start and end times did not resolve to valid data within the source dataset and/or no data would be extracted.");
				}
			}
			else
			{
			    throw new IOException("Error reading source data file, check file size and permissions.");
			}

			fileSize = new File(path + DATA_FILE_SUFFIX).length();
			long numRows = (fileSize / source.getRowSize());
			
			checkAbortStatus();
			
			ByteBuffer abstractValue = makeHeaderAbstract(source, path, startRow.RealTime, endRow.RealTime, numRows);
			
			ByteBuffer logValue = makeHeaderLog(source);
			
			ByteBuffer recordValue = makeHeaderRecordOperation("extractRelative", source);
						
			writeHeader(path, abstractValue, logValue, recordValue);

			progress(0.99f);
			checkAbortStatus();

			result = new BinaryDataReader(path, lock);
			
			notifyComplete();

			return result;
			
		}
		catch (Error e)
		{
			notifyAborted(String.format("Exception %s was thrown: %s", e.getClass().getName(), e.getMessage()));
			
			throw (e);
		}
		catch (RuntimeException e)
		{
			notifyAborted(String.format("Exception %s was thrown: %s", e.getClass().getName(), e.getMessage()));
			
			throw (e);
		}
		catch (IOException e)
		{
			notifyAborted(String.format("Exception %s was thrown: %s", e.getClass().getName(), e.getMessage()));
			
			throw (e);
		}
	}

	public synchronized BinaryDataReader join(BinaryDataReader...sources) throws IOException, FileNotFoundException
	{
		return (join(null, Long.MIN_VALUE, Long.MIN_VALUE, sources));
	}
	
	public synchronized BinaryDataReader join(String destination, BinaryDataReader...sources) throws IOException, FileNotFoundException
	{
		return (join(destination, Long.MIN_VALUE, Long.MIN_VALUE, sources));
	}
	
	public synchronized BinaryDataReader join(long startTime, long endTime, BinaryDataReader...sources) throws IOException, FileNotFoundException
	{
		return (join(null, startTime, endTime, sources));
	}
	
	public synchronized BinaryDataReader join(String destination, long startTime, long endTime, BinaryDataReader...sources) throws IOException, FileNotFoundException
	{
		String path;
		String candidate;

		try
		{
			long fileSize = 0L;
			// Progress 0% - Init
			progress(0.0f);
			checkAbortStatus();

			if ((sources == null) || (sources.length < 2))
				throw new IllegalArgumentException("At least 2 source datasets are required for a join operation.");

			ArrayList<BinaryDataReader> list = new ArrayList<BinaryDataReader>(sources.length);

			// Work with an ArrayList for now as it is more versatile in manipulating the datasets
			list.addAll(Arrays.asList(sources));

			// Sort it in natural order - assumes the Comparable<> interface is properly implemented in the
			// BinaryDataReader class
			Collections.sort(list);

			// Check dataset alignment - if there are any issues we throw exceptions for now
			BinaryDataReader last = null;
			
			for (BinaryDataReader source : list)
			{
				checkAbortStatus();
			
				if (last != null)
				{
					if (!last.isAlignedWith(source))
						throw new IllegalArgumentException(String.format("The datasets specified are not aligned, cannot join them - they must all have the same coordinate system, sensor, resolution, telemetry stream - %s, %s", last.getName(), source.getName()));
				}
				
				last = source;
				
				// Each source is reset for the row searches below.
				source.reset();	
			}

			startRow = null;
			
			// We have valid datasets assembled... now find the start row, could be before the first dataset's start
			// time if it's before the other dataset(s)
			BinaryDataReader start = null;

			checkAbortStatus();

			if (startTime != Long.MIN_VALUE)
			{
				for (int index = 0; (index < list.size()) && (startRow == null); index++)
				{
					start = list.get(index);
				
					if (start != null)
					{
						if (startTime > start.getDataEndTime().getTime())
						{
							// The whole dataset is before the requested start time, remove it from the list
							list.remove(index--);
						}
						else
						{
							// The requested start time is between the start and end of this dataset
							startRow = start.findTimePosition(startTime, 0);
						}
					}
				}
			}
			
			if (startRow == null)
			{
				// We get here if the startTime was MIN_VALUE or if no refined time resolved - the NULL check
				// assignment above opens up the BS where the startTime is less than any row in any dataset
				// but we always use the first dataset in this case
			
				startRow = list.get(0).findFirstRow();
			}
			
			// Progress 1% - Find start row
			progress(0.01f);

			endRow = null;
			
			// Do the end row selection in the same logical order but in reverse to make things easier when removing
			// excess datasets from the list
			BinaryDataReader end = null;

			checkAbortStatus();

			if (endTime != Long.MIN_VALUE)
			{
				// Walks backward so removing the current tail element does not shift the indexes
				// still to be visited.
				for (int index = list.size(); (index > 0) && (endRow == null); index--)
				{
					end = list.get(index - 1);
					
					if (end != null)
					{
						if (endTime < end.getDataStartTime().getTime())
						{
							// The whole dataset is after the requested end time, remove it from the list
							list.remove(index - 1);
						}
						else
						{
							// The requested end time is between the start and end of this dataset
							endRow = end.findTimePosition(endTime, 0);
						}
					}
				}
			}
			
			if (endRow == null)
			{
				// We get here if the endTime was MIN_VALUE or if no refined time resolved - the NULL check
				// assignment above opens up the BS where the endTime is greater than any row in any dataset
				// but we always use the last dataset in this case					
				endRow = list.get(list.size() - 1).findLastRow();
			}			

			// Progress 2% - Find end time
			progress(0.02f);

			// Checked only after trimming. Up to this point a single remaining dataset could still
			// supply the start and end rows.
			if (list.size() < 2)
				throw new IllegalArgumentException("After searching for the requested start/end times, there were insufficient valid source datasets left - need at least 2 to join");			

			// The lock setting comes only from the earliest remaining dataset.
			lock = list.get(0).isLocked();
			
			// Get a valid data file path name - handles various overwrite scenarios
			candidate = buildPath(list.get(0), startRow.RealTime, endRow.RealTime, destination);

			// Check the candidate, if it's not valid return the default
			path = validatePath(candidate, list.toArray(new BinaryDataReader[0]));
			
			if (path != null)
			{
				checkAbortStatus();

				// Copy the selected range across the remaining sources; any datasets excluded above were
				// removed from the list and are thus not being copied
				copyBinaryData(path, startRow.FilePos, endRow.FilePos + list.get(0).getRowSize(), list.toArray(new BinaryDataReader[0]));
			}
			else
			{
				// No data copied and no header - default case
					
				checkAbortStatus();

				result = new BinaryDataReader(candidate, lock);
				
				notifyComplete();

				return result;
			}

			fileSize = new File(path + DATA_FILE_SUFFIX).length();
			long numRows = (fileSize / list.get(0).getRowSize());

			checkAbortStatus();

			// The header is taken from sources[0] as passed by the caller, not from the sorted and
			// trimmed list.
			ByteBuffer abstractValue = makeHeaderAbstract(sources[0], path, startRow.RealTime, endRow.RealTime, numRows);
			
			ByteBuffer logValue = makeHeaderLog(sources);
			
			// Every source passed in is listed, including ones trimmed out by the time range.
			ByteBuffer recordValue = makeHeaderRecordOperation("join", sources); 
			
			writeHeader(path, abstractValue, logValue, recordValue);

			// Progress 99% - Write header complete
			progress(0.99f);

			checkAbortStatus();
			
			// Create and return the result
			result = new BinaryDataReader(path, lock);

			notifyComplete();

			return result;
		}
		catch (Error e)
		{
			notifyAborted(String.format("Exception %s was thrown: %s", e.getClass().getName(), e.getMessage()));
			
			throw (e);
		}
		catch (RuntimeException e)
		{
			notifyAborted(String.format("Exception %s was thrown: %s", e.getClass().getName(), e.getMessage()));
			
			throw (e);
		}
		catch (IOException e)
		{
			notifyAborted(String.format("Exception %s was thrown: %s", e.getClass().getName(), e.getMessage()));
			
			throw (e);
		}
	}
	
	public synchronized String tryExtract(BinaryDataReader source, Date startTime, Date endTime)	throws IllegalArgumentException, IOException
	{
		return tryExtract(source, null, startTime.getTime(), endTime.getTime());
	}
	
	public synchronized String tryExtract(BinaryDataReader source, long startTime, long endTime) throws IllegalArgumentException, IOException
	{
		return tryExtract(source, null, startTime, endTime);
	}
	
	public synchronized String tryExtract(BinaryDataReader source, String destination, Date startTime, Date endTime) throws IllegalArgumentException, IOException
	{
		return tryExtract(source, destination, startTime.getTime(), endTime.getTime());
	}
	
	/**
	 * Runs the same checks and naming as extract without writing anything. No listeners are
	 * notified and abort is not checked.
	 */
	public synchronized String tryExtract(BinaryDataReader source, String destination, long startTime, long endTime) throws IllegalArgumentException, IOException 
	{
		if (startTime > endTime)
			throw new IllegalArgumentException("The start time for extraction cannot be greater than the end time.");
	
		if (startTime == endTime)
			throw new IllegalArgumentException("The start and end times cannot be identical, no data would be extracted.");
		
		source.reset();

		startRow = source.findTimePosition(startTime, 0);
		source.reset();
		endRow = source.findTimePosition(endTime, 0);
		
		if ((startRow != null) && (endRow != null))
		{
			// Valid non-null rows
			if (startRow.RealTime < endRow.RealTime)
			{
				// Valid range seleced (start is before end)

				// Get a valid data file path name - handles various overwrite scenarios
				tryResult = validatePath(buildPath(source, startRow.RealTime, endRow.RealTime, destination), source);
			}
			else
			{
				throw new IllegalArgumentException("The start and end times did not resolve to valid data within the source dataset and/or no data would be extracted.");
			}
		}
		else
		{
		    throw new IOException("Error reading source data file, check file size and permissions.");
		}

        return (tryResult);
    }

	public synchronized String tryExtractRelative(BinaryDataReader source, long startOffset, long endOffset) throws IOException, FileNotFoundException
	{
		return tryExtractRelative(source, null, startOffset, endOffset);
	}
	
	public synchronized String tryExtractRelative(BinaryDataReader source, String destination, long startOffset, long endOffset) throws IOException, FileNotFoundException
	{		
		if (startOffset > endOffset)
			throw new IllegalArgumentException("The start time for extraction cannot be greater than the end time.");
		
		if (startOffset == endOffset)
			throw new IllegalArgumentException("The start and end times cannot be identical, no data would be extracted.");
		
		source.reset();

		startRow = source.findTimePositionRelative(startOffset, 0);
		source.reset();
		endRow = source.findTimePositionRelative(endOffset, 0);
		
		if ((startRow != null) && (endRow != null))
		{
			// Valid non-null rows
			if (startRow.RealTime < endRow.RealTime)
			{
				// Valid range seleced (start is before end)

				// Get a valid data file path name - handles various overwrite scenarios
				tryResult = validatePath(buildPath(source, startRow.RealTime, endRow.RealTime, destination), source);
			}
			else
			{
				throw new IllegalArgumentException("The start and end times did not resolve to valid data within the source dataset and/or no data would be extracted.");
			}
		}
		else
		{
		    throw new IOException("Error reading source data file, check file size and permissions.");
		}

        return (tryResult);
    }
		
	public synchronized String tryJoin(BinaryDataReader...sources) throws IOException, FileNotFoundException
	{
		return tryJoin(null, Long.MIN_VALUE, Long.MIN_VALUE, sources);		
	}
	
	public synchronized String tryJoin(long startTime, long endTime, BinaryDataReader...sources) throws IOException, FileNotFoundException
	{
		return tryJoin(null, startTime, endTime, sources);		
	}
	
	public synchronized String tryJoin(String destination, BinaryDataReader...sources) throws IOException, FileNotFoundException
	{
		return tryJoin(destination, Long.MIN_VALUE, Long.MIN_VALUE, sources);
	}
	
	public synchronized String tryJoin(String destination, long startTime, long endTime, BinaryDataReader...sources) throws IOException, FileNotFoundException
	{
		BinaryDataReader last = null;
		
		if ((sources == null) || (sources.length < 2))
			throw new IllegalArgumentException("At least two source datasets are required to concatenate.");

		ArrayList<BinaryDataReader> list = new ArrayList<BinaryDataReader>(sources.length);

		// Work with an ArrayList for now as it is more versatile in manipulating start data
		list.addAll(Arrays.asList(sources));

		// Sort it in natural order - assumes the Comparable<> interface is properly implemented in the
		// BinaryDataReader class
		Collections.sort(list);

		// Check dataset alignment - if there are any issues we throw exceptions for now
		for (BinaryDataReader source : list)
		{
			if (last != null)
			{
				if (!last.isAlignedWith(source))
					throw new IllegalArgumentException("The datasets specified are not aligned, cannot join them - they must all have the same coordinate system, sensor, resolution, telemetry stream.");
			}
			
			last = source;
			source.reset();
		}
		
		startRow = null;

		// We have valid datasets assembled... now find the start row, could be before the first dataset's start
		// time if it's before the other dataset(s)
		BinaryDataReader start = null;
		
		if (startTime != Long.MIN_VALUE)
		{			
			for (int index = 0; (index < list.size()) && (startRow == null); index++)
			{
				start = list.get(index);
			
				if (start != null)
				{
					if (startTime > start.getDataEndTime().getTime())
					{
						// The whole dataset is before the requested start time, remove it from the list
						list.remove(index--);
					}
					else
					{
						// The requested start time is between the start and end of this dataset
						startRow = start.findTimePosition(startTime, 0);
					}
				}
			}
		}
		
		if (startRow == null)
		{
			// We get here if the startTime was MIN_VALUE or if no refined time resolved, the NULL check
			// assignment above opens up the BS where the startTime is less than any row in any dataset
			// but we always use the first dataset in this case
		
			startRow = list.get(0).findFirstRow();
		}
		
		endRow = null;
		
		// Do the end row selection in the same logical order but in reverse to make things easier when removing
		// excess datasets from the list
		BinaryDataReader end = null;

		if (endTime != Long.MIN_VALUE)
		{	
			for (int index = list.size(); (index > 0) && (endRow == null); index--)
			{
				end = list.get(index - 1);
				
				if (end != null)
				{
					if (endTime < end.getDataStartTime().getTime())
					{
						// The whole dataset is after the requested end time, remove it from the list
						list.remove(index - 1);
					}
					else
					{
						// The requested end time is between the start and end of this dataset
						endRow = end.findTimePosition(endTime, 0);
					}
				}
			}
		}
		
		if (endRow == null)
		{
			// We get here if the endTime was MIN_VALUE or if no refined time resolved, the NULL check
			// assignment above opens up the BS where the endTime is greater than any row in any dataset
			// but we always use the last dataset in this case
			endRow = list.get(list.size() - 1).findLastRow();
		}
		
		// The list may have shrunk from its initial capacity after removals.
		list.trimToSize();

		if (list.size() < 2)
			throw new IllegalArgumentException("After searching for the requested start/end times, there were insufficient valid source datasets left - need at least 2 to join");
		
		tryResult = validatePath(buildPath(list.get(0), startRow.RealTime, endRow.RealTime, destination), list.toArray(new BinaryDataReader[0]));

		return (tryResult);
	}

	public String buildPath(BinaryDataReader source, long startTime, long endTime) throws IOException
	{
		return (buildPath(source, startTime, endTime, null));
	}

	public String buildPath(BinaryDataReader source, long startTime, long endTime, String destination) throws IOException
	{
		// Round down to the nearest second - the epoch is always 00:00:00.000
		startTime = (long) Math.floor(startTime / 1000.0) * 1000L;
		endTime   = (long) Math.floor(endTime / 1000.0) * 1000L;
		
		String path			= source.getParentPath();
		String name			= source.getNameAttributes();
		String startDate 	= ydoy.format(startTime);
		String endDate	 	= ydoy.format(endTime);
		String startTod 	= time.format(startTime);
		String endTod 		= time.format(endTime);

		if (!path.endsWith(File.separator))
			path = path + File.separator;
		
		// When both ends fall on the same day, the end date is omitted, giving names like
		// "04183T024800_T031500_<name>".
		if (startDate.equals(endDate))
			endDate = "";

		if ((destination == null) || (destination.equals("")))
		{
			return (String.format("%s%sT%s_%sT%s_%s", path, startDate, startTod, endDate, endTod, name));
		}
		else
		{
			if (destination.endsWith(File.separator))
			{
				return (String.format("%s%sT%s_%sT%s_%s", destination, startDate, startTod, endDate, endTod, name));
			}
			else
			{
				// A destination that contains a separator is taken as a full path. Either suffix
				// is stripped so the .ffd and .ffh names can be added later.
				if (destination.contains(File.separator))
				{
					if (destination.endsWith(HEADER_FILE_SUFFIX))
					{
						destination = destination.substring(0, destination.length() - HEADER_FILE_SUFFIX.length());
					}
					
					if (destination.endsWith(DATA_FILE_SUFFIX))
					{
						destination = destination.substring(0, destination.length() - DATA_FILE_SUFFIX.length());
					}
					
					return (destination);
				}
				else
				{
					// A bare name is placed in the source's directory.
					return (String.format("%s%s", path, destination));
				}
			}
		}
	}

	protected void progress(float progress)
	{
		this.progress = progress;
	
		for (IBinaryDataWriterProgressListener listener : progressListeners.toArray(new IBinaryDataWriterProgressListener[0]))
		{
			listener.dataWriterProgress(this, progress);
		}
	}
	
	protected void notifyComplete()
	{
		progress = 1.0f;
		// Clears any pending abort so the writer can be reused for the next operation.
		isAborted = false;

		for (IBinaryDataWriterProgressListener listener : progressListeners.toArray(new IBinaryDataWriterProgressListener[0]))
		{
			listener.dataWriterComplete(this);
		}
	}
	
	protected void notifyAborted(String message)
	{
		progress = -1.0f;
		abortMessage = message;
		isAborted = false;

		for (IBinaryDataWriterProgressListener listener : progressListeners.toArray(new IBinaryDataWriterProgressListener[0]))
		{
			listener.dataWriterAborted(this, abortMessage);
		}
	}
	
	private void checkAbortStatus() throws RuntimeException
	{
		if (isAborted)
			throw new RuntimeException(String.format("Aborted (%s)", abortMessageExternal));
	}
	
	private String validatePath(String path, BinaryDataReader...inputs) throws IOException
	{
		File data = new File(path + DATA_FILE_SUFFIX);
		File header = new File(path + HEADER_FILE_SUFFIX);
		
		String altPath = path;
		
		switch (mode) 
		{
		case ALWAYS:
			
			// Returns the path without checking whether the files already exist.
			return (path);
			
		case NEVER:
			
			if (data.exists() || header.exists())
				throw new IOException(String.format("The destination file '%s' already exists (overwrite mode: %s).", path, mode.name()));
			
			return (path);
			
		case VERSIONING:
			
			// Tries the path itself, then "_(1)" to "_(1000)". It returns the first name for which
			// neither the .ffd nor the .ffh file exists.
			int version = 1;
			while (version <= MAX_FILE_VERSIONS)
			{
				if (!data.exists() && !header.exists())
				{
					return (altPath);
				}
				else
				{
					altPath = String.format("%s_(%d)", path, version++);
					
					data = new File(altPath + DATA_FILE_SUFFIX);
					header = new File(altPath + HEADER_FILE_SUFFIX);
				}
			}
			
			throw new IOException(String.format("Unable to create a new version using the supplied filename '%s', too many already exist (>%d).", path, MAX_FILE_VERSIONS));
			
		case OLDER:
			
			// Overwrites when either existing file is no newer than any input. If only one of the
			// pair exists, it always overwrites.
			if (data.exists() && header.exists())
			{
				for (BinaryDataReader input : inputs)
				{
					if (data.lastModified() <= input.getLastModified())
					{
						return (path);
					}
					else if (header.lastModified() <= input.getLastModified())
					{
						return (path);
					}
				}
			}
			else
			{
				return (path);
			}
			
			// A null result tells callers to skip writing and return a reader on the existing
			// candidate.
			return (null);
			
		default:
			
			// Unreachable for the declared constants. A null mode fails earlier, at the switch
			// itself.
			throw new IllegalStateException(String.format("Unsupported value for overwrite mode: %s.", mode.name()));
		}
	}
	
	private void copyBinaryData(String path, long startPos, long endPos, BinaryDataReader...source) throws IOException
	{
		int copyCount = 1;
		int sourceCount = source.length;
		long endPosition = Long.MIN_VALUE;
		
		// Destination doesn't exist yet, but the enclosing directory tree might
		if (path.contains(File.separator))
		{
			// Creates only the directory part, up to and including the last separator.
			File dir = new File(path.substring(0, path.lastIndexOf(File.separator) + 1));
			
			if (!dir.exists())
			{
				if (!dir.mkdirs())
					throw new IOException(String.format("Could not create all directories in destination path tree: %s", path.substring(0, path.lastIndexOf(File.separator) + 1)));
			}
		}

		// FileOutputStream truncates any existing data file. Whether that is allowed has already
		// been decided by validatePath.
		FileChannel destChannel = new FileOutputStream(path + DATA_FILE_SUFFIX).getChannel();		

		try
		{
			// Lock the new file to avoid potential parallel access problems
			if (lock)
				destChannel.lock();
				
			for (int sourceNum = 0; sourceNum < source.length; sourceNum++)
			{
				FileChannel sourceChannel = source[sourceNum].getDataChannel();
		
				long sourcePos = 0L;
				endPosition = sourceChannel.size();
				
				// Long.MIN_VALUE means no bound: the copy starts from byte 0 of the first source.
				if (sourceNum == 0 && startPos != Long.MIN_VALUE)
				{
					// If this is the first chunk, start from the beginning of the range requested
					sourcePos = startPos;
				}
				
				if (sourceNum == source.length - 1 && endPos != Long.MIN_VALUE)
				{
					// If this is the last chunk, end at the end of the range requested
					endPosition = endPos;
				}
				
				checkAbortStatus();

				// Only the first source starts at startPos and only the last stops at endPos.
				// Every source in between is copied whole.
				long count = sourceChannel.transferTo(sourcePos, endPosition - sourcePos, destChannel);
				
				// A short transferTo is treated as failure rather than retried.
				if (count != endPosition - sourcePos)
					throw new IOException(String.format("Failed to copy all requested data to the new file, destination file may be incomplete, copied %d != expected %d", count, endPosition - sourcePos));
				
				// Copying covers 10% to 90% of progress. For example, with 4 sources, after the
				// second one the value is 2/4*0.8+0.1 = 0.5.
				progress((float)copyCount++/sourceCount * 0.8f + 0.1f);
			}
		}
		finally
		{
			destChannel.close();
		}
	}
	
	private void writeHeader(String path, ByteBuffer...header) throws IOException
	{
		// Destination doesn't exist yet, but the enclosing directory tree might
		if (path.contains(File.separator))
		{
			File dir = new File(path.substring(0, path.lastIndexOf(File.separator) + 1));
			
			if (!dir.exists())
			{
				if (!dir.mkdirs())
					throw new IOException(String.format("Could not create all directories in destination path tree: %s", path.substring(0, path.lastIndexOf(File.separator) + 1)));
			}
		}
		
		FileChannel destChannel = new FileOutputStream(path + HEADER_FILE_SUFFIX).getChannel();

		try
		{

			// Lock the new file to avoid potential parallel access problems
			if (lock)
				destChannel.lock();
	
			// Gathering write of the three parts in order: abstract, log, record.
			destChannel.write(header);
		}
		finally
		{
			destChannel.close();
		}
	}
	
	private ByteBuffer makeHeaderAbstract(BinaryDataReader source, String path, long startTime, long endTime, long numRows)
	{
		int index;
		
		String header = source.getHeaderContentRaw();
		
		StringBuffer abs = new StringBuffer(); 

		// Set real data file name 
		//
		index = header.indexOf("DATA  = ");
		// Writes the DATA line into the copied source header, padded to exactly one 72-character
		// line. Later slices skip the old line by adding HEADER_LINE_WIDTH to its index, so every
		// line this method rewrites must stay exactly that wide, or the header columns shift.
		String data = String.format("DATA  = %s", path.substring(path.lastIndexOf(File.separator) + 1) + DATA_FILE_SUFFIX);
		// If the file name makes the line longer than 72 characters, the substring bound goes
		// negative and this throws StringIndexOutOfBoundsException.
		data += blank.substring(0, HEADER_LINE_WIDTH - data.length());
		abs.append(header.subSequence(0, index)); 
		abs.append(data);

		// Set real number of rows
		//
		int nrowIndex = header.indexOf("NROWS = ", index);
		// Copies the source header from just past the old DATA line up to the NROWS keyword. This
		// relies on the source DATA line being exactly HEADER_LINE_WIDTH long.
		abs.append(header.subSequence(index + HEADER_LINE_WIDTH, nrowIndex));			// Append up the NROWS keyword..
		String rows = String.format("NROWS = %d", numRows);
		rows += blank.substring(0, HEADER_LINE_WIDTH - rows.length());
		abs.append(rows);																// And now the actual number...
		
		// Set real start time
		//
		index = header.indexOf("ABSTRACT", nrowIndex);
		// FIRST TIME is searched only after the ABSTRACT keyword, so a match earlier in the header
		// is not picked up.
		index = header.indexOf("FIRST TIME", index);
		abs.append(header.subSequence(nrowIndex + HEADER_LINE_WIDTH, index));
		// Keeps the source label up to and including "= ", then writes the new start time in the
		// upper-cased header date format, for example "2004 183 JUL 01 02:48:00.000".
		String first = String.format("%s%s", header.subSequence(index, header.indexOf("= ", index) + 2), datetime.format(startTime).toUpperCase());
		first += blank.substring(0, (HEADER_LINE_WIDTH - (first.length())));
		abs.append(first);
		
		// Set real end time
		//
		int firstIndex = index;
		index = header.indexOf("LAST TIME", index);
		abs.append(header.subSequence(firstIndex + HEADER_LINE_WIDTH, index));
		// Same scheme as FIRST TIME. The end time is the real time of the last selected row, not
		// the requested end time.
		String last = String.format("%s%s", header.subSequence(index, header.indexOf("= ", index) + 2), datetime.format(endTime).toUpperCase());
		last += blank.substring(0, (HEADER_LINE_WIDTH - (last.length())));
		abs.append(last);
		
		// Add the rest of the abstract copied from the original source header
		//
		int lastIndex = index;
		// Everything between LAST TIME and the source's CASSINI ABSTRACT block is copied as it
		// stands. That block is output separately by makeHeaderLog, so it is not part of this
		// abstract.
		index = header.indexOf("CASSINI ABSTRACT", index);					
		abs.append(header.subSequence(lastIndex + HEADER_LINE_WIDTH, index));

		// Uses the platform default charset. The fixed widths assume one byte per character.
		return (ByteBuffer.wrap(abs.toString().getBytes()));
	}
	
	private ByteBuffer makeHeaderLog(BinaryDataReader...source)
	{
		boolean first = true;
		int index;
		
		StringBuffer log = new StringBuffer();
		
		for (BinaryDataReader src : source)
		{
			// The writeln method properly pads the string with blanks to fill the 
			// space allocated as per the spec
			
			if (!first)
			{
				// The separator goes only between sources, never before the first one.
				log.append(writeln("#########"));
			}
			
			String header = src.getHeaderContentRaw();

			index = header.indexOf("CASSINI ABSTRACT");
			// Copies each source's CASSINI ABSTRACT section up to, but not including, its END. A
			// single END is appended once, in makeHeaderRecordOperation, so the three buffers form
			// one header.
			log.append(header.substring(index, header.indexOf("END", index)));
			first = false;
		}
		
		return (ByteBuffer.wrap(log.toString().getBytes()));
	}

	private ByteBuffer makeHeaderRecordOperation(String operation, BinaryDataReader...source)
	{
		StringBuffer log = new StringBuffer();
		
		// The writeln method properly pads the string with blanks to fill the 
		// space allocated as per the spec
		log.append(writeln("#########"));
		// Records the writer name, version and operation, for example "BinaryDataWriter v12.1
		// join()".
		log.append(writeln(String.format("%s %s %s()", this.getClass().getSimpleName(), getVersion(), operation)));
			
		for (BinaryDataReader src : source)
		{
			String name = src.getName();

			log.append(writeln(String.format("Input Flatfile = %s", name)));
		}

		log.append(writeln("END"));
		
		return (ByteBuffer.wrap(log.toString().getBytes()));
	}
	
	private String writeln(String text)
	{
		// Pads or truncates the text to exactly one fixed-width header line

		if (text.length() < HEADER_LINE_WIDTH)
		{
			// Pads short text with spaces to exactly 72 characters. Longer text is cut to 72, so
			// an over-long input name is truncated.
			return (text + blank.substring(0, HEADER_LINE_WIDTH - text.length()));
		}
		else
		{
			return (text.substring(0 , HEADER_LINE_WIDTH));
		}
	}
}
