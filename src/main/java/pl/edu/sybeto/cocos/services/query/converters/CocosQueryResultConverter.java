package pl.edu.sybeto.cocos.services.query.converters;

import java.io.IOException;

import org.springframework.core.io.Resource;

import pl.edu.sybeto.cocos.services.api.model.CocosQueryResultFileType;

/**
 * Each implementation handles one file type. convert reads the provider's metadata and all its
 * rows once, and returns a resource backed by a file.
 */
public interface CocosQueryResultConverter {

    /**
     * Converts cocos query in intermediate format to job query result file
     *
     * @param resultProvider
     * @return resource containing result file
     * @throws IOException
     */
    Resource convert(CocosResultProvider resultProvider) throws IOException;

    /**
     * @return the file type which is supported by implementation
     */
    CocosQueryResultFileType getSupportedFileType();
}
