/*
 * Builds a FileBatchStorage under the given root, ensuring its sessions and trash subdirectories
 * exist first; failures there surface as IOException from createStorage.
 */
package storage;

import java.io.File;
import java.io.IOException;

import com.logrocket.core.util.FileUtils;

public class StorageFactory {

    private final File rootDirectory;

    public StorageFactory(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    public BatchStorage createStorage() throws IOException {

        File sessions = new File(rootDirectory, "sessions");
        File trash = new File(rootDirectory, "trash");

        FileUtils.ensureDirectory(sessions);
        FileUtils.ensureDirectory(trash);

        return new FileBatchStorage(sessions, trash);
    }
}
