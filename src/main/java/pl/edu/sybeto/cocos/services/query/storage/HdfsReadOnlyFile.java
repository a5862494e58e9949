/*
 * Gives random-access reads over a forward-only HDFS input stream by tracking the read position
 * itself. The length is read once at construction, so later growth of the file is not seen.
 * Seeking forward skips bytes, while seeking backward closes the stream and reopens it from the
 * start. After close, every method that calls checkClosed throws IOException.
 */
package pl.edu.sybeto.cocos.services.query.storage;

import de.schlichtherle.truezip.rof.ReadOnlyFile;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HdfsReadOnlyFile implements ReadOnlyFile {

	private final FileSystem fileSystem;
	private final Path path;
	private InputStream stream;
	/**
	 * Offset of the next byte to read, kept in step with reads and seeks.
	 */
	private long currentPosition;
	private final Long length;
	private boolean closed = false;

	public HdfsReadOnlyFile(FileSystem fileSystem, Path path) throws IOException {
		this.fileSystem = fileSystem;
		this.path = path;
		this.stream = fileSystem.open(path);
		this.length = fileSystem.getFileStatus(path).getLen();
	}

	@Override
	public long length() throws IOException {
		checkClosed();
		return length;
	}

	@Override
	public long getFilePointer() throws IOException {
		checkClosed();
		return currentPosition;
	}

	private void checkClosed() throws IOException {
		if (this.closed) {
			throw new IOException();
		}
	}

	@Override
	public void seek(long pos) throws IOException {
		checkClosed();
		if (pos < 0) {
			throw new IOException();
		}
		// Seeking exactly to the length is allowed and leaves the file at its end.
		if (pos > length()) {
			throw new IOException();
		}
		// the stream only moves forward, so seeking backwards reopens it
		if (pos < currentPosition) {
			this.stream.close();
			this.stream = this.fileSystem.open(path);
			this.currentPosition = 0;
		}
		this.stream.skip(pos - this.currentPosition);
		this.currentPosition = pos;
	}

	@Override
	public int read() throws IOException {
		checkClosed();
		int result = this.stream.read();
		// A result of -1 marks end of file and leaves the position unchanged.
		if (result != -1) {
			currentPosition += 1;
		}
		return result;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkClosed();
		if (len == 0) {
			return 0;
		}
		int read = this.stream.read(b, off, len);
		if (read > 0) {
			this.currentPosition += read;
		}
		return read;
	}

	@Override
	public void readFully(byte[] buf) throws IOException {
		readFully(buf, 0, buf.length);
	}

	@Override
	public void readFully(byte[] buf, int off, int len) throws IOException {
		int read = 0;
		// Loops because read may return fewer bytes than asked for; a negative count means the
		// file ended first.
		while (read != len) {
			int count = read(buf, off + read, len - read);
			if (count < 0) {
				throw new EOFException();
			}
			read += count;
		}
	}

	@Override
	public void close() throws IOException {
		// The guard makes a second close do nothing.
		if (!this.closed) {
			this.stream.close();
			this.closed = true;
		}
	}
}
