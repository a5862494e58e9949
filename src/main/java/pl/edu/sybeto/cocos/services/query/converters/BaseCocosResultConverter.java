/*
 * Drives every conversion the same way: convert makes a temporary output file and has the subclass
 * open a context over it. It then copies the caller's parameters into that context, writes the
 * header from the provider's metadata and writes each data row in iteration order. The subclass
 * decides what the context holds and how it is released. Closing the context at the end of the try
 * block finishes the file before it is returned as a resource.
 */
package pl.edu.sybeto.cocos.services.query.converters;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

import pl.edu.sybeto.cocos.services.query.converters.model.ColumnMetadata;

public abstract class BaseCocosResultConverter implements CocosQueryResultConverter {

    @Override
    public Resource convert(CocosResultProvider resultProvider) throws IOException {
        return convert(resultProvider, Collections.emptyMap());
    }

    /**
     * The parameters (e.g. "csv.noHeader") are put into the conversion's context.
     */
    public Resource convert(CocosResultProvider resultProvider, Map<String, Object> parameters) throws IOException {
        File outputFile = File.createTempFile("query", getSupportedFileType().getExtension());

        try (CocosResultConverterContext context = createContext(outputFile)) {
            // Parameters go in after createContext, so they share one map with the subclass's own
            // entries and are readable from writeHeader and writeRow.
            context.getContext().putAll(parameters);
            writeHeader(context, resultProvider.getMetadata());

            for (Iterator<List<String>> dataIterator = resultProvider.getDataIterator(); dataIterator.hasNext();) {
                List<String> row = dataIterator.next();
                writeRow(context, row);
            }
        }

        return new FileSystemResource(outputFile);
    }

    protected abstract CocosResultConverterContext createContext(final File file) throws IOException;

    protected abstract void writeHeader(CocosResultConverterContext context, List<ColumnMetadata> metadata)
            throws IOException;

    protected abstract void writeRow(CocosResultConverterContext context, List<String> row) throws IOException;
}
