/*
 * Keeps each user's files in a Hadoop FileSystem under "<baseDir>/user_<id>", and is active under
 * the "hdfs" profile. Names are resolved by getFile and rejected unless they stay below that
 * directory. Reads wrap an HdfsReadOnlyFile in a 1 MiB buffer. Writes open through
 * getFileOutputStream, which appends to an existing file or creates a new one and wraps the stream
 * in a QuotaOutputStream. Used space is the summed length of every file found by a recursive
 * listing.
 */
package pl.edu.sybeto.cocos.services.query.storage;

import com.google.common.base.Predicate;

import de.schlichtherle.truezip.rof.BufferedReadOnlyFile;
import de.schlichtherle.truezip.rof.ReadOnlyFile;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.CocosQuota;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;

@Component
@Profile("hdfs")
public class HdfsFileStorage implements FileStorage {

    @Autowired
    private FileSystem fileSystem;

    @Value("${cocos.storage.hdfs.tmpDir}")
    private String tmpDir;
    @Value("${cocos.storage.hdfs.baseDir}")
    private String basedir;

    @Override
    public ReadOnlyFile readFile(CocosUser user, String fileName) throws IOException {
        return new BufferedReadOnlyFile(new HdfsReadOnlyFile(fileSystem, getFile(user, fileName)), 1024*1024);
    }

    private Path getUserDirectory(CocosUser user) {
        return new Path(getUserDirectoryName(user));
    }

    private String getUserDirectoryName(CocosUser user) {
        return basedir + "/user_" + user.getId();
    }

    @Override
    public OutputStream appendFile(CocosUser user, String fileName) throws IOException {
        Path file = getFile(user, fileName);
        return getFileOutputStream(user, file);
    }

    @Override
    public OutputStream createFile(CocosUser user, String fileName) throws IOException {
        // Unlike the filesystem profile, this method makes no directory; fileSystem.create makes
        // any missing parent directories.
        Path file = getFile(user, fileName);
        if (fileSystem.exists(file)) {
            throw new FileAlreadyExistsException(file.getName());
        }
        return getFileOutputStream(user, file);
    }

    @Override
    public boolean deleteFile(CocosUser user, String fileName) throws IOException {
        Path file = getFile(user, fileName);
        // The delete is not recursive, so a non-empty directory named here is not removed.
        return fileSystem.delete(file, false);
    }

    @Override
    public boolean exists(CocosUser user, String fileName) throws IOException {
        Path file = getFile(user, fileName);
        return fileSystem.exists(file);
    }

    private Path getFile(CocosUser user, String fileName) {
        Path userDiractory = getUserDirectory(user);
        Path file = new Path(userDiractory, fileName);
        if (!isInsideDirectory(userDiractory, file)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * Compares the URI path of the resolved file with the directory path plus a trailing slash.
     * Example: directory "/base/user_5" gives the prefix "/base/user_5/", so "/base/user_5/a"
     * passes while "/base/user_50/a" and the directory itself fail. Scheme and authority must also
     * match, which rejects a name that carries its own.
     */
    private boolean isInsideDirectory(Path directory, Path file) {
        URI dirUri = directory.toUri();
        URI fileUri = file.toUri();
        String dirPath = dirUri.getPath();
        String prefix = dirPath.endsWith("/") ? dirPath : dirPath + "/";
        return Objects.equals(dirUri.getScheme(), fileUri.getScheme())
                && Objects.equals(dirUri.getAuthority(), fileUri.getAuthority())
                && fileUri.getPath().startsWith(prefix);
    }

    @Override
    public CocosQuota getQuota(CocosUser user) throws IOException {
        Long bytesUsed = getBytesUsed(user);
        // The arguments are available space (limit minus used), used space and the limit, in the
        // same order as the filesystem profile.
        return new CocosQuota(user.getFilesystemQuotaInBytes() - bytesUsed,bytesUsed,  user.getFilesystemQuotaInBytes());
    }

    private Long getBytesUsed(CocosUser user, String... filesToOmmit) throws IOException {
        Long used = 0L;
        Path path = getUserDirectory(user);
        // a user directory that does not exist yet holds no files
        if (!fileSystem.exists(path)) {
            return used;
        }
        RemoteIterator<LocatedFileStatus> filesIt = fileSystem.listFiles(path, true);

        if (!filesIt.hasNext()) {
            return used;
        }

        List<String> ommit = filesToOmmit != null ? Arrays.asList(filesToOmmit) : new ArrayList<>();
        while (filesIt.hasNext()) {
            LocatedFileStatus status = filesIt.next();
            // An omitted name matches the last path component at any depth of the recursive
            // listing.
            if (!ommit.contains(status.getPath().getName())) {
                used += status.getLen();
            }
        }
        return used;
    }

    private OutputStream getFileOutputStream(CocosUser cocosUser, Path file) throws IOException {
        FSDataOutputStream stream;
        // Appending keeps the existing bytes, and they count as used space in the quota measured
        // below.
        if (fileSystem.exists(file)) {
                stream = fileSystem.append(file);
        } else {
             stream = fileSystem.create(file);
        }
        return new QuotaOutputStream(stream, new Predicate<Integer>() {
            // Measured once when the stream opens; it includes the existing length of this file.
            private long quota = cocosUser.getFilesystemQuotaInBytes() - getBytesUsed(cocosUser);
            // What an appended file held before; the count covers only the bytes written now.
            private final long originalLength = fileSystem.getFileStatus(file).getLen();

            @Override
            public boolean apply(Integer len) {
                // len is this stream's running total. Example: limit 1000 and 800 bytes used, of
                // which the appended file held 300, gives a quota of 200. A total of 200 triggers
                // the recount: 1000 minus 500 for the other files minus the original 300 leaves
                // 200, unless other files have changed.
                if (quota > len) {
                    return true;
                } else {
                    try {
                        // The recount leaves out this file by name and counts its original
                        // length. A failure to list the directory is treated as no room left.
                        quota = cocosUser.getFilesystemQuotaInBytes() - getBytesUsed(cocosUser, file.getName()) - originalLength;
                    } catch (IOException e) {
                        return false;
                    }
                    return quota > len;
                }

            }
        });
    }

    @Override
    public Long getFileSize(CocosUser user, String fileName) throws IOException {
        Path file = getFile(user, fileName);
        // For a missing file, getFileStatus throws FileNotFoundException, while the filesystem
        // profile returns a length of zero.
        return fileSystem.getFileStatus(file).getLen();
    }

    @Override
    public boolean renameFile(CocosUser user, String sourceName, String targetName) throws IOException {
        Path source = getFile(user, sourceName);
        Path target = getFile(user, targetName);
        // A missing source gives false, as on the filesystem profile (a query cancelled before it ran).
        return fileSystem.exists(source) && fileSystem.rename(source, target);
    }

    @Override
    public boolean removeUserDirectory(CocosUser user) throws IOException {
        Path userDirectory = getUserDirectory(user);
        // The recursive delete removes the user directory and everything in it.
        return fileSystem.delete(userDirectory, true);
    }
}
