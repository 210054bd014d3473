package cassini.mag.magda.plugin.export;

/**<p>
 * Produces tab-delimited text files containing data in ASCII format.
 * The following operations are performed during execution:
 * <ul>
 * <li>Check the plugin is ready to be used
 * <li>Writes the original file header
 * <li>Writes some metadata about the plugin (version, conversion date)
 * <li>Exports all data rows using a tab as field separator
 * <li>Writes the file to disk
 * <li>Provides mechanism to notify listeners on progress/completion/abortion
 * </ul>
 * <p>See {@link #execute()} for a during-export sequence of operations.
 * @see #getName()
 * @see #getDescription()
 */
public class TextTabExportPlugin extends TextExportPlugin {
	/**
	 * These three numbers make up the version string written into every output header.
	 */
	private static final int MAJOR_VERSION = 1;
	private static final int MINOR_VERSION = 0;
	private static final int REVISION      = 0;
	
	private final static String CLASS_NAME = TextTabExportPlugin.class.getSimpleName();
	
	/** Uniquely identifies this type of plugin */
	private final static String IDENTIFIER = "texttab";
	
	/** The actual displayable plugin name */
	private final static String PLUGIN_NAME = "Text tab-delimited";
	
	/** Describes what this type of plugin does */
	private final static String DESCRIPTION = "Produces tab-delimited text files containing data in ASCII format.";
	
	/** The file type extension (without '.') */
	public final static String FILE_EXTENSION = "txt";
	
	/** Field separator in plain text output */
	public static final String SEPARATOR_CHAR = "\t";
	
	/**
	 * This must differ from every other plugin's identifier, since it uniquely identifies this
	 * plugin type.
	 */
	@Override public String getIdentifier() {
		return IDENTIFIER;
	}

	@Override public String getName() {
		return PLUGIN_NAME;
	}

	@Override public String getVersion() {
		// Plugin class name and version information are fixed
		return String.format("%s %d.%d.%d", CLASS_NAME,
				MAJOR_VERSION, MINOR_VERSION, REVISION);
	}

	@Override public String getDescription() {
		return DESCRIPTION;
	}
	
	@Override public String getFileExtension() {
		return FILE_EXTENSION;
	}
	
	/**
	 * <p>
	 * Execute the plugin. The plugin must be ready to be used (i.e. its input
	 * and output paths must be set).</p>
	 * 
	 * <p>Operation of this method:<ul>
	 * <li>Check the plugin is ready to be used
	 * <li>Writes the original file header
	 * <li>Writes some metadata about the plugin (version, conversion date)
	 * <li>Exports all data rows using a tab as field separator
	 * <li>Writes the file to disk
	 * <li>Provides mechanism to notify listeners on progress/completion/abortion
	 * </ul></p>
	 * 
	 * @throws RuntimeException
	 * 		wrapping any error that occurs during the export
	 * @see #setOutputPath(String)
	 */
	@Override public synchronized void execute() {
		// Each step depends on the one before it. begin() opens the output, exportData() writes
		// through it, and end() closes it and marks progress 1.0 so that getOutput() returns the
		// file. A failed write has already cleaned up and notified listeners before the exception
		// reaches the catch block below.
		try {
			// Check that the plugin is ready and set up the file header
			begin();
			
			// out_file is set by this point, because begin() succeeded only when isReady was true.
			progress(0.01f, String.format("Writing text file %s", out_file.getName()));
			
			/* Export the data block using the appropriate field separator */
			exportData(SEPARATOR_CHAR);
			
			// Last bit of progress
			progress(0.99f);
			
			// Close streams and cleanup
			end();
		} catch (Exception e) {
			// Pass the failure on to the caller
			throw new RuntimeException(e);
		}
	}
}
