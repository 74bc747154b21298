/*
 * Keeps event batches as files in a sessions directory and moves discarded files into a trash
 * directory. Each batch file gets a random UUID name, and its metadata sits beside it under the
 * same path plus a .metadata suffix, so the pair can be found from the batch file alone. Free
 * space is measured on the sessions directory's volume, in whole megabytes and as a fraction of
 * the total.
 */
package storage;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.logrocket.core.util.FileUtils;
import logging.LevelFilteredLogger;
import logging.PrefixedLogger;

public class FileBatchStorage implements BatchStorage {

    private final LevelFilteredLogger logger = new PrefixedLogger("file-system");

    private final File sessionsDirectory;

    private final File trashDirectory;

    public FileBatchStorage(File sessionsDirectory, File trashDirectory) {
        this.sessionsDirectory = sessionsDirectory;
        this.trashDirectory = trashDirectory;
    }

    @Override
    public File getMetadataFile(File batchFile) {
        // For example, /data/sessions/abc maps to /data/sessions/abc.metadata.
        return new File(batchFile.getAbsolutePath() + ".metadata");
    }

    @Override
    public File createBatchFile() throws IOException {
        String uuid = UUID.randomUUID().toString();
        File result = new File(sessionsDirectory, uuid);

        // createNewFile returns false when the file already exists, so an existing name is
        // reported as an error instead of being reused.
        if (!result.createNewFile()) {
            throw new IOException("Batch UUID Collision! This should never happen.");
        }

        return result;
    }

    @Override
    public File createMetadataFile(File batchFile) throws IOException {
        File result = getMetadataFile(batchFile);

        if (!result.createNewFile()) {
            throw new IOException("Metadata File Collision! This should never happen.");
        }

        return result;
    }

    @Override
    public String readFileText(File file) throws IOException {
        StringBuilder result = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)) {

            char[] inputBuffer = new char[1024];
            int charactersRead = 0;
            // Reads 1024-character chunks decoded as UTF-8 until read reports end of file.
            while ((charactersRead = isr.read(inputBuffer, 0, inputBuffer.length)) > 0) {
                result.append(inputBuffer, 0, charactersRead);
            }
        }

        return result.toString();
    }

    @Override
    public File getTrashDirectory() {
        return trashDirectory;
    }

    @Override
    public void moveToTrash(File fileToMove) throws IOException {
        FileUtils.moveToDirectory(fileToMove, trashDirectory);
    }

    @Override
    public void checkStorageRemaining(long thresholdMegabytes, double thresholdPercent) throws IOException {

        // Integer division rounds down, so 1,572,864 available bytes count as 1 MB; the percentage
        // is really a ratio such as 0.25 for a quarter of the volume free, and reaching either
        // threshold exactly also throws.
        long availableStorageMegabytes = getAvailableBytes() / (1024 * 1024);
        double availableStoragePercentage = getAvailablePercent();

        if (availableStorageMegabytes <= thresholdMegabytes || availableStoragePercentage <= thresholdPercent) {
            throw new IOException("Not enough storage remaining - availableBytes: " +
                    availableStorageMegabytes + ", availablePercent: " + availableStoragePercentage);
        }

        String availableSpaceSummary = "availableBytes: " + availableStorageMegabytes + ", availablePercent: " + availableStoragePercentage;
        logger.verbose(availableSpaceSummary);
    }

    @Override
    public File[] listSessionFiles() {
        File[] result = sessionsDirectory.listFiles();
        // listFiles returns null when the directory is missing or cannot be read, so callers get
        // an empty array instead.
        return result == null ? new File[0] : result;
    }

    @Override
    public File getSessionsDirectory() {
        return sessionsDirectory;
    }

    @SuppressLint("UsableSpace")
    public long getAvailableBytes() {
        return sessionsDirectory.getUsableSpace();
    }

    public double getAvailablePercent() {
        long totalSpace = sessionsDirectory.getTotalSpace();
        long usableSpace = getAvailableBytes();
        // For example, 8 GB usable of 32 GB total gives 0.25.
        return ((double)usableSpace / (double)totalSpace);
    }
}
