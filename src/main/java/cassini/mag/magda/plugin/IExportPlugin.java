package cassini.mag.magda.plugin;

import cassini.mag.flatfile.BinaryDataReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An export plugin reads rows from a BinaryDataReader and writes them as files; set the input and
 * output path before calling execute.
 */
public interface IExportPlugin extends IPluginAsync {
    //
    // tell the plugin where to get it's data
    //
    public void
    setInput(BinaryDataReader data)
        throws IOException, FileNotFoundException;
    //
    // tell the plugin speficy an output directory, that exists
    //
    public void
    setOutputPath(String outdir)
        throws IOException;
    //
    // after the plugin has run, get its input
    //
    public BinaryDataReader
    getInput();
    //
    // and get back the File objects referencing each of its outputs
    //
    public File[]
    getOutput();
    //
    // the file extension, that the caller can (re)name the exported files with
    //
    public String
    getFileExtension();
}
