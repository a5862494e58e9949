/*
 * Stored media files and their content.
 */
package pl.edu.sybeto.cocos.services.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import pl.edu.sybeto.cocos.services.api.model.media.CocosMedia;
import pl.edu.sybeto.cocos.services.api.utils.filter.CocosMediaFilter;

/**
 * Media is found by name, by id or as a filtered page; saveOrUpdate takes the content as an
 * InputStream beside the entity.
 */
public interface CocosMediaService {

    CocosMedia fetchByName(String name);

    void delete(Long id);

    CocosMedia fetchById(Long id);

    Page<CocosMedia> fetch(CocosMediaFilter filter, Pageable pageable);

    CocosMedia saveOrUpdate(CocosMedia media, InputStream stream);

    void copyMediaStream(Long id, OutputStream os) throws IOException;

    /**
     * This overload also takes start and end as long positions; both copy overloads declare
     * IOException.
     */
    void copyMediaStream(Long id, OutputStream os, long start, long end) throws IOException;
}
