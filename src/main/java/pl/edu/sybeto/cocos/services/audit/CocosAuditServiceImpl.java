/*
 * Records audit entries for a user's HTTP requests and logins. Each method builds a new entry,
 * fills it from its arguments and persists it through the audit repository, returning the saved
 * entity.
 */
package pl.edu.sybeto.cocos.services.audit;

import com.google.gson.Gson;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosAuditService;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.audit.CocosUserHttpAuditEntry;
import pl.edu.sybeto.cocos.services.api.model.audit.CocosUserLoginAuditEntry;
import pl.edu.sybeto.cocos.services.database.repositories.CocosAuditEntryRepository;

/**
 * See {@link CocosAuditService}.
 * 
 */
@Component
@Transactional
public class CocosAuditServiceImpl implements CocosAuditService {

    @Autowired
    private CocosAuditEntryRepository auditEntryRepository;

    public CocosUserHttpAuditEntry auditUserRequest(CocosUser user, String requestUrl, String method,
            Map<String, String[]> params) {
        CocosUserHttpAuditEntry entry = new CocosUserHttpAuditEntry();
        entry.setUser(user);
        entry.setHttpRequest(requestUrl);
        entry.setMethod(method);
        // Gson turns the parameter map into a JSON object in which each name maps to its array of
        // values. For example, page=2 becomes {"page":["2"]}.
        entry.setParams(new Gson().toJson(params));
        // saveAndFlush writes the insert at once, so database errors show up in this call rather
        // than at commit.
        return auditEntryRepository.saveAndFlush(entry);
    }

    public CocosUserLoginAuditEntry auditUserLogin(CocosUser user) {
        CocosUserLoginAuditEntry entry = new CocosUserLoginAuditEntry();
        // Only the user is set on a login entry before it is saved and flushed.
        entry.setUser(user);
        return auditEntryRepository.saveAndFlush(entry);
    }
}
