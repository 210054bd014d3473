package cassini.mag.flatfile;

import java.util.EventListener;

/**
 * Receives progress, completion and abort events from a BinaryDataWriter.
 */
public interface IBinaryDataWriterProgressListener extends EventListener {

    public void dataWriterProgress(BinaryDataWriter writer, float percent);

    public void dataWriterComplete(BinaryDataWriter writer);

    public void dataWriterAborted(BinaryDataWriter writer, String message);

}
