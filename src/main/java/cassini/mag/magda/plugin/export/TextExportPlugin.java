package cassini.mag.magda.plugin.export;

import cassini.mag.flatfile.BinaryDataReader;
import cassini.mag.magda.plugin.IExportPlugin;
import cassini.mag.magda.plugin.IPluginProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for plugins that copy a flat-file reader's header and data rows into a text file. A
 * subclass's execute() is expected to call begin(), exportData() and end() in that order, since
 * begin() opens the writer the others use and end() closes it.
 */
public abstract class TextExportPlugin implements IExportPlugin {
	
	/** Logging mechanism */
	private Logger log = Logger.getLogger(this.getClass().getName());
	
	/** List of progress listeners for this plugin */
	private List <IPluginProgressListener> progressListeners
		= Collections.synchronizedList(new LinkedList <IPluginProgressListener> ());
	
	/** Length of comment lines in FFH, including leading & trailing '#' */
	protected final static int FFH_LINE_WIDTH = 72;
	
	/** The date format used in the FFH timestamps */
	protected static final String DATE_IN_FORMAT = "yyyy DDD MMM dd HH:mm:ss.SSS";
	
	/** ISO-8601 compliant date format */
	protected static final String DATE_OUT_FORMAT = "yyyy-DDD'T'HH:mm:ss.SSS";
	
	/* Plugin state */
	// The instance is only ready to be used once, until setInput() and setOutputPath() have been called
	protected boolean isReady = false;
	// The instance may only be used once between aborts
	protected boolean isAborted = false;
	
	/* Plugin progress */
	protected float    _progress;
	protected String _abortMessage;
	
	/* Plugin I/O */
	protected String in_path;
	protected File out_file;
	
	protected BinaryDataReader data;
	protected PrintWriter out;
	
	/* Variables */
	// Number of columns for this type of output file
	protected int no_cols;
	// Number of the column currently being output
	protected int curr_col;
	
	/*------------------------------------------------------------------------*/
	
	// Abstract methods implemented by descendant classes:
	
	@Override
	public abstract String getName();
	
	@Override
	public abstract String getVersion();

	@Override
	public abstract String getDescription();
	
	@Override
	public abstract String getFileExtension();

	/*------------------------------------------------------------------------*/
	
	// Plugin methods
	
	@Override
	public float getProgress() {
		return _progress;
	}

	@Override
	public String getAbortMessage() {
		return _abortMessage;
	}

	@Override
	public BinaryDataReader getInput() {
		return data;
	}

	@Override
	public File[] getOutput() {
		// The output is reported only after notifyComplete() sets progress to exactly 1.0. A run
		// that is still going or was aborted (progress -1) returns null.
		if (_progress == 1.0f) {
			return new File[] {out_file};
		} else
			return null;
	}
	
	/**
	 * Set the input for this plugin. This may be used to change the input when
	 * the plugin is in a ready state. The output path defaults to the parent
	 * path of the input.
	 * @param data The input data reader
	 * @throws IOException
	 * 		if an error occurs when reading from the input
	 * @throws FileNotFoundException
	 * 		if the input file does not exist
	 */
	@Override
	public synchronized void setInput(BinaryDataReader data)
						throws IOException, FileNotFoundException {
		this.data = data;
		
		// Two more columns than the reader reports; nothing shown reads no_cols.
		no_cols = data.getNoCols() + 2;
		
		// Setting the input resets the output to a file in the input's parent directory, so any
		// earlier output path is replaced. A null reader fails here with an exception before
		// isReady is touched.
		this.setOutputPath(data.getParentPath());
		
		// Update the ready state
		if (this.data != null && this.out_file != null)
			isReady = true;
	}

