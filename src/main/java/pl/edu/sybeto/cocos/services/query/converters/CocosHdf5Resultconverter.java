/*
 * Writes query results as an HDF5 file in which each result column becomes its own one-dimensional
 * dataset named after the column. createContext opens a JHDF5 writer limited to the 1.8 file
 * format with UTF-8 strings and stores it, wrapped in a BufferedRowWriter, in the context.
 * writeHeader must run first, because it creates the datasets and fixes the column order. writeRow
 * then buffers rows, which are turned into columns and written in blocks of 500. Closing the
 * context writes the last partial block and closes the file.
 */
package pl.edu.sybeto.cocos.services.query.converters;

import ch.systemsx.cisd.hdf5.HDF5FactoryProvider;
import ch.systemsx.cisd.hdf5.HDF5FloatStorageFeatures;
import ch.systemsx.cisd.hdf5.HDF5GenericStorageFeatures;
import ch.systemsx.cisd.hdf5.HDF5IntStorageFeatures;
import ch.systemsx.cisd.hdf5.IHDF5Writer;
import ch.systemsx.cisd.hdf5.IHDF5WriterConfigurator;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.CocosQueryResultFileType;
import pl.edu.sybeto.cocos.services.query.converters.model.ColumnMetadata;

@Component
public class CocosHdf5Resultconverter extends BaseCocosResultConverter {

    private static final String BUFFERED_WRITER = "buffered.writer";
    /**
     * Used both as the initial length of every dataset and as the number of rows buffered before a
     * block is written.
     */
    private static final Integer BUFFER_SIZE = 500;

    @Override
    public CocosQueryResultFileType getSupportedFileType() {
        return CocosQueryResultFileType.HDF5;
    }

    @Override
    protected CocosResultConverterContext createContext(final File file) throws IOException {
        IHDF5WriterConfigurator writerConfigurator = HDF5FactoryProvider
                .get().configure(file);
        IHDF5Writer writer = writerConfigurator.fileFormat(IHDF5WriterConfigurator.FileFormatVersionBounds.V1_8_V1_8)
                .useUTF8CharacterEncoding()
                .writer();

        // The callback fetches the writer as a plain Closeable. BufferedRowWriter.close writes the
        // remaining rows before closing the HDF5 file, and closeQuietly swallows only an
        // IOException from it.
        CocosResultConverterContext context = new CocosResultConverterContext(file,
                c -> IOUtils.closeQuietly(c.get(BUFFERED_WRITER, Closeable.class)));
        context.getContext().put(BUFFERED_WRITER, new BufferedRowWriter(writer));

        return context;
    }

    private BufferedRowWriter getWriter(CocosResultConverterContext c) {
        return c.get(BUFFERED_WRITER, BufferedRowWriter.class);
    }

    @Override
    protected void writeHeader(CocosResultConverterContext context, List<ColumnMetadata> metadata) throws IOException {
        BufferedRowWriter writer = getWriter(context);
        writer.setColumns(metadata);
    }

    @Override
    protected void writeRow(CocosResultConverterContext context, List<String> row) throws IOException {
        BufferedRowWriter writer = getWriter(context);
        writer.writeRow(row);
    }

    /**
     * Collects rows in memory and writes them column by column at a running row offset.
     */
    private static class BufferedRowWriter implements Closeable {
        /**
         * Row index at which the next block starts, equal to the number of rows already written to
         * each dataset.
         */
        private Long offset = 0l;
        private final IHDF5Writer writer;
        private List<ColumnMetadata> columns;
        /**
         * Rows as received; each must hold at least one value per column, in the same order as
         * columns.
         */
        private List<List<String>> bufferedRows = new ArrayList<>();

        public BufferedRowWriter(IHDF5Writer writer) {
            this.writer = writer;
        }

        /**
         * Must be called before the first writeRow. It creates one chunked array of initial size
         * BUFFER_SIZE per column.
         */
        public void setColumns(List<ColumnMetadata> columns) {
            this.columns = columns;

            // Type mapping: BOOLEAN to 8-bit, SMALLINT to 16-bit, INT to 32-bit and LONG to 64-bit
            // integers, DOUBLE to 64-bit floats, STRING to variable-length strings. A type with no
            // case gets no dataset here and is skipped again in saveRows.
            for (ColumnMetadata column : columns) {
                switch (column.getType()) {
                case BOOLEAN:
                    writer.int8().createArray(column.getName(), BUFFER_SIZE,
                            HDF5IntStorageFeatures.INT_CHUNKED);
                    break;
                case STRING:
                    writer.string().createArrayVL(column.getName(), BUFFER_SIZE,
                            HDF5GenericStorageFeatures.GENERIC_CHUNKED);
                    break;
                case LONG:
                    writer.int64().createArray(column.getName(), BUFFER_SIZE,
                            HDF5IntStorageFeatures.INT_CHUNKED);
                    break;
                case INT:
                    writer.int32().createArray(column.getName(), BUFFER_SIZE, HDF5IntStorageFeatures.INT_CHUNKED);
                    break;
                case SMALLINT:
                    writer.int16().createArray(column.getName(), BUFFER_SIZE, HDF5IntStorageFeatures.INT_CHUNKED);
                    break;
                case DOUBLE:
                    writer.float64().createArray(column.getName(), BUFFER_SIZE,
                            HDF5FloatStorageFeatures.FLOAT_CHUNKED);
                    break;
                }
            }
        }

