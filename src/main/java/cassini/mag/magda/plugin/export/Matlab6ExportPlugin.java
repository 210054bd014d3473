/*
 * Writes the reader's rows into a Matlab 6 MAT-file as a series of named single-column matrices,
 * reporting progress between steps. execute brackets the work with begin and end, exports the time
 * columns when the reader has a time column, then exports each position and magnetic field column
 * the reader locates. Every matrix is written by a write6_miMATRIX_begin call, one
 * write6_miMATRIX_row call per row, and a matching write6_miMATRIX_end call. Each export rewinds
 * the shared reader with reset so it can read all nrows rows again.
 */
package cassini.mag.magda.plugin.export;

import cassini.mag.flatfile.BinaryDataReader;

import java.io.IOException;

public class Matlab6ExportPlugin extends MatlabExportPlugin {
	private static final int MAJOR_VERSION    = 1;
    private static final int MINOR_VERSION    = 0;
    private static final  int REVISION         = 0;
	private static final int MATLAB_MAJOR_VERSION = 6;
	private static final int MATLAB_MINOR_VERSION = 0;
	private static final String MATLAB_LABEL = "R12";
	private static final String CLASS_NAME    = Matlab6ExportPlugin.class.getSimpleName();
	private static final String IDENTIFIER    = "matlab6";
	private static final String PLUGIN_NAME   = String.format("Matlab %d.%d MAT-File",MATLAB_MAJOR_VERSION,MATLAB_MINOR_VERSION);
	private static final String DESCRIPTION   = String.format("Produces MAT-files compatible with Matlab version %d.%d (%s) and above.",MATLAB_MAJOR_VERSION,MATLAB_MINOR_VERSION,MATLAB_LABEL);
	
	@Override
	public String
	getIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public String
	getName() {
		return PLUGIN_NAME;
	}

	@Override
	public String
	getVersion() {
		return String.format("%s %d.%d.%d",CLASS_NAME,MAJOR_VERSION,MINOR_VERSION,REVISION);
	}

	@Override
	public String
	getDescription() {
		return DESCRIPTION;
	}

	/**
	 * Synchronized so two calls on one instance cannot interleave over the shared reader; an
	 * IOException is rethrown as a RuntimeException because execute declares no checked
	 * exceptions.
	 */
	@Override
	public synchronized void 
	execute() {
        try {
        	begin();
        	progress(0.01F,String.format("Writing Matlab file %s",outputFile.getName()));
        	//
        	// export the timers
        	//
        	if(data.getColumnContainingTime() != null) {
        		exportTimers("TimeUTC","TimeCounter","deltaTime");
        	}
        	progress(3.0F/ncols);
        	//
        	// export data by MATLAB-ified field name
        	//
        	BinaryDataReader.DataColumn col;
        	// Each field is written only when the reader locates its column, and the matrix name
        	// ends with that column's System, so a System value S gives X_S.
        	col = data.getColumnContainingSpacecraftPosnX();
        	if(col != null) exportDataByField("X_"+col.System,     col.Number);
        	progress(4.0F/ncols);
        	col = data.getColumnContainingSpacecraftPosnY();
        	if(col != null) exportDataByField("Y_"+col.System,     col.Number);
	    	progress(5.0F/ncols);
	    	col = data.getColumnContainingSpacecraftPosnZ();
	    	if(col != null) exportDataByField("Z_"+col.System,     col.Number);
	    	progress(6.0F/ncols);
	    	col = data.getColumnContainingBFieldT();
	    	if(col != null) exportDataByField("BTotal",            col.Number);
	    	progress(7.0F/ncols);
	    	col = data.getColumnContainingBFieldX();
	    	if(col != null) exportDataByField("BX_"+col.System,    col.Number);
	    	progress(8.0F/ncols);
	    	col = data.getColumnContainingBFieldY();
	    	if(col != null) exportDataByField("BY_"+col.System,    col.Number);
	    	progress(9.0F/ncols);
	    	col = data.getColumnContainingBFieldZ();
	    	if(col != null) exportDataByField("BZ_"+col.System,    col.Number);
	    	progress(0.99F);
	        end();
        } 
        catch(IOException ex) {
    		throw new RuntimeException(ex);
    	}
	}
	/**
	 * Reads every timestamp before writing anything, because each delta needs the previous row's
	 * value.
	 */
	protected void
	exportTimers(String nameUTCTime,String nameCounterTime,String nameDeltaTime)
	throws IOException {
		double[]    timeValue  = new double[nrows];
		double[]    timerDelta = new double[nrows];
		long         prevTimeValue;
		//
		// read the UTC timer field of every row
		//
		data.reset();
		prevTimeValue = 0;
		for(int row=0;row<nrows;row++) {
			long curTimeValue = data.readDataRow().RealTime;
			// Seeding with the first row's own value makes its delta 0, so times 100, 105, 112
			// give deltas 0, 5, 7.
			if(row==0)
				prevTimeValue = curTimeValue;
			timeValue[row]    = curTimeValue;
			timerDelta[row]   = curTimeValue - prevTimeValue;
			prevTimeValue = curTimeValue;
		}
		//
		// process UTC timers: write each timestamp as a Double-precision value
		//
		long iMC = write6_miMATRIX_begin(nameUTCTime,nrows,1,mxDOUBLE_CLASS,miDOUBLE,8);
		for(int row=0;row<nrows;row++)
			write6_miMATRIX_row(longToLWord(Double.doubleToLongBits(timeValue[row])));
		// The handle returned by write6_miMATRIX_begin is passed back here to close that same
		// matrix.
		write6_miMATRIX_end(iMC);
		//
		// process sample delta timers: write each sample delta as a Double-precision value
		//
		iMC = write6_miMATRIX_begin(nameDeltaTime,nrows,1,mxDOUBLE_CLASS,miDOUBLE,8);
		for(int row=0;row<nrows;row++)
			write6_miMATRIX_row(longToLWord(Double.doubleToLongBits(timerDelta[row])));
		write6_miMATRIX_end(iMC);
	}
	protected void
	exportDataByField(String name,int col) 
	throws IOException {
		//
		// set up the Matrix tag
		//
		if(data.getColumn(col).Format.equals(Float.class) == false)
			exit(String.format("incorrect column type: %s",data.getColumn(col).Format.getName()));
		long iMC = write6_miMATRIX_begin(name,nrows,1,mxSINGLE_CLASS,miSINGLE,4);
		//
		// assigning data area
		//
		float value;
		// Rewind so this pass starts at the first row, since earlier exports have already read
		// through the reader.
		data.reset();
		for(int row = 0;row <nrows;row++) {
			value = (Float)data.readDataRow().getColumnValue(col);
			// The float's exact bit pattern is written as a 32-bit word, so the value is not
			// rounded or converted.
			write6_miMATRIX_row(intToDWord(Float.floatToIntBits(value)));
		}
		write6_miMATRIX_end(iMC);
	}
}
