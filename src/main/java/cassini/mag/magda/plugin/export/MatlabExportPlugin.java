/*
 * Abstract base for exporters that write a BinaryDataReader's contents to a level 5 MAT-file: a
 * 128-byte header followed by tagged miMATRIX elements, each of whose length word is written as a
 * placeholder and patched once the element is finished. setInput records the table size and picks
 * a default output file through setOutputPath, and once both reader and file are known isReady is
 * set. A subclass's execute is expected to call begin (header plus the input's header text), then
 * write6_miMATRIX_begin, write6_miMATRIX_row and write6_miMATRIX_end for each array, then end.
 * Every write failure goes through exception or exit, which close the streams, delete the partial
 * file, tell listeners and throw IOException; _progress is the shared state that getOutput reads
 * to decide whether a finished file exists.
 */
package cassini.mag.magda.plugin.export;

import cassini.mag.flatfile.BinaryDataReader;
import cassini.mag.magda.plugin.IExportPlugin;
import cassini.mag.magda.plugin.IPluginProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/*
 ****************************************************************************

====================
MatlabExportPlugin.java
====================
 Exports values in a selected data file to a MATLAB-compatible MAT-file format.
 
 ****************************************************************************
 */

public abstract class MatlabExportPlugin implements IExportPlugin {
	
//
// data
//

	private Logger log = Logger.getLogger( getClass().getName() );
	
	/**
	 * The list is synchronized because listeners may be added or removed from other threads while
	 * export runs. The notices go to a copy of the list.
	 */
	private List<IPluginProgressListener> progressListeners = Collections.synchronizedList( new LinkedList<IPluginProgressListener>() );
	
	/**
	 * Used without a dot both as the appended suffix and in the endsWith checks of setOutputPath,
	 * so any path already ending in the letters mat is left unchanged.
	 */
	protected static final String FILE_EXTENSION = "mat";
	/**
	 * Row width for the input's header text in begin: the text is cut into pieces of this many
	 * characters, each stored as one char array in the "Header" cell.
	 */
	protected static final int FFH_LINE_WIDTH = 72;	
	
	/**
	 * Char data is written as UTF-16 big-endian, two bytes per char unit, matching the miUINT16
	 * tag and the big-endian byte order used by intToDWord.
	 */
	protected static final String encoding = "UTF-16BE";
	
	/**
	 * Start of the 124-byte descriptive text of the MAT-file header; begin appends the UTC
	 * creation time, fills the rest with spaces and truncates anything longer.
	 */
	protected static final String HEADER_STRING = "MATLAB 5.0 MAT-file, Platform: Java5.0/MAGDA, Created on: ";
	protected static final byte[] HEADER_ENDIAN = new byte[] { (byte) 0x4D/*M*/, (byte) 0x49/*I*/ };
	/**
	 * Version bytes written before the endian indicator, completing the 128-byte header; with 'M'
	 * then 'I' the file declares big-endian order, which every multi-byte value written here
	 * follows.
	 */
	protected static final byte[] HEADER_VERSION = new byte[] { 
		(byte) 1, (byte) 0 };