	/**
	 * Set the output path where this plugin's results should be written.
	 * This may be used by the user to change the output location when the
	 * plugin is in a ready state; the plugin is still ready after this method
	 * has been called, which means it can be used again. The plugin may not
	 * be in a ready state if it has already been used once.
	 * <p>If the file exists, will be overwritten by this operation.
	 * @param file_path The relative or absolute path to the file where data
	 * should be written; if it ends with a file separator, the file is named
	 * after the input data; if <code>null</code>, the current output file is kept.
	 * @throws IOException
	 * 		if an error occurs opening or writing to the file name given
	 */
	@Override
	public synchronized void setOutputPath(String file_path)
						throws IOException {
		if (file_path != null) {
			File file = new File( file_path );

			if ( file_path.endsWith( File.separator) ) { // it's a directory
				// Build the full path to the file
				file.mkdirs();
				// This needs data already set, because the file is named after the input. A
				// directory path passed before setInput() fails here.
				file_path += data.getName() + "." + this.getFileExtension();
			} else if (file.isFile()) {
				// Input file name ends with the correct file extension?
				if (!file_path.endsWith(this.getFileExtension()))
					file_path += "." + this.getFileExtension();
			} else {
				// Create the intermediate directories that don't yet exist
				File parent = file.getParentFile();
				// A bare file name has no parent, so nothing is created and the file goes in the
				// working directory.
				if (parent != null)
					parent.mkdirs();
				
				// Input file name ends with the correct file extension?
				if (!file_path.endsWith(this.getFileExtension()))
					file_path += "." + this.getFileExtension();
			}

			// The extension check is a plain suffix match, so "out.txt" is kept and "out" becomes
			// "out.txt". An existing file is not opened here; begin() truncates it later.
			this.out_file = new File( file_path );
		}

		// Update the ready state
		if (this.data != null && this.out_file != null)
			isReady = true;
	}
	
	/**<p>Add a progress listener</p> */
	@Override
	public void addProgressListener(IPluginProgressListener listener) {
		progressListeners.add(listener);
	}
	
	/**<p>Remove a progress listener</p> */
	@Override
	public void removeProgressListener(IPluginProgressListener listener) {
		if (progressListeners.contains(listener))
			progressListeners.remove(listener);
	}

	/**
	 * The user wishes to abort the export operation.
	 */
	@Override
	public void abort() {
		isAborted = true;
		// Clearing isReady makes a later begin() fail until setInput() or setOutputPath() is
		// called again.
		isReady   = false;
		
		// Close the file to flush I/O buffers to disk
		try {
			// Closing the writer makes the export's next print fail checkError(), so the export
			// runs exception() itself. If nothing is open yet, out is null and the exception is
			// swallowed.
			out.close();
		} catch (Exception e) {
			// intentionally nothing
		}

		// Clean up etc. is done by the running export when its next write fails
	}
	
	/**
	 * Execute the plugin. The plugin must be ready to be used (i.e. its input
	 * and output paths must be set).
	 * @see #setOutputPath(String)
	 */
	@Override
	public abstract void execute();
	
	/*------------------------------------------------------------------------*/
	
	// Plugin output facilities
	
	/**
	 * Update the export progress
	 * @param progress
	 * 		the progress to set, as a fraction between 0 and 1 inclusive
	 */
	protected void progress(float progress) {
		progress(progress, null);
	}
	
	/**
	 * Update the export progress, optionally providing a message.
	 * @param progress
	 * 		the progress to set, as a fraction between 0 and 1 inclusive
	 * @param message
	 * 		the message to send along with this progress update; <code>null</code> is valid
	 */
	protected void progress(float progress, String message) {
		this._progress = progress;
		
		for ( IPluginProgressListener listener : progressListeners.toArray(new IPluginProgressListener[0]) )
			listener.pluginProgress(this, progress, message);
	}
	
	/**
	 * Update the process listeners to notify them when the export process
	 * has been completed.
	 */
	protected void notifyComplete() {
		this._progress = 1.0f;
		
		for ( IPluginProgressListener listener : progressListeners.toArray(new IPluginProgressListener[0]) )
			listener.pluginComplete(this);
	}
	
	/**
	 * Update the process listeners to notify them when the export process
	 * has been aborted.
	 */
	protected void notifyAborted(String message) {
		this._progress = -1.0f;
		this._abortMessage = message;
		
		for ( IPluginProgressListener listener : progressListeners.toArray(new IPluginProgressListener[0]) )
			listener.pluginAborted(this, message);
	}
	
	/**
	 * Prints a string to the current text output stream. If an I/O error
	 * occurs, an exception will be thrown and the export process terminated.
	 * @param str the string to print to output
	 * @throws IOException
	 * 		if an error occurs writing to the output
	 */
	protected void print( String str ) throws IOException {
		out.print(str);
		
		// Exit if an I/O error occurs
		if (out.checkError())
			exception(new IOException("unable to write data to output file (println())"));
	}
	
	/**
	 * Prints a newline to the current text output stream. If an I/O error
	 * occurs, an exception will be thrown and the export process terminated.
	 * @throws IOException
	 * 		if an error occurs writing to the output
	 */
	protected void println() throws IOException {
		out.println();
		
		// Exit if an I/O error occurs
		if (out.checkError())
			exception(new IOException("unable to write data to output file (println())"));
	}

