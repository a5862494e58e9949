/*
 * Logins and HTTP requests of a user are written to the audit log.
 */
package pl.edu.sybeto.cocos.services.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosAuditService;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.audit.CocosUserHttpAuditEntry;
import pl.edu.sybeto.cocos.services.api.model.audit.CocosUserLoginAuditEntry;
import pl.edu.sybeto.cocos.services.database.repositories.CocosAuditEntryRepository;

/**
 * Logs in a ROLE_USER and records one login entry and one HTTP request entry through
 * CocosAuditService. It then re-reads both by id from the audit repository to check the owner, the
 * dates and the stored request fields.
 */
public class CocosAuditServiceTest extends CocosServicesTestBase {

    @Autowired
    private CocosAuditService auditService;

    @Autowired
    private CocosAuditEntryRepository repository;

    @Test
    public void loginsAndRequestsAreAudited() {
        CocosUser user = login("u2-audit@uni.edu", CocosRole.ROLE_USER);
        Long loginId = auditService.auditUserLogin(user).getId();
        // The parameter value is an array, so the check below shows how multi-valued params are
        // stored: as JSON mapping each key to a list of strings.
        Long requestId = auditService.auditUserRequest(user, "/queries/7", "GET",
                Collections.singletonMap("page", new String[] { "1", "2" })).getId();

        // The ids come from the service calls and the rows are re-read from the repository, so the
        // assertions check what was stored; the casts also assert each entry's concrete type.
        CocosUserLoginAuditEntry login = (CocosUserLoginAuditEntry) repository.findOne(loginId);
        assertEquals(user.getId(), login.getUser().getId());
        assertNotNull(login.getEntryDate());
        CocosUserHttpAuditEntry request = (CocosUserHttpAuditEntry) repository.findOne(requestId);
        assertEquals(user.getId(), request.getUser().getId());
        assertEquals("/queries/7 GET {\"page\":[\"1\",\"2\"]}", request.getHttpRequest() + " " + request.getMethod() + " " + request.getParams());
        // Written as not-before rather than after, because both entries may get the same
        // timestamp.
        assertTrue(!request.getEntryDate().before(login.getEntryDate()));
    }
}
