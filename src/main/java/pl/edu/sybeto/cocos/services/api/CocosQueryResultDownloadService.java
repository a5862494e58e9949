/*
 * A stored result converted to a file of the given type.
 */
package pl.edu.sybeto.cocos.services.api;

import org.springframework.core.io.Resource;

import pl.edu.sybeto.cocos.services.api.model.CocosFileType;
import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;

public interface CocosQueryResultDownloadService {

    Resource getQueryResult(CocosQueryExecution execution, CocosFileType fileType);
}
