/*
 * The execution of an anonymous query and its rows read page by page.
 */
package pl.edu.sybeto.cocos.services.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecutionStatus;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultRow;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryStatus;

public class CocosQueryExecutionServiceTest extends QueryTestBase {

    /**
     * This is the configured maximum number of result columns. The second test selects one column
     * more than this.
     */
    @Value("${cocos.impala.maxColumns}")
    private int maxColumns;

    @Test
    public void readsTheExecutionAndItsRowsPageByPage() throws Exception {
        // haloid <= 12 with ORDER BY haloid gives 12 rows numbered in haloid order.
        Long id = queryService.createQuery(simulationId(),
                "SELECT haloid, np FROM halos WHERE haloid <= 12 ORDER BY haloid", "q1-rows-" + System.nanoTime(), false)
                .getId();
        CocosQueryExecution execution = executionService.getExecution(await(id, CocosQueryStatus.EXECUTED));
        assertEquals(CocosQueryExecutionStatus.SUCCESS, execution.getStatus());
        assertNotNull(execution.getExecutionTime());
        // Metadata stores each column as "name (type)".
        assertEquals(Arrays.asList("haloid (bigint)", "np (int)"), execution.getMetadata().getValues());
        // Sorting by rowNumber fixes which rows fall on each page, whatever order they are stored
        // in.
        Sort byNumber = new Sort("rowNumber");
        Page<CocosQueryResultRow> first = executionService.getResultRows(execution, new PageRequest(0, 5, byNumber));
        // 12 rows in pages of 5 split as 5, 5 and 2, so page index 2 holds haloids 11 and 12.
        Page<CocosQueryResultRow> last = executionService.getResultRows(execution, new PageRequest(2, 5, byNumber));
        assertEquals(12, first.getTotalElements());
        assertEquals(3, first.getTotalPages());
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), haloIds(first));
        assertEquals(Arrays.asList("11", "12"), haloIds(last));
        // The second row of the last page has haloid 12 and np 224.
        assertEquals(Arrays.asList("12", "224"), last.getContent().get(1).getValues());
        // a detached execution saved again comes back with its new end date
        Thread.sleep(5);
        // Saving the execution again gives it a new end date, later than the one it had when it
        // was first read.
        assertTrue(executionService.addExecution(execution).getExecutionEndDate().after(execution.getExecutionEndDate()));
    }

    @Test
    public void keepsAtMostTheMaximumNumberOfColumns() throws Exception {
        // rangeClosed(0, maxColumns) produces maxColumns + 1 aliases, c0 to cN, one more than
        // allowed.
        String columns = IntStream.rangeClosed(0, maxColumns).mapToObj(i -> "haloid AS c" + i).collect(Collectors.joining(", "));
        Long id = queryService.createQuery(simulationId(), "SELECT " + columns + " FROM halos WHERE haloid = 7", "q1-wide-" + System.nanoTime(), false)
                .getId();
        CocosQueryExecution execution = executionService.getExecution(await(id, CocosQueryStatus.EXECUTED));
        // The extra column is dropped from the metadata and from every row, so the two counts
        // match.
        assertEquals(maxColumns, execution.getMetadata().getValues().size());
        assertEquals(maxColumns, executionService.getResultRows(execution, new PageRequest(0, 1)).getContent().get(0).getValues().size());
    }

    /**
     * This collects the first value of each row, which is haloid in the first test.
     */
    private static List<String> haloIds(Page<CocosQueryResultRow> page) {
        return page.getContent().stream().map(r -> r.getValues().get(0)).collect(Collectors.toList());
    }
}
