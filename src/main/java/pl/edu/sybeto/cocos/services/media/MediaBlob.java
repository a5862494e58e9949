/*
 * A Blob over an upload stream of known size, handed to the JDBC driver, which reads the stream
 * once when the row is stored. Positioned access and changes are unsupported.
 */
package pl.edu.sybeto.cocos.services.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import org.apache.commons.io.IOUtils;

public class MediaBlob implements Blob {

    private final InputStream stream;

    private final long size;

    public MediaBlob(InputStream stream, long size) {
        this.stream = stream;
        this.size = size;
    }

    @Override
    public long length() {
        return size;
    }

    @Override
    public InputStream getBinaryStream() {
        return stream;
    }

    /**
     * Reads from the stream's current position; pos must follow what was already read.
     */
    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        try {
            return IOUtils.toByteArray(stream, length);
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void free() {
        IOUtils.closeQuietly(stream);
    }
}
