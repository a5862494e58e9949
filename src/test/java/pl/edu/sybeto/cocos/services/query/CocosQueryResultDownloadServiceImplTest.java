/*
 * A user's executed query downloaded as CSV, VOTable, HDF5 and Gadget, each file opened
 * by its own reader (commons-csv, STIL, JHDF5); an HDF5 file that fails is still closed.
 */
package pl.edu.sybeto.cocos.services.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import ch.systemsx.cisd.hdf5.HDF5Factory;
import ch.systemsx.cisd.hdf5.IHDF5Reader;
import pl.edu.sybeto.cocos.services.api.CocosQueryResultDownloadService;
import pl.edu.sybeto.cocos.services.api.model.CocosQueryResultFileType;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;
import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.table.StarTableFactory;
import uk.ac.starlink.util.FileDataSource;

public class CocosQueryResultDownloadServiceImplTest extends QueryTestBase {

    @Autowired
    private CocosQueryResultDownloadService downloadService;

    @Autowired
    private DataSource dataSource;

    @Test
    public void downloadsEachFileType() throws Exception {
        login("q2-download@uni.edu", CocosRole.ROLE_USER);
        // The query joins galaxies and halos for galaxyid 1 to 3 in order. Its columns read back
        // below as 64-, 32-, 16- and 8-bit values, so each width is mapped.
        CocosQuery query = await(queryService.createQuery(simulationId(), "SELECT g.galaxyid, g.galtype, g.central, h.np,"
                + " h.mvir FROM galaxies g JOIN halos h ON g.haloid = h.haloid WHERE g.galaxyid <= 3 ORDER BY g.galaxyid",
                null, false).getId(), CocosQueryStatus.EXECUTED);
        CocosQueryExecution execution = executionService.getExecution(query);

        File csv = downloadService.getQueryResult(execution, CocosQueryResultFileType.CSV).getFile();
        // The first record is taken as the header, so get(1) is the second data row, galaxy 2.
        List<CSVRecord> records = CSVFormat.EXCEL.withFirstRecordAsHeader().parse(new FileReader(csv)).getRecords();
        assertEquals(3, records.size());
        assertEquals("2", records.get(1).get("galaxyid"));
        // The boolean column is written to CSV as the text false or true.
        assertEquals("false", records.get(1).get("central"));

        File votable = downloadService.getQueryResult(execution, CocosQueryResultFileType.VOTABLE).getFile();
        StarTable table = new StarTableFactory().makeStarTable(new FileDataSource(votable), "votable");
        // Column index 3 is np, the fourth selected column, so the VOTable keeps the column order.
        assertEquals("np", table.getColumnInfo(3).getName());
        // Row 2, column 0 is galaxyid 3, read back as a Long.
        assertEquals(3L, table.getCell(2, 0));
        // Row 0, column 2 is central for galaxy 1, which is TRUE.
        assertEquals(Boolean.TRUE, table.getCell(0, 2));

        File hdf5 = downloadService.getQueryResult(execution, CocosQueryResultFileType.HDF5).getFile();
        // try-with-resources closes the reader. Each column is a dataset named after it, with an
        // integer width that matches its type.
        try (IHDF5Reader reader = HDF5Factory.openForReading(hdf5)) {
            assertArrayEquals(new long[] {1, 2, 3}, reader.int64().readArray("galaxyid"));
            assertArrayEquals(new int[] {37, 37, 37}, reader.int32().readArray("np"));
            assertArrayEquals(new short[] {0, 1, 2}, reader.int16().readArray("galtype"));
            // The boolean column central is stored as the bytes 1 and 0.
            assertArrayEquals(new byte[] {1, 0, 0}, reader.int8().readArray("central"));
        }

        File gadget = downloadService.getQueryResult(execution, CocosQueryResultFileType.GADGET).getFile();
        // The Gadget file also opens as HDF5, but galaxyid is stored there as strings.
        try (IHDF5Reader reader = HDF5Factory.openForReading(gadget)) {
            assertArrayEquals(new String[] {"1", "2", "3"}, reader.string().readArray("galaxyid"));
        }
    }

    @Test
    public void anHdf5FileThatCannotBeWrittenIsClosed() throws Exception {
        login("q2-download@uni.edu", CocosRole.ROLE_USER);
        // The CASE yields NULL in column m for haloid 2 only, so writing fails partway through the
        // file.
        CocosQuery query = await(queryService.createQuery(simulationId(), "SELECT haloid, CASE WHEN haloid = 2 THEN NULL"
                + " ELSE mvir END AS m FROM halos WHERE haloid <= 3", null, false).getId(), CocosQueryStatus.EXECUTED);
        CocosQueryExecution execution = executionService.getExecution(query);
        try {
            // Writing the NULL into a numeric dataset is expected to end in NumberFormatException.
            downloadService.getQueryResult(execution, CocosQueryResultFileType.HDF5);
            fail("NULL written as a double");
        } catch (NumberFormatException e) {
            // HDF5 has no NULL for numbers
        }
        List<String> open = new ArrayList<>();
        // On Linux, /proc/self/fd lists this process's open descriptors, each as a symbolic link
        // to the open file.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                // Any link ending in .h5 means an HDF5 file was left open after the failure.
                if (Files.isSymbolicLink(descriptor) && Files.readSymbolicLink(descriptor).toString().endsWith(".h5")) {
                    open.add(descriptor.toString());
                }
            }
        }
        // The list of open .h5 files must be empty, otherwise the failing download left its file
        // open.
        assertEquals(Collections.emptyList(), open);
    }

    @Test
    public void downloadKeepsTheRowOrderWhenRowsAreStoredOutOfOrder() throws Exception {
        login("q2-download@uni.edu", CocosRole.ROLE_USER);
        // This raises the row limit of user queries to 2000, so the 1200-row cross join is not cut
        // short.
        Long limit = configure("query.limit", "CocosUserQuery", null, 2000);
        try {
            // Each galaxy is paired with haloid 1 and then 2, so record i holds galaxy i/2 + 1 and
            // haloid i%2 + 1. Record 207 is therefore galaxy 104 with haloid 2.
            CocosQuery query = await(queryService.createQuery(simulationId(), "SELECT g.galaxyid, h.haloid FROM galaxies g,"
                    + " halos h WHERE h.haloid <= 2 ORDER BY g.galaxyid, h.haloid", null, false).getId(), CocosQueryStatus.EXECUTED);
            CocosQueryExecution execution = executionService.getExecution(query);
            // Rewritten rows move to the end of the table, as rows of results stored side by side interleave.
            new JdbcTemplate(dataSource).update("UPDATE cocosqueryresultrow SET rownumber = rownumber"
                    + " WHERE queryresult_id = ? AND rownumber < 600", execution.getId());

            File csv = downloadService.getQueryResult(execution, CocosQueryResultFileType.CSV).getFile();
            List<CSVRecord> records = CSVFormat.EXCEL.withFirstRecordAsHeader().parse(new FileReader(csv)).getRecords();
            // All 1200 rows are written, 600 galaxies times 2 halos.
            assertEquals(1200, records.size());
            // Record 207 is among the rewritten rows, so it is correct only if the download orders
            // rows by their number.
            assertEquals("104", records.get(207).get("galaxyid"));
            assertEquals("2", records.get(207).get("haloid"));
        } finally {
            unconfigure(limit);
        }
    }
}
