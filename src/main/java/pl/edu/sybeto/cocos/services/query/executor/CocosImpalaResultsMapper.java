/*
 * Turns raw Impala result rows and schema into a query execution's rows and metadata, and links
 * both back to the execution. Each row is numbered from zero in stream order. Rows and metadata
 * are cut to the same column limit, so headers and cells stay aligned.
 */
package pl.edu.sybeto.cocos.services.query.executor;

import com.cloudera.beeswax.api.ResultsMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultEntry;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultMetadata;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultRow;

/**
 * A class responsible for mapping impala metadata and results into a cocos query results. The number of columns kept
 * is limited by the configured maximum.
 */
@Component
public class CocosImpalaResultsMapper {

    @Autowired
    private CocosQueryRowMapper rowMapper;

    @Autowired
    private CocosQueryMetadataMapper metadataMapper;

    /**
     * Must be set in configuration; the comparison in reduceColumns unboxes it.
     */
    @Value("${cocos.impala.maxColumns}")
    private Integer maxColumns;

    public CocosQueryExecution map(CocosQueryExecution queryResult, ResultsMetadata resultsMetadata, List<List<String>> results) {
        // Atomic because the counter is changed inside a lambda. The sequential stream keeps the
        // numbers in input order, for example 0, 1, 2 for three rows.
        final AtomicInteger rowNum = new AtomicInteger(0);
        List<CocosQueryResultRow> rows = results.stream().sequential()
                .map(data -> {
                    CocosQueryResultRow row = rowMapper.mapRow(data, rowNum.getAndIncrement());
                    row.setQueryResult(queryResult);
                    reduceColumns(row);
                    return row;
                })
                .collect(Collectors.toList());
        CocosQueryResultMetadata metadata = metadataMapper.mapMetadata(resultsMetadata);
        // Metadata is limited the same way as the rows, so the column counts still match.
        reduceColumns(metadata);
        queryResult.setRows(rows);
        queryResult.setMetadata(metadata);
        metadata.setQueryResult(queryResult);
        return queryResult;
    }

    /**
     * Lists at or under the limit are left untouched. Longer ones are replaced by a new list
     * holding a copy of their leading values, not a view of the old list.
     */
    private void reduceColumns(CocosQueryResultEntry entry) {
        if (entry.getValues().size() > maxColumns) {
            List<String> values = new ArrayList<>(entry.getValues().subList(0, maxColumns));
            entry.setValues(values);
        }
    }

}
