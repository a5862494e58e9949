/*
 * Records users' logins and HTTP requests in the audit log.
 */
package pl.edu.sybeto.cocos.services.api;

import java.util.Map;

import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.audit.CocosUserHttpAuditEntry;
import pl.edu.sybeto.cocos.services.api.model.audit.CocosUserLoginAuditEntry;

/**
 * Each method returns the audit entry it records. The HTTP parameters come as a map from each name
 * to all its values, the shape a servlet request gives.
 */
public interface CocosAuditService {

    CocosUserHttpAuditEntry auditUserRequest(CocosUser user, String requestUrl, String method,
            Map<String, String[]> params);

    CocosUserLoginAuditEntry auditUserLogin(CocosUser user);
}
