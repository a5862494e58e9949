/*
 * Keeps a registry of in-memory pipes keyed by random UUID handles, so one side can write query
 * output to a handle while another reads it from the paired input stream. registerStream creates
 * the connected pair and stores the writing end. getOutputStream and getInputStream look up a
 * stream by its handle and throw StreamCorruptedException when the handle is unknown or already
 * removed. An entry leaves the map either when its writer closes, through the callback given at
 * registration, or when checkStreams finds it idle past the configured timeout.
 */
package pl.edu.sybeto.cocos.services.query.streaming;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StreamCorruptedException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.streaming.StreamRepository;

@Component
public class BiMapStreamRepository implements StreamRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(BiMapStreamRepository.class);

    /**
     * Maps each stream handle to its stream; the inverse view lets a closing stream remove itself
     * by value. Every read and mutation is done while holding this map's monitor.
     */
    private BiMap<String, LastAccessOutputStream> streams;

    /**
     * Milliseconds, since it is added to Date.getTime() in checkStreams.
     */
    @Value("${cocos.query.stream.timeout}")
    private Long streamTimeout;

    public BiMapStreamRepository() {
        streams = HashBiMap.create();
    }

    /* (non-Javadoc)
	 * @see pl.edu.sybeto.cocos.services.api.streaming.StreamRepository#registerStream()
	 */
    @Override
    public String registerStream() throws IOException {
        String uuid = UUID.randomUUID().toString();
        PipedOutputStream pipedStream = new PipedOutputStream();
        // The input end is connected to the writer here, so bytes written before anyone asks for
        // the input stream wait in the pipe's buffer; once that buffer is full, writes block until
        // a reader drains it.
        PipedInputStream inputStream = new PipedInputStream(pipedStream);
        // The stream does not know its own handle, so the callback removes it by value through the
        // inverse view.
        LastAccessOutputStream outputStream = new LastAccessOutputStream(pipedStream, inputStream, stream -> {
            synchronized (streams) {
                streams.inverse().remove(stream);
            }
        });
        synchronized (streams) {
            streams.put(uuid, outputStream);
        }
        return uuid;
    }

    /* (non-Javadoc)
	 * @see pl.edu.sybeto.cocos.services.api.streaming.StreamRepository#getOutputStream(java.lang.String)
	 */
    @Override
    public OutputStream getOutputStream(String streamHandle) throws IOException {
        LastAccessOutputStream stream;
        synchronized (streams) {
            stream = streams.get(streamHandle);
        }
        // The handle was never registered, or its stream was already closed or expired.
        if (stream == null) {
            throw new StreamCorruptedException(streamHandle);
        }
        return stream;
    }

    public InputStream getInputStream(String uuid) throws IOException {
        LastAccessOutputStream stream;
        synchronized (streams) {
            stream = streams.get(uuid);
        }
        if (stream == null) {
            throw new StreamCorruptedException(uuid);
        }
        return stream.getPipedInputStream();
    }

    /**
     * fixedDelay starts the next check 5 seconds after the previous one finishes, so runs never
     * overlap.
     */
    @Scheduled(fixedDelay = 5000)
    public void checkStreams() {
        long now = System.currentTimeMillis();
        synchronized (streams) {
            Iterator<Map.Entry<String, LastAccessOutputStream>> iterator = streams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, LastAccessOutputStream> entry = iterator.next();
                // Example: last access at 10000 ms with a 30000 ms timeout expires once now
                // exceeds 40000.
                if (entry.getValue().getLastAccess().getTime() + streamTimeout < now) {
                    try {
                        // Removal goes through the iterator; closeImmediately does not call the
                        // unregister callback, so the map is not changed again behind the
                        // iterator.
                        iterator.remove();
                        entry.getValue().closeImmediately();
                    } catch (IOException e) {
                        LOGGER.warn("Error while closing stream with timeout", e);
                    }
                    LOGGER.info("Closed query stream with timeout: " + entry.getKey());
                }
            }
        }
    }

}
