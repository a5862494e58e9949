/*
 * Builds a downloadable file from an execution's results. A provider from the factory supplies the
 * data, and the converter registered for the requested file type renders it. Converters are
 * collected once, at injection, into a map keyed by their supported type.
 */
package pl.edu.sybeto.cocos.services.query;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.CocosQueryResultDownloadService;
import pl.edu.sybeto.cocos.services.api.exceptions.CocosBuildQueryResultFileException;
import pl.edu.sybeto.cocos.services.api.model.CocosFileType;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;
import pl.edu.sybeto.cocos.services.query.converters.CocosQueryExecutionResultProviderFactory;
import pl.edu.sybeto.cocos.services.query.converters.CocosQueryResultConverter;
import pl.edu.sybeto.cocos.services.query.converters.CocosResultProvider;

@Component
public class CocosQueryResultDownloadServiceImpl implements CocosQueryResultDownloadService {
    @Autowired
    private CocosQueryExecutionResultProviderFactory providerFactory;

    private Map<CocosFileType, CocosQueryResultConverter> converters = new HashMap<>();

    @Autowired
    public void setConverters(List<CocosQueryResultConverter> converters) {
        for (CocosQueryResultConverter converter : converters) {
            // If two converters support the same type, the later one in the list replaces the
            // earlier.
            this.converters.put(converter.getSupportedFileType(), converter);
        }
    }

    public Resource getQueryResult(CocosQueryExecution execution, CocosFileType fileType) {
        CocosResultProvider resultProvider = providerFactory.getProvider(execution);
        // The file type must have a registered converter, since get returns null here otherwise.
        CocosQueryResultConverter converter = converters.get(fileType);
        try {
            return converter.convert(resultProvider);
        } catch (IOException e) {
            // Wrapping the checked IOException means the method needs no throws clause.
            throw new CocosBuildQueryResultFileException(e);
        }
    }
}
