/*
 * Queries written to files in the user's storage, the files and the storage quota.
 */
package pl.edu.sybeto.cocos.services.api;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import pl.edu.sybeto.cocos.services.api.model.CocosFileType;
import pl.edu.sybeto.cocos.services.api.model.CocosQuota;
import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.query.CocosUserFileQuery;
import pl.edu.sybeto.cocos.services.api.utils.filter.QueryFilter;

/**
 * The quota can be read with no arguments or for a given user, and files are listed per simulation
 * as a filtered Spring Data page.
 */
public interface CocosUserFileQueryService {

    CocosUserFileQuery createQuery(Long simulationId, String query, String fileName, CocosFileType fileType,
            String description, boolean userNotification);

    CocosQuota getQuota();

    CocosQuota getQuota(CocosUser user);

    CocosUserFileQuery resumeQuery(CocosUserFileQuery resumedQuery);

    /**
     * Takes the query id and a Long offset; resumeQuery, by contrast, takes the whole query and
     * returns one.
     */
    void updateOffsetInformation(Long queryId, Long offset);

    Page<CocosUserFileQuery> getFiles(CocosSimulation simulation, QueryFilter filter, Pageable pageable);

    /**
     * Returns the file content of the query with this id as a stream and declares IOException.
     */
    InputStream readUserFile(Long queryId) throws IOException;
}
