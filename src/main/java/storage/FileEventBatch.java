/*
 * Stores one batch of recording events in a file that has a companion metadata file. writeEntry
 * opens an output channel on the first event and appends each serialized event to it; close shuts
 * the parent batch and then that channel, after which further writes fail. transferTo copies the
 * file's bytes into another channel, and delete moves both files into the storage's trash.
 */
package storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import com.logrocket.core.persistence.Batch;
import com.logrocket.core.persistence.PersistenceConfig;
import telemetry.RecordingEvent;

public class FileEventBatch extends Batch {

    private final File file;

    private final File metadataFile;

    private WritableByteChannel channel;

    private final BatchStorage storage;

    FileEventBatch(PersistenceConfig config,
                   File batchFile,
                   File metadataFile,
                   BatchStorage storage) {

        super(config);

        this.file = batchFile;
        this.metadataFile = metadataFile;
        this.storage = storage;
    }

    // region Overrides

    @Override
    public long getSize() {
        return file.length();
    }

    @Override
    public void delete() throws IOException {
        storage.moveToTrash(file);
        storage.moveToTrash(metadataFile);
    }

    @Override
    public void close() throws IOException {
        super.close();

        if (channel != null) {
            channel.close();
        }
    }

    @Override
    protected void writeEntry(RecordingEvent event) throws IOException {

        if (channel == null) {
            // The stream is opened without append mode, so bytes already in the file are discarded
            // when this instance writes its first entry.
            FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
            channel = fos.getChannel();
        }

        if (!channel.isOpen()) {
            throw new IOException("Batch has been closed and will not accept more events.");
        }

        channel.write(ByteBuffer.wrap(serializeEvent(event)));
    }

    @Override
    protected void transferTo(WritableByteChannel targetChannel) throws IOException {
        try (FileInputStream fis = new FileInputStream(file.getAbsolutePath()); ReadableByteChannel fileChannel = fis.getChannel()) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(4096);

            // Loops until the file is exhausted and the buffer is drained; flip exposes the bytes
            // read, and compact keeps any the target did not accept so the next pass writes them
            // first.
            while (fileChannel.read(buffer) != -1 || buffer.position() > 0) {
                buffer.flip();
                targetChannel.write(buffer);
                buffer.compact();
            }
        }
    }

    // endregion
}
