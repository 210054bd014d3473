package cassini.mag.flatfile;

import java.util.EventListener;

/**
 * Receives progress, completion and abort events from a BinaryDataWriter; the parameter is a
 * writer despite its name.
 */
public interface IBinaryDataWriterProgressListener extends EventListener {

    public void dataWriterProgress(BinaryDataWriter reader, float percent);

    public void dataWriterComplete(BinaryDataWriter reader);

    public void dataWriterAborted(BinaryDataWriter reader, String message);

}
