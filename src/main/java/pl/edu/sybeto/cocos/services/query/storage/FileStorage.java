/*
 * Declares per-user file operations, each keyed by a user and a name inside that user's storage
 * area. They cover random-access reading, creating, appending, deleting, renaming, sizing and
 * existence checks, plus quota reporting and removal of the whole area. Spring profiles choose
 * between a local-disk and an HDFS implementation.
 */
package pl.edu.sybeto.cocos.services.query.storage;

import de.schlichtherle.truezip.rof.ReadOnlyFile;

import java.io.IOException;
import java.io.OutputStream;

import pl.edu.sybeto.cocos.services.api.model.CocosQuota;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;

public interface FileStorage {
    ReadOnlyFile readFile(CocosUser cocosUser, String fileName) throws IOException;

    OutputStream appendFile(CocosUser cocosUser, String fileName) throws IOException;

    OutputStream createFile(CocosUser cocosUser, String fileName) throws IOException;

    boolean deleteFile(CocosUser user, String fileName) throws IOException;

    CocosQuota getQuota(CocosUser user) throws IOException;

    Long getFileSize(CocosUser user, String fileName) throws IOException;

    boolean renameFile(CocosUser user, String oldName, String newName) throws IOException;

    boolean removeUserDirectory(CocosUser user) throws IOException;

    boolean exists(CocosUser user, String key) throws IOException;
}
