/*
 * Builds result metadata with one entry per column, formatted as name and type, for example "id
 * (bigint)".
 */
package pl.edu.sybeto.cocos.services.query.executor;

import com.cloudera.beeswax.api.ResultsMetadata;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultMetadata;

@Component
public class CocosQueryMetadataMapper {

    public CocosQueryResultMetadata mapMetadata(ResultsMetadata resultsMetadata) {
        CocosQueryResultMetadata metadata = new CocosQueryResultMetadata();
        for (FieldSchema column : resultsMetadata.getSchema().getFieldSchemas()) {
            // Entries follow schema order, which matches the cell order in each result row.
            metadata.getValues().add(column.getName() + " (" + column.getType() + ")");
        }
        return metadata;
    }

}
