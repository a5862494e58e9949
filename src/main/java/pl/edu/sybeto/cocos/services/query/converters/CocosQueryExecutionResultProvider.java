/*
 * Supplies the column descriptions and rows of one stored query execution to a converter. It is a
 * prototype bean built around a single execution, with the row repository injected. getMetadata
 * parses the execution's stored column descriptions. getDataIterator reads that execution's result
 * rows from the repository one page at a time as the caller iterates, holding only the current
 * page.
 */
package pl.edu.sybeto.cocos.services.query.converters;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.exceptions.CocosQueryErrorException;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultRow;
import pl.edu.sybeto.cocos.services.database.repositories.CocosQueryResultRowRepository;
import pl.edu.sybeto.cocos.services.query.converters.model.ColumnMetadata;
import pl.edu.sybeto.cocos.services.query.converters.model.ColumnType;

@Component
@Scope("prototype")
@Transactional
public class CocosQueryExecutionResultProvider implements CocosResultProvider {

    /**
     * Must match the whole text "name (type)" with no whitespace in either part. For example, "age
     * (int)" gives name age and type text int, while "first name (string)" does not match.
     */
    private static final Pattern COLUMN_METADATA_PATTERN = Pattern.compile("(\\S+) \\((\\S+)\\)");

    private final CocosQueryExecution queryExecution;

    @Autowired
    private CocosQueryResultRowRepository rowRepository;

    private static final Integer FETCH_SIZE = 1000;

    public CocosQueryExecutionResultProvider(CocosQueryExecution queryExecution) {
        this.queryExecution = queryExecution;
    }

    @Override
    public List<ColumnMetadata> getMetadata() {
        return queryExecution.getMetadata().getValues().stream()
                .sequential()
                .map(columnMetadataString -> {
                    Matcher matcher = COLUMN_METADATA_PATTERN.matcher(columnMetadataString);
                    if (matcher.matches()) {
                        ColumnType columnType = ColumnType.fromImpalaColumnType(matcher.group(2));
                        return new ColumnMetadata(matcher.group(1), columnType);
                    } else {
                        // One malformed entry fails the whole call; no partial list is returned.
                        throw new CocosQueryErrorException("Wrong metadata information: " + columnMetadataString);
                    }

                })
                .collect(Collectors.toList());
    }

    @Override
    public Iterator<List<String>> getDataIterator() {
        // Rows are read lazily in pages of FETCH_SIZE (1000), in rowNumber order. The page index
        // grows with each fetch, so page 2 covers rows 2000 to 2999.
        return new Iterator<List<String>>() {
            private int page = 0;
            private Iterator<CocosQueryResultRow> fetchedRows;

            @Override
            public boolean hasNext() {

                // A fetch happens only when no page is held yet or the current one is used up, so
                // repeated hasNext calls within a page run no query.
                if (fetchedRows == null || !fetchedRows.hasNext()) {
                    //need to fetch new portion of data
                    PageRequest pageRequest = new PageRequest(page++, FETCH_SIZE, Sort.Direction.ASC, "rowNumber");
                    Page<CocosQueryResultRow> rows = rowRepository.findByQueryResult(queryExecution, pageRequest);
                    // An empty page ends the iteration. With 2000 rows, the third fetch (page
                    // index 2) comes back empty.
                    if (!rows.hasContent()) {
                        return false;
                    }
                    fetchedRows = rows.getContent().iterator();
                }

                return true;
            }

            @Override
            public List<String> next() {
                // next never fetches, so hasNext must be called before it once a page runs out;
                // otherwise it throws IllegalStateException.
                if (fetchedRows != null && fetchedRows.hasNext()) {
                    // The row's values are returned as a new list.
                    return fetchedRows.next().getValues().stream()
                            .collect(Collectors.toList());
                } else {
                    throw new IllegalStateException();
                }

            }
        };
    }

}
