/*
 * Support requests, stored and mailed to support.
 */
package pl.edu.sybeto.cocos.services.api;

import pl.edu.sybeto.cocos.services.api.model.supportContact.CocosSupportContactBase;

public interface CocosSupportContactService {

    Long handleSupportRequest(CocosSupportContactBase supportContact);
}
