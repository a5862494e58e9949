/*
 * Stores and serves media records whose binary content lives in a blob, inside Spring
 * transactions. Lookups by name go through the media cache, and saving evicts the entry for the
 * saved name so that the next lookup reloads it. Content is read back by opening the stored blob's
 * stream and passing it to a copying callback.
 */
package pl.edu.sybeto.cocos.services.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosMediaService;
import pl.edu.sybeto.cocos.services.api.CocosUserService;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.media.CocosMedia;
import pl.edu.sybeto.cocos.services.api.utils.filter.CocosMediaFilter;
import pl.edu.sybeto.cocos.services.database.repositories.CocosMediaRepository;

@Service
@Transactional
public class CocosMediaServiceImpl implements CocosMediaService {

    @Autowired
    private CocosMediaRepository repository;

    @Autowired
    private CocosUserService userService;

    /**
     * Cached per name, so a repeat call with the same name returns the cached record without
     * querying the repository.
     */
    @Override
    @Cacheable(cacheNames = "media", key = "#name")
    public CocosMedia fetchByName(String name) {
        return repository.getByName(name);
    }

    @Override
    @CacheEvict(cacheNames = "media", allEntries = true)
    public void delete(Long id) {
        repository.delete(id);
    }

    @Override
    public CocosMedia fetchById(Long id) {
        return repository.findOne(id);
    }

    @Override
    public Page<CocosMedia> fetch(CocosMediaFilter filter, Pageable pageable) {
        CocosMediaSpecification specification = new CocosMediaSpecification(filter);
        return repository.findAll(specification, pageable);
    }

    @Override
    @CacheEvict(cacheNames = "media", allEntries = true)
    public CocosMedia saveOrUpdate(CocosMedia media, InputStream stream) {
        CocosUser user = userService.getCurrentUser();
        CocosMedia modified;
        if (media.getId() != null) {
            // Updates reload the stored record, so its creator and creation date are kept and only
            // the fields copied below change.
            modified = repository.findOne(media.getId());
        } else {
            media.setCreatedBy(user);
            media.setCreationDate(new DateTime());
            modified = media;
        }
        modified.setName(media.getName());
        modified.setModificationDate(new DateTime());
        modified.setModifiedBy(user);
        // Without a new stream the old content, file name, size and type stay. With one, all four
        // are replaced together, and the declared size goes into the blob along with the stream.
        if (stream != null) {
            modified.setOriginalName(media.getOriginalName());
            modified.setSize(media.getSize());
            modified.setType(media.getType());
            modified.setData(new MediaBlob(stream, media.getSize()));
        }
        return repository.save(modified);
    }

    /**
     * The data stream is closed after the callback whether or not it succeeds. Any failure,
     * checked or not, reaches the caller wrapped in an IOException.
     */
    private void copy(Long id, ConsumerWithException<InputStream> consumer) throws IOException {
        CocosMedia media = fetchById(id);
        try (InputStream is = media.getData().getBinaryStream()) {
            consumer.accept(is);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void copyMediaStream(Long id, OutputStream os) throws IOException {
        copy(id, is -> IOUtils.copy(is, os));
    }

    @Override
    public void copyMediaStream(Long id, OutputStream os, long start, long end) throws IOException {
        // end is inclusive, as in an HTTP Range header; copyLarge takes a length.
        copy(id, is -> IOUtils.copyLarge(is, os, start, end - start + 1));
    }

    /**
     * Lets the copy lambdas throw checked exceptions such as IOException, which
     * java.util.function.Consumer cannot.
     */
    private interface ConsumerWithException<T> {
        void accept(T value) throws Exception;
    }
}