	/**
	 * Prints a string to the current text output stream, followed by a newline.
	 * If an I/O error occurs, an exception will be thrown and the export process
	 * terminated.
	 * @param str the string to print to output
	 * @throws IOException
	 * 		if an error occurs writing to the output
	 */
	protected void println(String str) throws IOException {
		out.println(str);
		
		// Exit if an I/O error occurs
		if (out.checkError())
			exception(new IOException("unable to write data to output file (println())"));
	}
	
	/**
	 * Error handler called when an I/O error occurs writing the output file.
	 * <p>Unless the export was aborted by the user, a warning message will
	 * be printed to the log and stderr. Control then passes to {@link #cleanup(boolean)}.
	 * The export process is then terminated.
	 * @param e the Exception that caused this method to be called
	 * @throws IOException
	 * 		always, carrying the abort message
	 */
	protected void exception(Exception e) throws IOException {
		String message;
		
		// An abort asked for by the user is reported without a warning or stack trace, because the
		// write failure is expected.
		if (isAborted) {
			message = "export aborted by user";
		} else {
			message = "internal error: " + e.getMessage();
			
			log.log(Level.WARNING, message, e);
			e.printStackTrace();
		}
		
		// cleanup will close the output and delete the file since data was not written successfully
		cleanup(true);
		
		// Notify the listeners that the export process has been aborted
		notifyAborted(message);
		
		// Send the exception back to the caller which may be within println()
		throw new IOException(message);
	}
	
	/**
	 * Notifies the listeners that the export has been aborted and terminates it.
	 * @throws IOException
	 * 		always, carrying the given message
	 */
	protected void exit(String message) throws IOException {
		// Notify the listeners that the export process has been aborted
		notifyAborted(message);
		
		// Send the exception back to the caller
		throw new IOException(message);
	}
	
	/**
	 * Called when the export is complete, to close and free resources etc. Essentially, close
	 * any opened streams and release references. Optionally cleans up any existing output file
	 * as well.
	 * @param deleteOutput {@code true} if the current output file should be deleted
	 */
	protected void cleanup(boolean deleteOutput) {
		// This assumes out and data are both non-null. A second cleanup on the same run throws
		// NullPointerException, because the references are cleared below.
		out.flush();
		out.close();
		
		data.close();
		data = null;
		out  = null;
		
		// File.delete() reports failure by returning false rather than throwing, so that result is
		// not logged here.
		if (deleteOutput) {
			try {
				// Try to delete the output file
				out_file.delete();
			} catch (Exception e) {
				log.log(Level.WARNING, "WARNING: failed to delete unwanted file '" +
						out_file.getPath() + "'", e);
			}
		}
	}
	
	/**
	 * <p>
	 * Performs common tasks prior to the execution of the plugin.
	 * <ul>
	 * <li>Checks that the plugin is ready
	 * <li>Initialises the output stream
	 * <li>Writes the FFH text header information
	 * </ul>
	 * The calling plugin is now free to write the column headers and data.
	 * @throws IOException
	 * 		thrown if the plugin instance is not in a ready state, or if the
	 * 		output file cannot be created
	 * @see #setInput(BinaryDataReader)
	 * @see #setOutputPath(String)
	 */
	protected void begin() throws IOException, IllegalStateException {
		// isReady is cleared straight after this check, so each setup allows only one begin(). A
		// second execute() is stopped here.
		if ( !isReady )
			exit("Plugin instance I/O has not been set up correctly, " +
				"or data has already been written to the output stream.");
		
		// We definitely want this set to false before reading in the data
		isReady = false;
		
		try {
			// FileWriter creates or truncates out_file, so any file already at that path is
			// overwritten.
			out = new PrintWriter( new BufferedWriter(
					new FileWriter(out_file)) );
		} catch (Exception e) {
			String message = "failed to create output file '" +
						out_file.getPath() + "': " + e.getMessage();
			
			log.log( Level.WARNING, message, e);
			e.printStackTrace();
			
			// The input is closed and the listeners are told, as in exit() and exception().
			data.close();
			exit(message);
		}
		
		// Get the current date and time (required for file header)
		String now;
		
		try {
			// The timestamp uses year and day-of-year in UTC, matching the DOY column written in
			// the data.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-DDD MMM dd HH:mm:ss z");
			df.setTimeZone( TimeZone.getTimeZone("Etc/UTC") );
			now = df.format( Calendar.getInstance().getTime() );
		} catch (Exception e) {
			now = "(unable to determine current date/time)";
		}
		
		// Start of the text section
		out.println("\\begintext");
		
		// Write the original file header
		out.print( data.getHeaderContent() );
		
		// Also write some plugin metadata
		out.println("#########");
		// The header lines are written with unchecked out.println. Write errors here only show up
		// at the first checked print in exportData().
		out.println( this.getVersion() );
		out.println("Converted at " + now);
		out.println();
		out.println("\\begindata");
	}
	