        /**
         * A block is flushed once 500 rows are buffered. For example, 1234 rows give blocks at
         * offsets 0 and 500 from here, and the last 234 rows are written at offset 1000 only when
         * close runs.
         */
        protected void writeRow(List<String> row) throws IOException {
            bufferedRows.add(row);
            if (bufferedRows.size() >= BUFFER_SIZE) {
                saveRows();
            }
        }

        private void saveRows() {

            // Transposes the buffered rows into one value list per column, so each dataset is
            // written with a single block call.
            List<List<String>> columnValues = new ArrayList<>();

            for (int i = 0; i < columns.size(); i++) {
                columnValues.add(new ArrayList<>());
            }

            for (List<String> row : bufferedRows) {
                for (int i = 0; i < columnValues.size(); i++) {
                    // A row shorter than the column list throws IndexOutOfBoundsException here;
                    // extra trailing values are ignored.
                    columnValues.get(i).add(row.get(i));
                }
            }

            for (int i = 0; i < columns.size(); i++) {
                ColumnMetadata column = columns.get(i);
                List<String> singleColumnValues = columnValues.get(i);

                // offset counts rows, so a shorter last block still lands right after the previous ones
                switch (column.getType()) {
                case BOOLEAN:
                    // Boolean.valueOf is true only for "true" in any letter case, so any other
                    // text, or null, is stored as 0. The AtomicInteger is just a counter the
                    // lambda can change.
                    byte[] output = new byte[singleColumnValues.size()];
                    AtomicInteger index = new AtomicInteger();
                    singleColumnValues.stream().sequential().forEach(v -> {
                        output[index.getAndIncrement()] = Boolean.valueOf(v) ? (byte) 1 : (byte) 0;
                    });
                    writer.int8().writeArrayBlockWithOffset(column.getName(), output, output.length, offset);
                    break;
                case STRING:
                    writer.string().writeArrayBlockWithOffset(column.getName(),
                            singleColumnValues.toArray(new String[0]), singleColumnValues.size(), offset);
                    break;
                // Numeric columns are parsed from text. A null or unparsable value throws and
                // stops the block partway, after the earlier columns of this block were already
                // written.
                case LONG:
                    long[] longValues = singleColumnValues.stream().sequential().mapToLong(v -> Long.valueOf(v))
                            .toArray();
                    writer.int64().writeArrayBlockWithOffset(column.getName(), longValues, longValues.length,
                            offset);
                    break;
                case INT:
                    int[] intValues = singleColumnValues.stream().mapToInt(Integer::parseInt).toArray();
                    writer.int32().writeArrayBlockWithOffset(column.getName(), intValues, intValues.length, offset);
                    break;
                case SMALLINT:
                    short[] shortValues = new short[singleColumnValues.size()];
                    for (int j = 0; j < shortValues.length; j++) {
                        // A value outside the short range throws NumberFormatException rather than
                        // wrapping.
                        shortValues[j] = Short.parseShort(singleColumnValues.get(j));
                    }
                    writer.int16().writeArrayBlockWithOffset(column.getName(), shortValues, shortValues.length, offset);
                    break;
                case DOUBLE:
                    double[] doubleValues = singleColumnValues.stream().sequential()
                            .mapToDouble(v -> Double.valueOf(v)).toArray();
                    writer.float64().writeArrayBlockWithOffset(column.getName(), doubleValues, doubleValues.length,
                            offset);
                    break;
                }
            }
            // The offset moves only after every column has had its block written, so each dataset
            // receives the same row range.
            offset += bufferedRows.size();
            // Emptying the buffer lets it refill, and keeps close from writing these rows a second
            // time.
            bufferedRows.clear();

        }

        @Override
        public void close() throws IOException {
            // Writes the final partial block. The check keeps a zero-length block from being
            // written; the file is closed even when a value cannot be converted.
            try {
                if (!bufferedRows.isEmpty()) {
                    saveRows();
                }
            } finally {
                IOUtils.closeQuietly(writer);
            }
        }
    }

}
