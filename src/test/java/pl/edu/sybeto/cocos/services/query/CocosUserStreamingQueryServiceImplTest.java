/*
 * A streaming query's CSV, written in chunks, is read from its stream handle to the end;
 * a stream left idle longer than the timeout is closed and its handle forgotten.
 */
package pl.edu.sybeto.cocos.services.query;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import pl.edu.sybeto.cocos.services.api.CocosUserStreamingQueryService;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserStreamingQuery;
import pl.edu.sybeto.cocos.services.api.streaming.StreamRepository;
import pl.edu.sybeto.cocos.services.query.streaming.BiMapStreamRepository;

public class CocosUserStreamingQueryServiceImplTest extends QueryTestBase {

    @Autowired
    private CocosUserStreamingQueryService streamingService;

    @Autowired
    private StreamRepository streams;

    @Test
    public void csvReadFromStreamToItsEnd() throws Exception {
        // With 80-row chunks the 200 halo rows come as 80, 80 and 40 rows, so the reader crosses
        // two chunk boundaries.
        Long chunkRows = configure("query.file.size", "millimil", null, 80);
        try {
            login("q2-stream@uni.edu", CocosRole.ROLE_USER);
            CocosUserStreamingQuery query = streamingService.createQuery(simulationId(), "SELECT haloid, np FROM halos ORDER BY haloid", null);
            List<String> lines;
            // The stream may be read while the query is still writing. readLines returns only when
            // the stream reports its end, after the last chunk.
            try (InputStream in = streams.getInputStream(query.getStreamHandle())) {
                lines = IOUtils.readLines(in, "UTF-8");
            }
            // one header, then the 200 rows of three chunks
            assertEquals("haloid,np", lines.get(0));
            assertEquals(IntStream.rangeClosed(1, 200).mapToObj(String::valueOf).collect(Collectors.toList()),
                    lines.stream().skip(1).map(l -> l.split(",")[0]).collect(Collectors.toList()));
            // Reaching the end of the stream is not taken as proof of success, so the query's
            // status is checked as well.
            await(query.getId(), CocosQueryStatus.EXECUTED);

            // a small result is all written, and its stream closed, before the reader starts
            CocosUserStreamingQuery small = streamingService.createQuery(simulationId(), "SELECT count(*) AS n FROM halos", null);
            try (InputStream in = streams.getInputStream(small.getStreamHandle())) {
                // Waiting for EXECUTED before reading shows that a finished stream stays readable
                // from its handle.
                await(small.getId(), CocosQueryStatus.EXECUTED);
                // The count query yields a header line n and a single row holding 200.
                assertEquals("[n, 200]", IOUtils.readLines(in, "UTF-8").toString());
            }
        } finally {
            unconfigure(chunkRows);
        }
    }

    @Test(expected = StreamCorruptedException.class)
    public void idleStreamExpires() throws Exception {
        // The Spring proxy is unwrapped to reach the concrete repository, whose timeout field and
        // checkStreams are used directly.
        BiMapStreamRepository repository = AopTestUtils.getTargetObject(streams);
        // The registered stream has no writer and no reader, so it is idle from the start.
        String handle = repository.registerStream();
        Object timeout = ReflectionTestUtils.getField(repository, "streamTimeout");
        // A negative timeout makes every stream count as idle, so a single check expires the new
        // handle without waiting.
        ReflectionTestUtils.setField(repository, "streamTimeout", -1L);
        try {
            repository.checkStreams();
        } finally {
            // The repository is a shared bean, so its timeout is restored even if the check
            // throws.
            ReflectionTestUtils.setField(repository, "streamTimeout", timeout);
        }
        // Reading the forgotten handle is expected to throw StreamCorruptedException, which is the
        // exception this test declares.
        repository.getInputStream(handle);
    }
}