	/**
	 * Each mi constant is the 4-byte big-endian type word that starts a data element tag; the next
	 * 4 bytes of the tag hold the element's byte length.
	 */
	protected static final byte[] miINT8 		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 1 };
	protected static final byte[] miUINT8 		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 2 };
	protected static final byte[] miINT16 		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 3 };
	protected static final byte[] miUINT16 		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 4 };
	protected static final byte[] miINT32 		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 5 };
	protected static final byte[] miUINT32 		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 6 };
	protected static final byte[] miSINGLE 		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 7 };
	protected static final byte[] miDOUBLE		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 9 };
	protected static final byte[] miINT64 		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 12 };
	protected static final byte[] miUINT64 		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 13 };
	protected static final byte[] miMATRIX 		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 14 };
	protected static final byte[] miCOMPRESSED 	= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 15 };
	protected static final byte[] miUTF8 		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 16 };
	protected static final byte[] miUTF16 		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 17 };
	protected static final byte[] miUTF32 		= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 18 };

	/**
	 * Array class codes, written as the single class byte in the last position of the first word
	 * of an array flags subelement.
	 */
	protected static final byte[] mxCELL_CLASS 		= new byte[] { (byte) 1 };
	protected static final byte[] mxSTRUCT_CLASS 	= new byte[] { (byte) 2 };
	protected static final byte[] mxOBJECT_CLASS 	= new byte[] { (byte) 3 };
	protected static final byte[] mxCHAR_CLASS 		= new byte[] { (byte) 4 };
	protected static final byte[] mxSPARSE_CLASS 	= new byte[] { (byte) 5 };
	protected static final byte[] mxDOUBLE_CLASS 	= new byte[] { (byte) 6 };
	protected static final byte[] mxSINGLE_CLASS 	= new byte[] { (byte) 7 };
	protected static final byte[] mxINT8_CLASS 		= new byte[] { (byte) 8 };
	protected static final byte[] mxUINT8_CLASS 	= new byte[] { (byte) 9 };
	protected static final byte[] mxINT16_CLASS 	= new byte[] { (byte) 10 };
	protected static final byte[] mxUINT16_CLASS 	= new byte[] { (byte) 11 };
	protected static final byte[] mxINT32_CLASS 	= new byte[] { (byte) 12 };
	protected static final byte[] mxUINT32_CLASS 	= new byte[] { (byte) 13 };
	
	/**
	 * Byte width of one value of each mi type, meant to be passed as bytesPerDatum so
	 * write6_miMATRIX_begin can size the data tag.
	 */
	protected static final int sz_miINT8 	= 1;
	protected static final int sz_miUINT8 	= 1;
	protected static final int sz_miINT16 	= 2;
	protected static final int sz_miUINT16 	= 2;
	protected static final int sz_miINT32 	= 4;
	protected static final int sz_miUINT32 	= 4;
	protected static final int sz_miSINGLE 	= 4;
	protected static final int sz_miDOUBLE	= 8;
	protected static final int sz_miINT64 	= 8;
	protected static final int sz_miUINT64 	= 8;
	protected static final int sz_miUTF8 	= 1;
	protected static final int sz_miUTF16 	= 2;
	protected static final int sz_miUTF32 	= 4;
	
	/**
	 * Zero filler: blank2 and blank4 fill unused flag bytes and length placeholders, while partial
	 * writes of blank8 pad elements out to an 8-byte boundary.
	 */
	protected static final byte[] blank2	= new byte[] { (byte) 0, (byte) 0 };
	protected static final byte[] blank4	= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
	protected static final byte[] blank8	= new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
	
	/**
	 * Everything except ASCII letters, digits and underscore is stripped from array names.
	 */
	protected static final Pattern nonAlpha = Pattern.compile( "[^a-zA-Z0-9_]" );
	
//
// state
//
	
	protected boolean isReady = false;
	/**
	 * Set by abort; it makes exception report a quiet message and skip a second abort notice to
	 * listeners.
	 */
	protected boolean isAborted = false;
	
	/**
	 * 1 after notifyComplete, -1 after notifyAborted, otherwise the last value passed to progress.
	 */
	protected float _progress;
	protected String _abortMessage;
	
//
// io
//

	protected BinaryDataReader data;
	/**
	 * Opened by begin and closed by cleanup; its channel position is read by mark and moved by
	 * seek so length placeholders can be patched in place.
	 */
	protected FileOutputStream out; 
	protected File outputFile;
	
	protected int ncols;
	protected int nrows;
	protected int curr_col;

