/*
 * The hdfs profile's storage on the profile's FileSystem bean for the file:/// URI: a zip
 * written, appended to and read back as the file callable does, quota figures and the quota
 * limit (an append counting the file's earlier bytes), rename, delete, and names outside the
 * user's directory refused; a user with nothing stored yet uses 0 bytes and has no file to
 * rename, as on the filesystem profile.
 */
package pl.edu.sybeto.cocos.services.query.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipFile;
import de.schlichtherle.truezip.zip.ZipOutputStream;
import pl.edu.sybeto.cocos.services.CocosServicesConfiguration;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosQuotaLimitExceededException;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;

public class HdfsFileStorageTest {

    @Test
    public void storesUserFilesOnHadoopFileSystem() throws Exception {
        HdfsFileStorage storage = new HdfsFileStorage();
        ReflectionTestUtils.setField(storage, "fileSystem", new CocosServicesConfiguration().fileSystem("file:///"));
        ReflectionTestUtils.setField(storage, "basedir", Files.createTempDirectory("q2-hdfs").toString());
        CocosUser user = new CocosUser();
        user.setId(7L);
        user.setFilesystemQuota(1);
        // nothing stored yet: 0 bytes used, and no file to move (a query cancelled before it ran)
        assertEquals(0, storage.getQuota(user).getUsed());
        assertFalse(storage.renameFile(user, "1", "2"));

        try (ZipOutputStream zip = new ZipOutputStream(storage.createFile(user, "1"))) {
            zip.putNextEntry(new ZipEntry("part_0.csv"));
            zip.write("a\r\n1\r\n".getBytes("UTF-8"));
        }
        try (ZipFile old = new ZipFile(storage.readFile(user, "1"));
                ZipOutputStream zip = new ZipOutputStream(storage.appendFile(user, "1"), old)) {
            zip.putNextEntry(new ZipEntry("part_1.csv"));
            zip.write("2\r\n".getBytes("UTF-8"));
        }
        try (ZipFile zip = new ZipFile(storage.readFile(user, "1"))) {
            assertEquals(Arrays.asList("part_0.csv", "part_1.csv"),
                    Collections.list(zip.entries()).stream().map(ZipEntry::getName).collect(Collectors.toList()));
        }
        long size = storage.getFileSize(user, "1");
        assertEquals(size, storage.getQuota(user).getUsed());
        assertEquals(1024 * 1024 - size, storage.getQuota(user).getAvailable());

        try (OutputStream out = storage.createFile(user, "2")) {
            out.write(new byte[1024 * 1024]);
            fail("quota not enforced");
        } catch (CocosQuotaLimitExceededException e) {
            // expected
        }
        // an append counts what the file already held
        try (OutputStream out = storage.createFile(user, "4")) {
            out.write(new byte[600 * 1024]);
        }
        try (OutputStream out = storage.appendFile(user, "4")) {
            for (int i = 0; i < 10; i++) {
                out.write(new byte[100 * 1024]);
            }
            fail("quota not enforced on append");
        } catch (CocosQuotaLimitExceededException e) {
            assertTrue(storage.getQuota(user).getUsed() <= 1024 * 1024);
        }
        storage.renameFile(user, "1", "3");
        assertFalse(storage.exists(user, "1"));
        storage.deleteFile(user, "3");
        assertFalse(storage.exists(user, "3"));
        try {
            storage.readFile(user, "../user_8/1");
            fail("a name outside the user's directory was accepted");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }
}
