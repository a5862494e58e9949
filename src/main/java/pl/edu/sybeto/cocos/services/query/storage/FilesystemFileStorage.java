/*
 * Stores each user's files on the local disk in a directory "user_<id>" below a configured root,
 * and is active under the "filesystem" profile. Every name passes through getFile, which rejects
 * paths that lead out of that directory. Writes go through a QuotaOutputStream. Its predicate
 * compares the bytes written so far with the free space measured when the stream opened, and
 * measures the directory again only once that allowance runs out. Free space is the user's byte
 * limit minus the current size of the directory.
 */
package pl.edu.sybeto.cocos.services.query.storage;

import com.google.common.base.Predicate;

import de.schlichtherle.truezip.rof.DefaultReadOnlyFile;
import de.schlichtherle.truezip.rof.ReadOnlyFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.CocosQuota;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;

@Component
@Profile("filesystem")
public class FilesystemFileStorage implements FileStorage {
    @Value("${cocos.storage.rootDirectory}")
    private File rootDirectory;

    @Override
    public ReadOnlyFile readFile(CocosUser cocosUser, String fileName) throws FileNotFoundException {
        File file = getFile(cocosUser, fileName);
        return new DefaultReadOnlyFile(file);
    }

    /**
     * Resolves the name against the user directory and compares the normalized absolute paths, so
     * a name like "../other/x" is rejected with IllegalArgumentException. Path.startsWith matches
     * whole name elements, so "user_50" is not taken as lying inside "user_5". A name that
     * resolves to the directory itself still passes.
     */
    public File getFile(CocosUser cocosUser, String fileName) {
        File userDirectory = getUserDirectory(cocosUser);
        File file = new File(userDirectory, fileName);
        Path base = userDirectory.toPath().toAbsolutePath().normalize();
        if (!file.toPath().toAbsolutePath().normalize().startsWith(base)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        return file;
    }

    @Override
    public boolean exists(CocosUser cocosUser, String fileName) {
        File file = getFile(cocosUser, fileName);
        return file.exists();
    }

    private File getUserDirectory(CocosUser cocosUser) {
        return new File(rootDirectory, "user_" + cocosUser.getId().toString());
    }

    @Override
    public OutputStream createFile(CocosUser cocosUser, String fileName) throws IOException {
        File userDirectory = getUserDirectory(cocosUser);
        // Only createFile makes the user directory, parents included; appendFile relies on it
        // already existing.
        if (!userDirectory.exists()) {
            userDirectory.mkdirs();
        }
        File file = getFile(cocosUser, fileName);
        if (file.exists()) {
            throw new FileAlreadyExistsException(file.getName());
        }
        file.createNewFile();
        return getFileOutputStream(cocosUser, file);
    }

    private OutputStream getFileOutputStream(CocosUser cocosUser, File file) throws FileNotFoundException {
        // The stream opens in append mode, so bytes written after createFile or appendFile follow
        // any existing content.
        FileOutputStream outputStream = new FileOutputStream(file, true);
        return new QuotaOutputStream(outputStream, new Predicate<Integer>() {
            private long quota = getAvailableQuota(cocosUser);

            @Override
            public boolean apply(Integer len) {
                // len is this stream's running total. Example: a limit of 1000 with 900 bytes on
                // disk gives a quota of 100. Writes pass while the total stays below 100, and then
                // the directory is measured again, this time including what this stream has
                // already written.
                if (quota > len) {
                    return true;
                } else {
                    quota = getAvailableQuota(cocosUser);
                    return quota > len;
                }
            }
        });
    }

    private long getAvailableQuota(CocosUser user, String... filesToOmmit) {
        File directory = getUserDirectory(user);
        File[] files = directory.listFiles();
        // a user directory that does not exist yet holds no files
        if (files == null) {
            files = new File[0];
        }
        long directorySize = 0;
        // Omitted names are matched against top-level entries only, and FileUtils.sizeOf counts
        // the full contents of a subdirectory.
        List<String> ommit = filesToOmmit != null ? Arrays.asList(filesToOmmit) : new ArrayList<>();
        for (File file : files) {
            if (!ommit.contains(file.getName())) {
                directorySize += FileUtils.sizeOf(file);
            }
        }
        // The result goes negative once the directory is larger than the user's limit.
        return user.getFilesystemQuotaInBytes() - directorySize;
    }

    @Override
    public boolean deleteFile(CocosUser cocosUser, String fileName) {
        File file = getFile(cocosUser, fileName);
        return file.delete();
    }

    @Override
    public CocosQuota getQuota(CocosUser user) {
        long availableQuota = getAvailableQuota(user);
        // The arguments are available space, used space (limit minus available) and the limit.
        return new CocosQuota(availableQuota, user.getFilesystemQuotaInBytes() - availableQuota, user.getFilesystemQuotaInBytes());
    }

    @Override
    public Long getFileSize(CocosUser cocosUser, String fileName) {
        File file = getFile(cocosUser, fileName);
        return file.length();
    }

    @Override
    public OutputStream appendFile(CocosUser cocosUser, String fileName) throws IOException {
        File file = getFile(cocosUser, fileName);
        return getFileOutputStream(cocosUser, file);
    }

    @Override
    public boolean renameFile(CocosUser cocosUser, String sourceName, String targetName) {
        File source = getFile(cocosUser, sourceName);
        File target = getFile(cocosUser, targetName);
        return source.renameTo(target);
    }

    @Override
    public boolean removeUserDirectory(CocosUser user) throws IOException {
        File directory = getUserDirectory(user);
        return FileUtils.deleteQuietly(directory);
    }
}
