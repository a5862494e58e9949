/*
 * Supplies the rows of a still-open Impala query handle, at most maxRows per provider, from
 * where the handle's previous fetch stopped; a new provider on the same handle gives the next
 * chunk. getDataIterator returns the same iterator on each call, and getCount tells how many
 * rows it has handed out. Runs inside the caller's Impala transaction.
 */
package pl.edu.sybeto.cocos.services.query.converters;

import com.cloudera.beeswax.api.QueryHandle;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.database.impala.ImpalaDatabaseClient;
import pl.edu.sybeto.cocos.services.query.converters.model.ColumnMetadata;
import pl.edu.sybeto.cocos.services.query.converters.model.ColumnType;

@Component
@Scope("prototype")
public class CocosImpalaHandleResultProvider implements CocosResultProvider {

    @Autowired
    private ImpalaDatabaseClient databaseClient;

    @Value("${cocos.impala.fetchSize}")
    private Integer fetchSize;

    private final QueryHandle handle;

    private final int maxRows;

    private final HandleIterator iterator = new HandleIterator();

    public CocosImpalaHandleResultProvider(QueryHandle handle, int maxRows) {
        this.handle = handle;
        this.maxRows = maxRows;
    }

    @Override
    public List<ColumnMetadata> getMetadata() {
        return databaseClient.getMetadata(handle).getSchema().getFieldSchemas().stream()
                .map(f -> new ColumnMetadata(f.getName(), ColumnType.fromImpalaColumnType(f.getType())))
                .collect(Collectors.toList());
    }

    @Override
    public HandleIterator getDataIterator() {
        return iterator;
    }

    /**
     * Fetches a page at a time; a page shorter than asked means the handle has no more rows.
     */
    public class HandleIterator implements Iterator<List<String>> {

        private Iterator<List<String>> page;

        private long count;

        private boolean finished;

        @Override
        public boolean hasNext() {
            if ((page == null || !page.hasNext()) && !finished && count < maxRows) {
                int size = (int) Math.min(fetchSize, maxRows - count);
                List<List<String>> rows = databaseClient.getData(handle, size);
                finished = rows.size() < size;
                page = rows.iterator();
            }
            return page != null && page.hasNext();
        }

        @Override
        public List<String> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            count++;
            return page.next();
        }

        public Long getCount() {
            return count;
        }
    }
}