//
// interface
//

	/*
	 ****************************************************************************
	 getName
	 *************************************************************************
	 */		

	public abstract String getName();

	/*
	****************************************************************************
	getVersion
	*************************************************************************
	*/	
	
	public abstract String getVersion();

	/*
	 ****************************************************************************
	 getDescription
	 *************************************************************************
	 */			
	
	public abstract String getDescription();
	
	/*
	 ****************************************************************************
	 getFileExtension
	 *************************************************************************
	 */			
	
	public String getFileExtension() {
		return FILE_EXTENSION;
	}
	
	/*
	 ****************************************************************************
	 getProgress
	 *************************************************************************
	 */

	public float getProgress() {
		return _progress;
	}
	
	/*
	 ****************************************************************************
	 getAbortMessage
	 *************************************************************************
	 */

	public String getAbortMessage() {
		return _abortMessage;
	}	
	
	/*
	 ****************************************************************************
	 getInput
	 *************************************************************************
	 */	
	
	public BinaryDataReader getInput() {
		return data;
	}
	
	/*
	 ****************************************************************************
	 getOutput
	 *************************************************************************
	 */	
	
	public File[] getOutput() {
		// Only a completed run (or a subclass reporting progress 1) yields the file; before that,
		// and after an abort (progress -1), the result is null.
		if ( this._progress == 1 ) {
			return new File[] { this.outputFile };
		}
		return null;
	}
	
	/*
	 ****************************************************************************
	 setInput
	 *************************************************************************
	 */

	public synchronized void setInput ( BinaryDataReader data ) throws IOException, FileNotFoundException {
		// The reader must be non-null since it is dereferenced straight away, and the row count is
		// checked before the narrowing cast so a long count above Integer.MAX_VALUE is refused
		// rather than wrapped.
		this.data = data;
		this.ncols = this.data.getNoCols() + 2;
		if ( this.data.getNoRows() > Integer.MAX_VALUE ) {
			throw new IllegalArgumentException( String.format( "Input data file '%s' contains too many rows (>%d) and cannot be exported to this format.", data.getName(), Integer.MAX_VALUE ) );
		}
		this.nrows = (int) this.data.getNoRows();
		// The default output sits beside the input: a parent path such as "/d/" ending in the
		// separator becomes "/d/" + data name + ".mat".
		this.setOutputPath( data.getParentPath() );
		if ( this.data != null && this.outputFile != null ) {
			isReady = true;
		}
	}
	
	/*
	 ****************************************************************************
	 setOutputPath
	 *************************************************************************
	 */


	public synchronized void setOutputPath( String path ) throws IOException {
		// A null path leaves any earlier outputFile in place, so isReady then depends on that
		// older value.
		if ( path != null ) {
			File file = new File( path );
			// A path ending in the separator is a directory: it is created and the file is named
			// after the reader, so setInput must have run first or this dereference fails; "/out/"
			// with data named "x" gives "/out/x.mat".
			if ( path.endsWith( File.separator ) ) {
				file.mkdirs();
				path = path + this.data.getName() + "." + FILE_EXTENSION;
			}
			else {
				// An existing file is never reused under a different extension: an existing
				// "a.txt" leads to output "a.txt.mat".
				if ( file.isFile() ) {
					if ( ! path.endsWith( FILE_EXTENSION ) ) {
						path = path + "." + FILE_EXTENSION;
					}
				}
				else {
					// Any other path is treated as a file, and its parent directories are created.
					// A bare file name has no parent, so the file goes in the working directory.
					if ( file.getParentFile() != null ) {
						file.getParentFile().mkdirs();
					}
					if ( ! path.endsWith( FILE_EXTENSION ) ) {
						path = path + "." + FILE_EXTENSION;
					}
				}
			}
			// Calling this after setInput replaces the default chosen there.
			this.outputFile = new File( path );
		}
		if ( this.data != null && this.outputFile != null ) {
			isReady = true;
		}
	}

	/*
	 ****************************************************************************
	 addProgressListener
	 *************************************************************************
	 */
	
	public void addProgressListener( IPluginProgressListener listener ) {
		// Nothing stops the same listener from being added twice, in which case it receives every
		// notice twice.
		this.progressListeners.add( listener );
	}
	
	/*
	 ****************************************************************************
	 removeProgressListener
	 *************************************************************************
	 */
	
	public void removeProgressListener( IPluginProgressListener listener ) {
		if ( this.progressListeners.contains( listener ) ) {
			this.progressListeners.remove( listener );
		}
	}
	
	/*
	 ****************************************************************************
	 abort
	 *************************************************************************
	 */
	
	public void abort() {
		// cleanup nulls the output stream, so the next write from a running execute fails inside
		// write and is routed to exception, which then throws IOException with the user-abort
		// message without notifying again.
		isAborted = true;
		isReady = false;
		cleanup( true );
		notifyAborted( "aborted at user request" );
	}
	
	/*
	 ****************************************************************************
	 execute
	 *************************************************************************
	 */

	public abstract void execute();	
	
	/*
	 ****************************************************************************
	 progress
	 *************************************************************************
	 */
	
	protected void progress( float progress ) {
		this.progress( progress, null );
	}
	
	protected void progress( float progress, String message ) {
		this._progress = progress;
		for ( IPluginProgressListener listener : this.progressListeners.toArray( new IPluginProgressListener[0] ) ) {
			listener.pluginProgress( this, progress, message );
		}
	}
	
	protected void notifyComplete() {
		// Progress is set to 1 before listeners run, so a listener calling getOutput from
		// pluginComplete already sees the file.
		this._progress = 1;
		for ( IPluginProgressListener listener : this.progressListeners.toArray( new IPluginProgressListener[0] ) ) {
			listener.pluginComplete( this );
		}
	}
	
	protected void notifyAborted( String message ) {
		// -1 marks the run as failed, which keeps getOutput returning null.
		this._progress = -1;
		this._abortMessage = message;
		for ( IPluginProgressListener listener : this.progressListeners.toArray( new IPluginProgressListener[0] ) ) {
			listener.pluginAborted( this, message );
		}
	}	
	
	/*
	 ****************************************************************************
	 write
	 *************************************************************************
	 */	
	
	protected void write( byte[] data ) throws IOException {
		// Any failure, including a stream already nulled by cleanup, goes to exception, which
		// always throws; so a write either succeeds or ends the whole export with the partial file
		// deleted.
		try {
			this.out.write( data );
		}
		catch ( Exception e ) {
			exception( e );
		}
	}

	protected void write( byte[] data, int start, int length ) throws IOException {
		try {
			this.out.write( data, start, length );
		}
		catch ( Exception e ) {
			exception( e );
		}
	}
	
	protected void write( int b ) throws IOException {
		try {
			this.out.write( b );
		}
		catch ( Exception e ) {
			exception( e );
		}
	}	
	
	/*
	 ****************************************************************************
	 mark
	 *************************************************************************
	 */
	
	protected long mark() throws IOException {
		// The returned offset is the file position after everything written so far; the element
		// writers use it both as the start of an element body and as the end for size sums. It
		// never returns 0 on error because exception always throws.
		long pointer = 0;
		try {
			this.out.flush();
			pointer = this.out.getChannel().position();
		}
		catch ( Exception e ) {
			exception( e );
		}
		return pointer;
	}
	
	/*
	 ****************************************************************************
	 seek
	 *************************************************************************
	 */
	
	protected void seek( long pointer ) throws IOException {
		try {
			// The stream and its channel share one position, so the next write lands at this
			// offset; the element writers use this to overwrite a length placeholder and then move
			// back to the end.
			this.out.getChannel().position( pointer );
		}
		catch ( Exception e ) {
			exception( e );
		}
	}
	
	/*
	 ****************************************************************************
	 exception
	 *************************************************************************
	 */
	protected void exception( Exception e ) throws IOException {
		// After a user abort the cause is usually the nulled stream, so it is neither logged nor
		// shown; otherwise the cause's message is kept and logged.
		String message = null;
		if ( isAborted ) {			
			message = "export aborted by user";
		}
		else {		
			message = "internal error: " + e.getMessage();
			this.log.log( Level.WARNING, message, e );
			e.printStackTrace();
		}
		// The partial output is deleted on every failure path, leaving no truncated MAT-file
		// behind.
		cleanup( true );
		// abort() has already told the listeners.
		if ( ! isAborted ) {
			notifyAborted( message );
		}
		throw new IOException( message );		
	}
	
	/*
	 ****************************************************************************
	 exit
	 *************************************************************************
	 */
	protected void exit( String message ) throws IOException {
		// Used for refused states rather than caught exceptions: same cleanup, notice and
		// IOException as exception, but no logging.
		cleanup( true );
		notifyAborted( message );
		throw new IOException( message );		
	}	
	
	/*
	 ****************************************************************************
	 cleanup
	 *************************************************************************
	 */	

	protected void cleanup( boolean deleteOutput ) {
		// Passed false only by end, so a finished file is kept; both fields are nulled even if
		// closing fails, so another export on this instance needs setInput again.
		try {
			if ( this.out != null ) {				
				this.out.flush();
				this.out.close();
			}
			if ( this.data != null ) {
				this.data.close();
			}
		} 
		catch ( IOException e ) {
			// not much we can do really
		}
		finally {			
			this.data = null;
			this.out = null;
			if ( deleteOutput && this.outputFile != null ) {
				try {
					// File.delete reports failure by returning false rather than throwing, so the
					// warning is logged only for exceptions.
					this.outputFile.delete();
				}
				catch ( Exception e ) {
					this.log.log( Level.WARNING, String.format( "Failed to delete incomplete file: %s", outputFile.getPath() ), e );
				}
			}
		}
	}	
	
	/*
	 ****************************************************************************
	 begin
	 *************************************************************************
	 */	
	
	protected void begin() throws IOException, IllegalStateException {

		// isReady is cleared at once, so a second begin on the same setup is refused through exit.
		if ( ! isReady ) {
			exit( "Plugin instance I/O has not been set up correctly, or data has already been written to the output stream." );
		}
		isReady = false;
		// An existing file at outputFile is truncated when it is opened.
		this.out = new FileOutputStream( this.outputFile );
		// The creation time is formatted in UTC so the header text does not depend on the local
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd HH:mm:ss yyyy z");
		sdf.setTimeZone( TimeZone.getTimeZone( "Etc/UTC" ) );
		String sdate = sdf.format( Calendar.getInstance().getTime() );
		
		// The 124-byte text field is filled with spaces first; the prefix plus date is copied over
		// its start and cut at 124 bytes if longer.
		byte[] bheader = new byte[0x7C/*124*/];
		byte[] bstring = (HEADER_STRING + sdate).getBytes();
		Arrays.fill( bheader, (byte) 0x20 );
		System.arraycopy( bstring, 0, bheader, 0, bstring.length < bheader.length ? bstring.length : bheader.length );
		write( bheader );
		
		// 124 text bytes plus 2 version bytes plus 2 endian bytes give the fixed 128-byte header,
		// so the first data element starts at offset 128.
		write( HEADER_VERSION );
		write( HEADER_ENDIAN );
		
		String header = this.data.getHeaderContentRaw();
		// The input's raw header text becomes the first array in the file, a column cell named
		// "Header" with one char array per 72-character piece.
		write6_mxCELL_miMATRIX_mxCHAR( "Header", header, FFH_LINE_WIDTH );
	}	
	
	/*
	 ****************************************************************************
	 end
	 *************************************************************************
	 */	
	
	protected void end() throws IOException, IllegalStateException {
		cleanup( false );
		notifyComplete();
	}	
	
	/*
	 ****************************************************************************
	 write6_miMATRIX_begin
	 *************************************************************************
	 */
	
	protected long write6_miMATRIX_begin( 
			String name, int dimX, int dimY,
			byte[] type, byte[] dataType, int bytesPerDatum ) throws IOException {
		
		// Only ASCII letters, digits and underscore survive in the name, so "B x-1" is written as
		// "Bx1" and a name with none of them becomes empty.
		byte[] bname = this.nonAlpha.matcher( name ).replaceAll( "" ).getBytes();
		int length = bname.length;

		write( miMATRIX );
		write( blank4 ); // placeholder for data element length
		// The returned offset is the start of the element body, just after the 4-byte placeholder
		// that write6_miMATRIX_end later patches.
		long pos = mark(); // note position
		
		// Array Flags Tag
		write( miUINT32 );
		// The flags subelement always has an 8-byte body: two zero bytes, a zero flags byte and
		// the class byte, then four zero bytes.
		write( intToDWord( 8 ) );
		// array flags
		write( blank2 );
		write( 0 );
		write( type );
		write( blank4 );
		// Dimensions Array Tag
		write( miINT32 );
		write( intToDWord( 8 ) );
		// The dimensions body is always 8 bytes: dimX followed by dimY, each as a 4-byte word.
		write( intToDWord( dimX ) );
		write( intToDWord( dimY ) );
		// Array Name Tag
		if ( length > 0 && length <= 4 ) {
			// Names of 1 to 4 bytes use the compact tag: length in the first two bytes and type in
			// the last two, so a 3-byte name gives {0,3,0,1} followed by the name in a 4-byte
			// field.
			write( right2( intToDWord( length ) ) );
			write( right2( miINT8 ) );
		}
		else {
			write( miINT8 );
			write( intToDWord( length ) );
		}
		if ( length > 0 ) {
			write( bname );
			// A short name is padded to fill its 4-byte compact field ("Bx" gets 2 zero bytes); a
			// longer one is padded to 8 bytes (13 bytes get 3), while exactly 4 bytes needs none.
			if ( length < 4 ) {
				write( new byte[ 4 - length % 4 ] );
			}
			else if ( length > 4 && length % 8 != 0 ) {
				write( new byte[ 8 - length % 8 ] );
			}
		}
		// Real Data Tag
		write( dataType );
		// The data tag claims dimX * bytesPerDatum bytes, for example 1000 doubles give 8000; the
		// caller must then write exactly the rows that fill it.
		write( intToDWord( dimX * bytesPerDatum ) );
		
		return pos;		
	}	
	
	/*
	 ****************************************************************************
	 write6_miMATRIX_row
	 *************************************************************************
	 */	
	
	protected void write6_miMATRIX_row( byte[] row ) throws IOException {
		// Rows go straight to the file, so they must already be big-endian bytes of the type given
		// to write6_miMATRIX_begin.
		write( row );
	}	
	
	/*
	 ****************************************************************************
	 write6_miMATRIX_end
	 *************************************************************************
	 */	
	
	protected void write6_miMATRIX_end( long pos ) throws IOException {
		
		long p = mark();
		if ( p % 8 != 0 ) {
			// One pad covers the whole element, so no padding is written after the data subelement
			// separately.
			write( blank8, 0, 8 - (int) ( p % 8 ) ); // pad to 8 byte boundary
		}
		long e = mark();
		// The size counts from the end of the length word to the padded end, which is the body
		// length that the miMATRIX tag holds.
		long sz = e - pos;

		if ( sz > Integer.MAX_VALUE ) {
			// The length word is a signed 32-bit value, so larger bodies are refused and the
			// partial file deleted.
			exit( "Data file is too big, export to MAT-file format is not supported" );
		}
		seek( pos - 4 ); // rewind to placeholder
		write( intToDWord( (int) sz ) );
		seek( e ); // return to end		
	}
	
	/*
	 ****************************************************************************
	 write6_mxCELL_miMATRIX_mxCHAR
	 *************************************************************************
	 */		
	
	protected void write6_mxCELL_miMATRIX_mxCHAR( String name, String str, int wrap ) throws IOException {
		
		byte[] bname = this.nonAlpha.matcher( name ).replaceAll( "" ).getBytes();
		int length = bname.length;
		
		int baselen = str.length();
		// A wrap of zero or longer than the text means a single row holding the whole string.
		if ( wrap > baselen || wrap == 0 ) {
			wrap = baselen;
		}
		// For 150 characters with wrap 72 there are ceil(150/72) = 3 rows, cut at [0,72), [72,144)
		// and [144,150); empty text still gives one empty row.
		int rows = baselen > wrap ? (int) Math.ceil( (double) baselen / wrap ) : 1;
		
		write( miMATRIX );
		write( blank4 ); // placeholder
		long pos = mark(); // note position		
		
		// Array Flags Tag
		write( miUINT32 );
		write( intToDWord( 8 ) );
		// array flags
		write( blank2 );
		write( 0 );
		write( mxCELL_CLASS );
		write( blank4 );
		// Dimensions Array Tag
		write( miINT32 );
		write( intToDWord( 8 ) );
		// The cell is rows by 1, a column with one char array per piece.
		write( intToDWord( rows ) );
		write( intToDWord( 1 ) );
		// Array Name Tag
		write( miINT8 );
		// This name tag always uses the full 8-byte form, even for short names, with padding to an
		// 8-byte boundary.
		write( intToDWord( length ) );
		if ( name != null && name != "" ) {
			write( bname );
			if ( length % 8 != 0 ) {
				write( new byte[ 8 - length % 8 ] );
			}
		}
		// write cells
		for ( int i = 0; i < rows; ++ i ) {
			// Each piece is a complete nested char array with an empty name; it patches its own
			// length before this outer element is measured, and the end index is clamped to
			// baselen for the last piece.
			write6_miMATRIX_mxCHAR( "", str.substring( i * wrap, ( i * wrap + wrap < baselen + 1 ? i * wrap + wrap : baselen ) ) );
		}
		
		long p = mark();
		if ( p % 8 != 0 ) {
			write( blank8, 0, 8 - (int) ( p % 8 ) ); // pad to 8 byte boundary
		}
		long e = mark();
		// The outer length covers the flags, dimensions, name and every nested cell, measured from
		// the body start to the padded end.
		int sz = (int) ( e - pos );
		seek( pos - 4 ); // rewind to placeholder
		write( intToDWord( sz ) );
		seek( e ); // return to end
	}
	
	/*
	 ****************************************************************************
	 write6_miMATRIX_mxCHAR
	 *************************************************************************
	 */	
	
	protected void write6_miMATRIX_mxCHAR( String name, String str ) throws IOException {
		
		byte[] bname = this.nonAlpha.matcher( name ).replaceAll( "" ).getBytes();
		// Each char unit becomes two bytes, so vallen is 2 * charlen: "ABC" gives 6 data bytes
		// followed by 2 bytes of padding.
		byte[] bstr = str.getBytes( encoding );
		int length = bname.length;
		int vallen = bstr.length;
		int charlen = str.length();
		
		write( miMATRIX );
		write( blank4 ); // placeholder for data element length
		long pos = mark(); // note position
		
		// Array Flags Tag
		write( miUINT32 );
		write( intToDWord( 8 ) );
		// array flags
		write( blank2 );
		write( 0 );
		write( mxCHAR_CLASS );
		write( blank4 );
		// Dimensions Array Tag
		write( miINT32 );
		write( intToDWord( 8 ) );
		write( intToDWord( 1 ) );
		// A char array is stored as 1 by charlen, a single row of UTF-16 units.
		write( intToDWord( charlen ) );
		// Array Name Tag
		write( miINT8 );
		write( intToDWord( length ) );
		if ( name != null && name != "" ) {
			write( bname );
			if ( length % 8 != 0 ) {
				write( new byte[ 8 - length % 8 ] );
			}
		}
		// String Data Tag
		write( miUINT16 );
		// The data tag gives the byte length, not the character count.
		write( intToDWord( vallen ) );
		write( bstr );
		
		long p = mark();
		if ( p % 8 != 0 ) {
			write( blank8, 0, 8 - (int) ( p % 8 ) ); // pad to 8 byte boundary
		}
		long e = mark();
		int sz = (int) ( e - pos );
		seek( pos - 4 ); // rewind to placeholder
		write( intToDWord( sz ) );
		seek( e ); // return to end		
	}
	
	/*
	 ****************************************************************************
	 write7_miCOMPRESSED
	 *************************************************************************
	 */	
	
	private byte[] write7_miCOMPRESSED( byte[] data ) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int sz = data.length;
        baos.write( miCOMPRESSED );
        baos.write( blank4 ); // placeholder for data element length

        GZIPOutputStream usedOut = new GZIPOutputStream( baos );
        usedOut.write( data, 0, sz );
        usedOut.finish();

        baos.flush();
        long size = baos.size();

        if ( size % 8 != 0 ) {
        	baos.write( blank8, 0, 8 - (int) ( size % 8 ) );
        }

        baos.flush();

        byte[] ret = baos.toByteArray();
        System.arraycopy( intToDWord( (int) size ), 0, ret, 4, 4 );

		return ret;
	}	

	/*
	 ****************************************************************************
	 intToDWord
	 *************************************************************************
	 */	

	protected static byte[] intToDWord( int num ) {
		// Big-endian split of an int into four bytes, most significant first: 8 gives {0,0,0,8}
		// and 300 gives {0,0,1,44}.
		byte[] ba = new byte[4];
		ba[0] = (byte) ( (num >>> 24 ) & 0xFF );
		ba[1] = (byte) ( (num >>> 16 ) & 0xFF );
		ba[2] = (byte) ( (num >>>  8 ) & 0xFF );   
		ba[3] = (byte) ( (num >>>  0 ) & 0xFF );   
		return ba;
	}
	
	/*
	 ****************************************************************************
	 longToLWord
	 *************************************************************************
	 */	
	
	protected static byte[] longToLWord( long num ) {
		// Same big-endian split for a long, giving eight bytes most significant first.
		byte[] ba = new byte[8];
		ba[0] = (byte) ( (num >>> 56 ) & 0xFF );
		ba[1] = (byte) ( (num >>> 48 ) & 0xFF );
		ba[2] = (byte) ( (num >>> 40 ) & 0xFF );   
		ba[3] = (byte) ( (num >>> 32 ) & 0xFF );   
		ba[4] = (byte) ( (num >>> 24 ) & 0xFF );   
		ba[5] = (byte) ( (num >>> 16 ) & 0xFF );   
		ba[6] = (byte) ( (num >>>  8 ) & 0xFF );   
		ba[7] = (byte) ( (num >>>  0 ) & 0xFF );   
		return ba;
	} 
	
	/*
	 ****************************************************************************
	 left2
	 *************************************************************************
	 */	
	
	protected static byte[] left2( byte[] array ) {
		byte ret[] = new byte[2];
		// Takes the first two bytes, the high half of a 4-byte big-endian word.
		ret[0] = array[0];
		ret[1] = array[1];
		return ret;
	}

	/*
	 ****************************************************************************
	 right2
	 *************************************************************************
	 */		
	
	protected static byte[] right2( byte[] array ) {
		byte ret[] = new byte[2];
		// Takes the last two bytes; for a big-endian word that is its low 16 bits, which the
		// compact name tag uses for both its length and its type.
		ret[0] = array[array.length - 2];
		ret[1] = array[array.length - 1];
		return ret;
	}
}
