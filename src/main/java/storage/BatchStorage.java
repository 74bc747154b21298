/*
 * Declares the file operations batch persistence relies on: creating batch and metadata files,
 * reading text, trashing files, listing session files and checking remaining storage space.
 */
package storage;

import java.io.File;
import java.io.IOException;

public interface BatchStorage {

    File getMetadataFile(File batchFile) throws IOException;

    File createBatchFile() throws IOException;

    File createMetadataFile(File batchFile) throws IOException;

    String readFileText(File file) throws IOException;

    File getTrashDirectory();

    void moveToTrash(File fileToMove) throws IOException;

    void checkStorageRemaining(long thresholdMegabytes, double thresholdPercent) throws IOException;

    File[] listSessionFiles();

    File getSessionsDirectory();
}
