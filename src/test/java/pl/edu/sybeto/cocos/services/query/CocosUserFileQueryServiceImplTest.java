/*
 * A file query writes a zip of converted chunks to the user's storage (filesystem
 * profile), saves its offset, is listed, read and deleted with its file; the quota aborts a
 * query with QUOTA, and the aborted ORDER BY query resumes from its offset, or whole when
 * it was aborted before its first row.
 */
package pl.edu.sybeto.cocos.services.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

import pl.edu.sybeto.cocos.services.api.CocosUserFileQueryService;
import pl.edu.sybeto.cocos.services.api.model.CocosQueryResultFileType;
import pl.edu.sybeto.cocos.services.api.model.CocosQuota;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryAbortInitiator;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.utils.filter.QueryFilter;
import pl.edu.sybeto.cocos.services.query.storage.FileStorage;

/**
 * Each test logs in under a username of its own before it creates queries, so the file listing and
 * quota it checks belong to that logged-in user.
 */
public class CocosUserFileQueryServiceImplTest extends QueryTestBase {

    @Autowired
    private CocosUserFileQueryService fileService;

    /**
     * The storage is used directly to write and delete the padding file that fills a user's quota,
     * without going through the query service.
     */
    @Autowired
    private FileStorage storage;

    /**
     * Creates a CSV file query on the seed simulation for the logged-in user and blocks until it
     * is EXECUTED or ABORTED. ABORTED is accepted too, so the quota tests can inspect a query the
     * quota stopped.
     */
    private CocosUserFileQuery create(String sql, String fileName) throws InterruptedException {
        Long id = fileService.createQuery(simulationId(), sql, fileName, CocosQueryResultFileType.CSV, null, false).getId();
        return (CocosUserFileQuery) await(id, CocosQueryStatus.EXECUTED, CocosQueryStatus.ABORTED);
    }

    /** A user with a quota of one megabyte, all of it taken by the file "pad" but for the given bytes. */
    private CocosUser loginWithFreeBytes(String username, int freeBytes) throws Exception {
        CocosUser user = login(username, CocosRole.ROLE_USER);
        // The quota is counted in megabytes: 1 here matches the 1024 * 1024 bytes the padding is
        // measured against.
        user.setFilesystemQuota(1);
        userService.updateUserProperties(user);
        try (OutputStream pad = storage.createFile(user, "pad")) {
            // With freeBytes 2500 the pad holds 1048576 - 2500 = 1046076 zero bytes, which leaves
            // 2500 bytes of the quota free.
            pad.write(new byte[1024 * 1024 - freeBytes]);
        }
        return user;
    }

