/*
 * Checks the text and MATLAB export plugins through the IExportPlugin interface. Each plugin is
 * given its own copy of the example day as input and then executed. The tests check that an abort
 * from a progress listener leaves no output, and that a plugin refuses a second execute. A
 * MATLAB-specific test checks the byte layout when an array name comes out empty.
 */
package cassini.mag.magda.plugin.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cassini.mag.flatfile.BinaryDataReader;
import cassini.mag.flatfile.TestFiles;
import cassini.mag.magda.plugin.IExportPlugin;
import cassini.mag.magda.plugin.IPluginAsync;
import cassini.mag.magda.plugin.IPluginProgressListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportPluginTest {

	@TempDir
	Path dir;

	/** Gives the plugin a copy of the first example file in a folder of its own. */
	private BinaryDataReader input(IExportPlugin plugin) throws Exception {
		// A folder per plugin identifier keeps copyExamples from hitting files that another
		// plugin's copy has already put in dir.
		Path folder = Files.createDirectory(dir.resolve(plugin.getIdentifier()));
		BinaryDataReader reader = new BinaryDataReader(TestFiles.copyExamples(folder, 183), false);
		plugin.setInput(reader);
		return reader;
	}

	/** Runs the plugin with a listener that aborts it at its first progress report, and returns what the listener heard. */
	private List<String> abortMidExport(IExportPlugin plugin, String output) throws Exception {
		input(plugin);
		plugin.setOutputPath(dir.resolve(output).toString());
		List<String> events = new ArrayList<>();
		plugin.addProgressListener(new IPluginProgressListener() {
			public void pluginProgress(IPluginAsync plugin, float progress) { }
			public void pluginProgress(IPluginAsync plugin, float progress, String message) {
				// The abort is requested inside the first progress report, before any entry has
				// been recorded.
				if (events.isEmpty()) plugin.abort();
				events.add("progress");
			}
			public void pluginComplete(IPluginAsync plugin) { events.add("complete"); }
			public void pluginAborted(IPluginAsync plugin, String reason) { events.add("aborted"); }
		});
		// The abort surfaces as a RuntimeException from execute, with no output reported and no
		// file on disk.
		assertThrows(RuntimeException.class, plugin::execute);
		assertNull(plugin.getOutput());
		assertFalse(dir.resolve(output).toFile().exists());
		return events;
	}

	@Test
	void abortedExportsLeaveNoOutput() throws Exception {
		assertTrue(abortMidExport(new TextTabExportPlugin(), "out.txt").contains("aborted"));
		assertTrue(abortMidExport(new Matlab6ExportPlugin(), "out.mat").contains("aborted"));
	}

	@Test
	void pluginRunsOnlyOnce() throws Exception {
		for (IExportPlugin plugin : new IExportPlugin[] { new TextTabExportPlugin(), new Matlab6ExportPlugin() }) {
			String base = input(plugin).getPath();
			plugin.execute();
			// With no output path set, the file goes beside the input with the plugin's extension
			// appended to the base path.
			assertEquals(new File(base + "." + plugin.getFileExtension()), plugin.getOutput()[0]);
			assertThrows(RuntimeException.class, plugin::execute);
			// Progress reads -1 after the run ends, and a second execute throws.
			assertEquals(-1.0f, plugin.getProgress());
		}
	}

	@Test
	void emptyArrayNameKeepsTheMatrixAligned() throws Exception {
		Matlab6ExportPlugin plugin = new Matlab6ExportPlugin() {
			@Override
			public synchronized void execute() {
				try {
					begin();
					// The name "-" is passed where a field name would go, with the BX column's
					// number.
					exportDataByField("-", data.getColumnContainingBFieldX().Number);
					end();
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		input(plugin);
		plugin.execute();
		ByteBuffer mat = ByteBuffer.wrap(Files.readAllBytes(plugin.getOutput()[0].toPath()));
		// The matrix follows the 128-byte file header and the Header cell; its real data tag
		// (miSINGLE) follows the flags, the dimensions and an 8-byte name tag.
		int matrix = 128 + 8 + mat.getInt(132);
		// The offset 48 adds the matrix tag (8), flags (16), dimensions (16) and a name tag with
		// no payload (8); a name taking any bytes would push the miSINGLE tag further.
		assertEquals(7, mat.getInt(matrix + 48));
	}
}
