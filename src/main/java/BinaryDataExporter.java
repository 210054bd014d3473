/*
 * Converts the binary data file named by the first argument into a MATLAB 6 file or a
 * tab-separated text file, choosing the format from the extension of the output path in the second
 * argument.
 */
import cassini.mag.flatfile.BinaryDataReader;
import cassini.mag.magda.plugin.IExportPlugin;
import cassini.mag.magda.plugin.export.Matlab6ExportPlugin;
import cassini.mag.magda.plugin.export.TextTabExportPlugin;

import java.io.FileNotFoundException;
import java.io.IOException;

public class BinaryDataExporter {

    public static void main(String[] args) throws FileNotFoundException, IOException {
        IExportPlugin exporter = null;
        // The extension is the text after the last dot, so "out.mat" gives "mat"; any other
        // extension throws IllegalArgumentException carrying the path.
        switch (args[1].substring(args[1].lastIndexOf('.') + 1)) {
            case "mat":
                exporter = new Matlab6ExportPlugin();
                break;

            case "txt":
                exporter = new TextTabExportPlugin();
                break;

            default:
                throw new IllegalArgumentException(args[1]);
        }
        exporter.setInput(new BinaryDataReader(args[0], false));
        exporter.setOutputPath(args[1]);
        exporter.execute();
    }

}
