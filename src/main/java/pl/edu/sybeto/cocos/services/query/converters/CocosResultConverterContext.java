/*
 * Holds a converter's output file and a string-keyed map of per-conversion state, such as caller
 * parameters and the open writer. On close it hands itself to a callback that releases that state.
 */
package pl.edu.sybeto.cocos.services.query.converters;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class CocosResultConverterContext implements Closeable {
    private final File outputFile;
    private final Map<String, Object> context = new HashMap<>();
    private final Consumer<CocosResultConverterContext> closeConsumer;

    public CocosResultConverterContext(File file, Consumer<CocosResultConverterContext> closeConsumer)
            throws FileNotFoundException {
        this.outputFile = file;

        this.closeConsumer = closeConsumer;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Returns null both when the key is missing and when the stored value is of another type.
     */
    public <T> T get(String key, Class<T> clazz) {
        if (getContext().containsKey(key)) {
            Object value = getContext().get(key);
            if (clazz.isAssignableFrom(value.getClass())) {
                return (T) value;
            }
        }

        return null;
    }

    @Override
    public void close() throws IOException {
        // The context releases nothing itself; the converter's callback decides what is closed.
        closeConsumer.accept(this);
    }
}
