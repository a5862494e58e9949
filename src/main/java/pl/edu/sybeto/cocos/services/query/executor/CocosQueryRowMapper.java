/*
 * Wraps one result row's cell strings and its zero-based position into a query result row.
 */
package pl.edu.sybeto.cocos.services.query.executor;

import java.util.List;

import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryResultRow;

@Component
public class CocosQueryRowMapper {

    public CocosQueryResultRow mapRow(List<String> rowData, int rowNum) {
        CocosQueryResultRow cocosRow = new CocosQueryResultRow();
        // Copies the cells into the row's own list, so later changes to the input list do not
        // reach it.
        cocosRow.getValues().addAll(rowData);
        cocosRow.setRowNumber(rowNum);
        return cocosRow;
    }

}
