package pl.edu.sybeto.cocos.services.query.streaming;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.Date;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;

/**
 * Output stream that records the time of every write, flush or close, so the repository can expire
 * idle streams.
 */
public class LastAccessOutputStream extends OutputStream {

    /**
     * Volatile because the scheduled checker reads it from another thread than the writer.
     */
    private volatile Date lastAccess = new Date();

    private final OutputStream delegate;

    private final PipedInputStream pipedInputStream;

    private final Consumer<LastAccessOutputStream> unregisterConsumer;

    public LastAccessOutputStream(OutputStream delegate, PipedInputStream pipedInputStream, Consumer<LastAccessOutputStream> unregisterConsumer) {
        this.delegate = delegate;
        this.lastAccess = new Date();
        this.unregisterConsumer = unregisterConsumer;
        this.pipedInputStream = pipedInputStream;
    }

    public PipedInputStream getPipedInputStream() {
        return pipedInputStream;
    }

    @Override
    public void write(byte[] b) throws IOException {
        this.lastAccess = new Date();
        delegate.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        this.lastAccess = new Date();
        delegate.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        this.lastAccess = new Date();
        delegate.flush();
    }

    /**
     * Closes both pipe ends without touching lastAccess or the unregister callback, when the
     * stream expires.
     */
    protected void closeImmediately() throws IOException {
        IOUtils.closeQuietly(delegate);
        IOUtils.closeQuietly(pipedInputStream);
    }

    /**
     * Closes the writer's end only, so the reader still gets the rows left in the pipe; the
     * finally block makes sure the stream is unregistered even if closing throws.
     */
    @Override
    public void close() throws IOException {
        lastAccess = new Date();
        try {
            delegate.close();
        } finally {
            unregisterConsumer.accept(this);
        }
    }

    @Override
    public void write(int b) throws IOException {
        this.lastAccess = new Date();
        delegate.write(b);
    }

    public Date getLastAccess() {
        return lastAccess;
    }

}
