/*
 * Writes query results as CSV using the CSVFormat.EXCEL settings of Commons CSV. createContext
 * opens a buffered writer over the output file, wraps it in a CSVPrinter and stores the printer in
 * the context under one key. writeHeader and writeRow look the printer up there for each record,
 * and closing the context closes the printer.
 */
package pl.edu.sybeto.cocos.services.query.converters;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.CocosQueryResultFileType;
import pl.edu.sybeto.cocos.services.query.converters.model.ColumnMetadata;

@Component
public class CocosCsvResultconverter extends BaseCocosResultConverter {

    private static final String CSV_PRINTER_KEY = "csv.printer";
    /**
     * BufferedWriter counts its size in chars, so this is a buffer of 1,048,576 chars.
     */
    private static final int BUFFER_SIZE = 1024 * 1024; //1MB

    @Override
    public CocosQueryResultFileType getSupportedFileType() {
        return CocosQueryResultFileType.CSV;
    }

    @Override
    protected CocosResultConverterContext createContext(final File file) throws IOException {
        // The close callback looks the printer up again at close time, and closeQuietly swallows
        // any IOException raised while flushing and closing it.
        CocosResultConverterContext context = new CocosResultConverterContext(file,
                c -> IOUtils.closeQuietly(getCsvPrinter(c)));
        Writer writer = new BufferedWriter(new FileWriter(file), BUFFER_SIZE);
        // EXCEL settings: comma separators, double quotes only where a field needs them, and
        // records ended by CRLF.
        CSVPrinter printer = new CSVPrinter(writer, CSVFormat.EXCEL);

        context.getContext().put(CSV_PRINTER_KEY, printer);

        return context;
    }

    private CSVPrinter getCsvPrinter(CocosResultConverterContext c) {
        return c.get(CSV_PRINTER_KEY, CSVPrinter.class);
    }

    @Override
    protected void writeHeader(CocosResultConverterContext context, List<ColumnMetadata> metadata) throws IOException {
        // The header is printed as an ordinary record built from each column's toString, so it
        // becomes the first line of the file, unless "csv.noHeader" is set.
        if (!Boolean.TRUE.equals(context.get("csv.noHeader", Boolean.class))) {
            writeRow(context, metadata.stream().sequential()
                    .map(column -> column.toString())
                    .collect(Collectors.toList()));
        }
    }

    @Override
    protected void writeRow(CocosResultConverterContext context, List<String> row) throws IOException {
        // Each value list becomes one record; a null value is printed as an empty field.
        getCsvPrinter(context).printRecord(row);
    }

}
