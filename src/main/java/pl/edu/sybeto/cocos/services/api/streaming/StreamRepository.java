/*
 * Streams of streaming queries, addressed by a handle: the query writes, the client reads.
 */
package pl.edu.sybeto.cocos.services.api.streaming;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamRepository {

    String registerStream() throws IOException;

    OutputStream getOutputStream(String streamHandle) throws IOException;

    InputStream getInputStream(String streamHandle) throws IOException;
}
