package cassini.mag.magda.plugin;

/**
 * A plugin that runs through execute and reports progress, completion or abort to registered
 * listeners.
 */
public interface IPluginAsync extends IPlugin {
	public void
	addProgressListener(IPluginProgressListener l);
	public void
	removeProgressListener(IPluginProgressListener l);
	//
	// run a plugin asynchronously
	//
	public void
	execute();
	//
	// abort a running plugin
	//
	public void
	abort();
	//
	// how much of the task has been completed
	//
	public float
	getProgress();
	//
	// reason the plugin was aborted
	//
	public String
	getAbortMessage();
}
