package cassini.mag.magda.plugin;

import java.util.EventListener;

/**
 * Receives progress, completion and abort events from an asynchronous plugin.
 */
public interface IPluginProgressListener extends EventListener {

    //
    // callbacks for when progess is made on executing a plugin
    //
    public void
    pluginProgress(IPluginAsync plugin, float progress);

    /**
     * Same as the two-argument form, with a status text to show alongside the progress.
     */
    public void
    pluginProgress(IPluginAsync plugin, float progress, String message);

    //
    // callback to notify of completion of a plugin's execution
    //
    public void
    pluginComplete(IPluginAsync plugin);

    //
    // callback to notify if the plugin was aborted, and why
    //
    public void
    pluginAborted(IPluginAsync plugin, String reason);
}