	/**
	 * Performs common tasks at the end of the plugin.
	 * <ul>
	 * <li>Closes the output and opened resources
	 * <li>Notifies the listeners that the export is complete
	 * </ul>
	 * The calling plugin can exit immediately after calling this method.
	 * @see #setInput(BinaryDataReader)
	 * @see #setOutputPath(String)
	 */
	protected void end() throws IOException, IllegalStateException {
		cleanup(false);
		
		// Notify the progress listeners that the export is complete
		notifyComplete();
	}
	
	/**
	 * Exports all data from the supplied source.
	 * <p>Operation of this method:<ul>
	 * <li>Prints the column headers
	 * <li>Outputs the data row by row
	 * <li>Updates the progress every 50000 rows
	 * </ul>
	 * @param separator The string to use between data fields
	 * @throws IOException
	 * 		if an error occurs writing to the output
	 */
	protected void exportData(String separator) throws IOException {
		long no_rows = data.getNoRows();
		
		// Progress is reported about once every 50000 rows, not on every row.
		long lastRow = 0, progressStep = 50000;
		
		boolean hasBField = false;
		
		SimpleDateFormat timeFmtYMD = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
		SimpleDateFormat timeFmtDOY = new SimpleDateFormat("yyyy-DDD");
		
		timeFmtYMD.setTimeZone( TimeZone.getTimeZone("Etc/UTC") );
		timeFmtDOY.setTimeZone( TimeZone.getTimeZone("Etc/UTC") );
		
		// The B components are exported only when all three columns exist. The spacecraft position
		// columns are required, and they throw NullPointerException if they are missing.
		hasBField = (data.getColumnContainingBFieldX() != null) &&
					(data.getColumnContainingBFieldY() != null) &&
					(data.getColumnContainingBFieldZ() != null);
		
		// Print the column headers
		out.print( "Timestamp(UTC)" + separator +
					"DOY(UTC)" + separator +
					"SCET(s)" + separator +
					"deltaTime(s)" + separator +
					"X_" + data.getColumnContainingSpacecraftPosnX().System + "(km)" + separator +
					"Y_" + data.getColumnContainingSpacecraftPosnY().System + "(km)" + separator +
					"Z_" + data.getColumnContainingSpacecraftPosnZ().System + "(km)" + separator +
					"BTotal(nT)" );
		if ( hasBField )
			out.print( separator +
					"BX_" + data.getColumnContainingBFieldX().System + "(nT)" + separator +
					"BY_" + data.getColumnContainingBFieldY().System + "(nT)" + separator +
					"BZ_" + data.getColumnContainingBFieldZ().System + "(nT)" );
		out.println();
		
		// Reset the current read position to the beginning of the data block
		data.reset();
		
		// Set by first row
		double deltaTime = 0.0, prevTimeMillis = 0.0;
		
		BinaryDataReader.DataRow row;
		
		// Iterate over the data block
		for ( long rowIdx = 0L; rowIdx < no_rows; rowIdx++ ) {
			row = data.readDataRow();
			
			// Seeding the previous time with the first row's own time makes its deltaTime 0.
			if ( rowIdx == 0 )
				prevTimeMillis = row.RealTime;
			
			double timeMillis = row.RealTime;
			
			deltaTime = timeMillis - prevTimeMillis;
			prevTimeMillis = timeMillis;
			
			// RealTime is formatted as epoch milliseconds. Dividing by 1000 gives the seconds
			// columns; for example, 1500 ms is 1.5 s. Every space in the pattern is replaced by
			// the separator, so the separator must not be a format specifier.
			this.print( String.format("%s %s %1.16e %1.16e %1.16e %1.16e %1.16e %1.16e".replace(" ", separator),
					timeFmtYMD.format(timeMillis), timeFmtDOY.format(timeMillis), timeMillis / 1000.0, deltaTime / 1000.0,
					row.PosX, row.PosY, row.PosZ, row.BTotal) );
			
			if ( hasBField )
				this.print( String.format(" %1.16e %1.16e %1.16e".replace(" ", separator),
						row.BX, row.BY, row.BZ) );
			
			this.println();
			
			// Conditionally update the progress
			if ((rowIdx > lastRow + progressStep)) {
				// Rows map onto the 0.02 to 0.97 range, leaving room for the 0.01 and 0.99 updates
				// set by the caller. For example, row 500000 of 1000000 gives 0.495.
				progress((float) rowIdx/no_rows * 0.95f + 0.02f);
				lastRow += progressStep;
			}
		}
	}
}
