/*
 * Collects query results into an in-memory table and writes it to a file in the format named by
 * the subclass. writeHeader must run first: it builds the table from the column metadata and
 * stores it in the converter context. writeRow then converts each string cell to the Java type of
 * its column and appends it. The final write runs in the callback built by createContext, which
 * sends the table to the format's writer in one pass.
 */
package pl.edu.sybeto.cocos.services.query.converters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import pl.edu.sybeto.cocos.services.api.exceptions.CocosInternalServiceException;
import pl.edu.sybeto.cocos.services.query.converters.model.ColumnMetadata;
import pl.edu.sybeto.cocos.services.query.converters.model.ColumnType;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.RowListStarTable;
import uk.ac.starlink.table.StarTableOutput;
import uk.ac.starlink.table.StarTableWriter;

/**
 * Base class for all {@link uk.ac.starlink.table.StarTable} based converters.
 */
public abstract class CocosStarTableResultConverter extends BaseCocosResultConverter {

    /**
     * Key under which the table is shared between the header step, the row step and the final
     * write.
     */
    private static final String TABLE_KEY = "startable.table";

    /**
     * Looks up the writer handler for each output format by name.
     */
    private StarTableOutput output = new StarTableOutput();

    /**
     * The handler name is the lowercased file type name, so VOTABLE asks for "votable". The
     * callback only captures the writer and the file, so no table needs to exist until the
     * callback runs.
     */
    @Override
    protected final CocosResultConverterContext createContext(File targetFile) throws IOException {
        String formatName = getSupportedFileType().name();
        StarTableWriter writer = output.getHandler(formatName.toLowerCase());
        return new CocosResultConverterContext(targetFile, ctx -> writeTable(targetFile, writer, ctx));
    }

    /**
     * Runs after all rows have been added. An IOException from opening, writing or closing the
     * stream is rethrown unchecked as CocosInternalServiceException.
     */
    private void writeTable(File file, StarTableWriter writer, CocosResultConverterContext ctx) {
        try (FileOutputStream os = new FileOutputStream(file)) {
            RowListStarTable table = ctx.get(TABLE_KEY, RowListStarTable.class);
            writer.writeStarTable(table, os);
        } catch (IOException e) {
            throw new CocosInternalServiceException(e);
        }
    }

    /**
     * Replaces any table already in the context. Column order here sets the index that writeRow
     * uses for each cell.
     */
    @Override
    protected final void writeHeader(CocosResultConverterContext context, List<ColumnMetadata> metadata) throws IOException {
        ColumnInfo[] infos = new ColumnInfo[metadata.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = convert(metadata.get(i));
        }
        RowListStarTable table = new RowListStarTable(infos);
        context.getContext().put(TABLE_KEY, table);
    }

    /**
     * The column description is always left as an empty string.
     */
    private ColumnInfo convert(ColumnMetadata columnMetadata) {
        return new ColumnInfo(columnMetadata.getName(), columnMetadata.getType().getValueClass(), "");
    }

    /**
     * Assumes the row has no more cells than the header has columns, since cell i looks up column
     * i.
     */
    @Override
    protected final void writeRow(CocosResultConverterContext context, List<String> row) throws IOException {
        RowListStarTable table = context.get(TABLE_KEY, RowListStarTable.class);
        Object[] rowArray = new Object[row.size()];
        for (int i = 0; i < rowArray.length; i++) {
            rowArray[i] = convert(row.get(i), table.getColumnInfo(i));
        }
        table.addRow(rowArray);
    }

    /**
     * The type is found again from the column's content class, so the class set in writeHeader
     * decides how a cell is parsed. For example, a "bigint" column holds Long, so the cell "42"
     * becomes Long 42.
     */
    private Object convert(String string, ColumnInfo columnInfo) {
        Class<?> requiredClass = columnInfo.getContentClass();
        ColumnType type = ColumnType.fromClass(requiredClass);
        return type.convert(string);
    }

}
