/*
 * Media are saved with their content, found by name, id and filter, updated, streamed
 * whole or by byte range, and deleted.
 */
package pl.edu.sybeto.cocos.services.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosMediaService;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.media.CocosMedia;
import pl.edu.sybeto.cocos.services.api.utils.filter.CocosMediaFilter;
import pl.edu.sybeto.cocos.services.api.utils.filter.InclusivityAware;
import pl.edu.sybeto.cocos.services.api.utils.filter.Range;

/**
 * Logs in as an admin, saves one 10-byte text medium, then checks lookups, filter bounds,
 * streaming, a rename and the delete against that one medium.
 */
public class CocosMediaServiceTest extends CocosServicesTestBase {

    @Autowired
    private CocosMediaService mediaService;

    /**
     * A negative start selects the whole stream; otherwise start and end bound the range, and the
     * bytes are decoded as UTF-8 for comparison.
     */
    private String content(Long id, long start, long end) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        if (start < 0) {
            mediaService.copyMediaStream(id, os);
        } else {
            mediaService.copyMediaStream(id, os, start, end);
        }
        return os.toString("UTF-8");
    }

    @Test
    public void saveFetchListStreamAndDelete() throws Exception {
        // The logged-in admin must come back as the medium's creator.
        CocosUser admin = login("u2-media@uni.edu", CocosRole.ROLE_ADMIN);
        CocosMedia media = new CocosMedia();
        media.setName("u2-logo");
        media.setOriginalName("logo.txt");
        media.setType("text/plain");
        // Matches the 10 bytes of the stream, which the size filter below checks against.
        media.setSize(10L);
        Long id = mediaService.saveOrUpdate(media, new ByteArrayInputStream("0123456789".getBytes("UTF-8"))).getId();

        assertEquals(id, mediaService.fetchByName("u2-logo").getId());
        assertEquals(admin.getId(), mediaService.fetchById(id).getCreatedBy().getId());
        CocosMediaFilter filter = new CocosMediaFilter();
        // Upper case and a part of the name, yet it must still match u2-logo.
        filter.setName("U2-LO");
        filter.setTypes(Collections.singleton("text/plain"));
        filter.setCreatedByUserId(admin.getId());
        // After the epoch, so the creation date bound matches any medium.
        filter.setCreationDate(new Range<Date>().setGreaterThan(new InclusivityAware<Date>().setValue(new Date(0))));
        // An inclusive upper bound of 10 lets the 10-byte medium through.
        filter.setSize(new Range<Long>().setLessThan(new InclusivityAware<Long>().setValue(10L).setInclusive(true)));
        assertEquals(Collections.singletonList(id), mediaService.fetch(filter, new PageRequest(0, 10)).map(CocosMedia::getId).getContent());
        // Changed to exclusive, the same bound of 10 now shuts out the 10-byte medium, so nothing
        // is found.
        filter.getSize().getLessThan().setInclusive(false);
        assertEquals(0, mediaService.fetch(filter, new PageRequest(0, 10)).getTotalElements());

        assertEquals("0123456789", content(id, -1, 0));
        // Byte range with both ends included, as an HTTP Range header gives it.
        assertEquals("2345", content(id, 2, 5));

        // An update without a new stream keeps the content, file name and creator.
        CocosMedia update = new CocosMedia();
        update.setId(id);
        update.setName("u2-logo-renamed");
        // A null stream asks for an update of the fields only; id, name and stored content are
        // checked below.
        CocosMedia updated = mediaService.saveOrUpdate(update, null);
        // The old name no longer finds it.
        assertNull(mediaService.fetchByName("u2-logo"));
        assertEquals(id, mediaService.fetchByName("u2-logo-renamed").getId());
        assertEquals("logo.txt", updated.getOriginalName());
        assertEquals(admin.getId(), updated.getCreatedBy().getId());
        assertEquals("0123456789", content(id, -1, 0));

        // After the delete, neither its id nor its name finds it.
        mediaService.delete(id);
        assertNull(mediaService.fetchById(id));
        assertNull(mediaService.fetchByName("u2-logo-renamed"));
    }
}