    /** Entry names, then the CSV lines of each entry, read through the zip's central directory. */
    private List<List<String>> readZip(Long queryId) throws Exception {
        // The stream is copied to a temporary file because ZipFile needs random access to reach
        // the central directory.
        File copy = File.createTempFile("q2-", ".zip");
        FileUtils.copyInputStreamToFile(fileService.readUserFile(queryId), copy);
        // Index 0 starts as the list of names, and each entry's lines are appended after it. For
        // two entries the result is [[a.csv, b.csv], lines of a, lines of b].
        List<List<String>> entries = new ArrayList<>(Collections.singleton(new ArrayList<>()));
        try (ZipFile zip = new ZipFile(copy)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.get(0).add(entry.getName());
                entries.add(IOUtils.readLines(zip.getInputStream(entry), "UTF-8"));
            }
        }
        return entries;
    }

    @Test
    public void fileWrittenListedReadAndDeleted() throws Exception {
        login("q2-files@uni.edu", CocosRole.ROLE_USER);
        // The 201 lines checked below are a header plus 200 halo rows. After a complete run the
        // saved offset is that row count, 200.
        CocosUserFileQuery query = create("SELECT haloid, np FROM halos ORDER BY haloid", "halos");
        // A name given without an extension is stored with .zip added.
        assertEquals("halos.zip", query.getFileName());
        assertEquals(Long.valueOf(200), query.getOffset());
        List<CocosUserFileQuery> files = fileService.getFiles(query.getSimulation(), new QueryFilter(),
                new PageRequest(0, 10)).getContent();
        assertEquals(1, files.size());
        List<List<String>> zip = readZip(query.getId());
        assertEquals("[halos_0.csv]", zip.get(0).toString());
        // All 200 rows and the header land in one chunk, because this test keeps the default chunk
        // size.
        assertEquals(201, zip.get(1).size());
        assertEquals("haloid,np", zip.get(1).get(0));

        CocosQuota quota = fileService.getQuota();
        assertEquals(files.get(0).getFileSize().longValue(), quota.getUsed());
        // Available space comes from the default quota of 1024 MB: 1024 * 1024 * 1024 bytes minus
        // what the single file uses.
        assertEquals(1024L * 1024 * 1024 - quota.getUsed(), quota.getAvailable());

        queryService.removeQuery(query.getId());
        // The file is deleted asynchronously after the query is removed, so the test polls until
        // the used space is back to 0.
        await("file deleted", () -> fileService.getQuota().getUsed() == 0);
    }

    @Test
    public void quotaAbortsAndOrderedQueryResumes() throws Exception {
        // Sets 100 rows per chunk, with millimil as primary. The returned configuration id is
        // removed in finally, so later tests get the default back.
        Long chunkRows = configure("query.file.size", "millimil", null, 100);
        try {
            // all but a few kilobytes of the megabyte are taken
            CocosUser user = loginWithFreeBytes("q2-quota@uni.edu", 2500);
            // The resumed offset of 600 below shows 600 galaxy rows, which makes six 100-row
            // chunks, galaxies_0 to galaxies_5. Only part of them fits in about 2500 free bytes.
            CocosUserFileQuery query = create("SELECT galaxyid, x, y, z FROM galaxies ORDER BY galaxyid", "galaxies.zip");
            assertTrue(query.isResumable());
            assertEquals(CocosQueryStatus.ABORTED, query.getStatus());
            assertEquals(CocosQueryAbortInitiator.QUOTA, query.getAbortInitiator());
            assertEquals("Query aborted: the file quota is exceeded", executionService.getExecution(query).getFailureMessage());
            long offset = query.getOffset();
            // The offset counts whole chunks only. At least one chunk fitted and not all six did,
            // so it is 100, 200, 300, 400 or 500.
            assertTrue("offset " + offset, offset > 0 && offset < 600 && offset % 100 == 0);

            // Deleting the pad frees the quota, so the resumed query can write the remaining
            // chunks.
            storage.deleteFile(user, "pad");
            Long resumedId = fileService.resumeQuery(query).getId();
            // Resuming creates a query with a new id, and only EXECUTED is awaited for it.
            CocosUserFileQuery resumed = (CocosUserFileQuery) await(resumedId, CocosQueryStatus.EXECUTED);
            assertEquals(Long.valueOf(600), resumed.getOffset());
            // After the resume the aborted query is DELETED, while its chunks live on in the
            // resumed query's file.
            assertEquals(CocosQueryStatus.DELETED, queryService.fetchQuery(query.getId()).getStatus());
            // the rows from the offset on follow the chunks written before the abort
            List<List<String>> zip = readZip(resumedId);
            assertEquals("[galaxies_0.csv, galaxies_1.csv, galaxies_2.csv, galaxies_3.csv, galaxies_4.csv, galaxies_5.csv]",
                    zip.get(0).toString());
            // The first column of every data line, with each entry's header skipped, must run
            // exactly from 1 to 600 in order, so no row is lost or repeated where the two runs
            // meet.
            assertEquals(IntStream.rangeClosed(1, 600).mapToObj(String::valueOf).collect(Collectors.toList()),
                    zip.stream().skip(1).flatMap(lines -> lines.stream().skip(1)).map(l -> l.split(",")[0])
                            .collect(Collectors.toList()));
        } finally {
            unconfigure(chunkRows);
        }
    }

    @Test
    public void queryAbortedBeforeItsFirstRowResumesWhole() throws Exception {
        // room for the empty archive, not for the first chunk
        CocosUser user = loginWithFreeBytes("q2-quota0@uni.edu", 100);
        // Not even the first 200-row chunk fits in 100 bytes, so the abort comes before any row is
        // written and the saved offset is 0.
        CocosUserFileQuery query = create("SELECT haloid, np FROM halos ORDER BY haloid", "halos");
        assertEquals(CocosQueryAbortInitiator.QUOTA, query.getAbortInitiator());
        assertEquals(Long.valueOf(0), query.getOffset());

        storage.deleteFile(user, "pad");
        Long resumedId = fileService.resumeQuery(query).getId();
        // ABORTED ends the wait as well, so a failed resume stops polling, and the execution
        // status check below reports it.
        CocosUserFileQuery resumed = (CocosUserFileQuery) await(resumedId, CocosQueryStatus.EXECUTED, CocosQueryStatus.ABORTED);
        assertEquals(CocosQueryExecutionStatus.SUCCESS, executionService.getExecution(resumed).getStatus());
        List<List<String>> zip = readZip(resumedId);
        // A resume from offset 0 reruns the whole query: one chunk holding the header and 200
        // rows, the same as an uninterrupted run.
        assertEquals("[halos_0.csv]", zip.get(0).toString());
        assertEquals(201, zip.get(1).size());
    }
}
