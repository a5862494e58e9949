/*
 * Converts query result rows into an HDF5 file for the GADGET file type, storing each column as
 * its own variable-length string array. createContext opens a writer and puts it into the shared
 * context map, together with a row offset of zero. writeHeader must run before any writeRow,
 * because it records the column names that writeRow reads back. Each writeRow writes one string
 * per column at the current offset and then advances the offset, so row n lands at index n of
 * every array.
 */
package pl.edu.sybeto.cocos.services.query.converters;

import ch.systemsx.cisd.hdf5.HDF5FactoryProvider;
import ch.systemsx.cisd.hdf5.HDF5GenericStorageFeatures;
import ch.systemsx.cisd.hdf5.IHDF5Writer;
import ch.systemsx.cisd.hdf5.IHDF5WriterConfigurator;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.CocosQueryResultFileType;
import pl.edu.sybeto.cocos.services.query.converters.model.ColumnMetadata;

@Component
public class CocosGadgetResultconverter extends BaseCocosResultConverter {

    private static final String HDF5_WRITER_KEY = "hdf5.writer";
    private static final String COLUMNS_KEY = "columns";
    private static final String OFFSET_KEY = "offset";

    @Override
    public CocosQueryResultFileType getSupportedFileType() {
        return CocosQueryResultFileType.GADGET;
    }

    @Override
    protected CocosResultConverterContext createContext(File file) throws IOException {
        IHDF5WriterConfigurator writerConfigurator = HDF5FactoryProvider.get().configure(file);
        // Limits the HDF5 file format to version 1.8 at both its lower and upper bound, and stores
        // strings as UTF-8.
        IHDF5Writer writer =
                writerConfigurator.fileFormat(IHDF5WriterConfigurator.FileFormatVersionBounds.V1_8_V1_8).useUTF8CharacterEncoding()
                        .writer();
        // The close callback closes the writer quietly, so errors on close are swallowed rather
        // than thrown.
        CocosResultConverterContext context =
                new CocosResultConverterContext(file, ctx -> IOUtils.closeQuietly(ctx.get(HDF5_WRITER_KEY, IHDF5Writer.class)));
        context.getContext().put(HDF5_WRITER_KEY, writer);
        context.getContext().put(OFFSET_KEY, 0L);
        return context;
    }

    private IHDF5Writer getWriter(CocosResultConverterContext c) {
        return c.get(HDF5_WRITER_KEY, IHDF5Writer.class);
    }

    private Long getOffset(CocosResultConverterContext c) {
        return c.get(OFFSET_KEY, Long.class);
    }

    private List<String> getColumns(CocosResultConverterContext c) {
        // Returns null until writeHeader has stored the column list.
        return (List<String>) c.get(COLUMNS_KEY, List.class);
    }

    @Override
    protected void writeHeader(CocosResultConverterContext context, List<ColumnMetadata> metadata) throws IOException {
        List<String> header = metadata.stream().map(ColumnMetadata::toString).collect(Collectors.toList());
        IHDF5Writer writer = getWriter(context);
        context.getContext().put(COLUMNS_KEY, header);
        for (String column : header) {
            // Each dataset is named by the column's toString and created with an initial size of
            // 100, using chunked storage.
            writer.string().createArrayVL(column, 100, HDF5GenericStorageFeatures.GENERIC_CHUNKED);
        }
    }

    @Override
    protected void writeRow(CocosResultConverterContext context, List<String> row) throws IOException {
        IHDF5Writer writer = getWriter(context);
        List<String> columns = getColumns(context);
        Long offset = getOffset(context);

        // one single-element block per column; the block index is the row number
        for (int i = 0; i < columns.size(); i++) {
            // The row must hold at least as many values as there are columns, or get throws; any
            // extra values are ignored.
            String value = row.get(i);
            writer.string().writeArrayBlock(columns.get(i), ArrayUtils.toArray(value), offset);
        }
        // Pre-increment stores offset plus one: after the first row, 0 becomes 1, so the next row
        // goes to block 1.
        context.getContext().put(OFFSET_KEY, ++offset);
    }
}
