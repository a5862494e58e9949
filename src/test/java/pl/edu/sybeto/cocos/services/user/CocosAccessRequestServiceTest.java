/*
 * Access requests through the real context: save, the filtered listing, approval and rejection
 * stamped with the deciding user.
 */
package pl.edu.sybeto.cocos.services.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.authentication.AuthenticationServiceException;

import pl.edu.sybeto.cocos.services.CocosServicesTestBase;
import pl.edu.sybeto.cocos.services.api.CocosAccessRequestService;
import pl.edu.sybeto.cocos.services.api.model.CocosAccessRequest;
import pl.edu.sybeto.cocos.services.api.model.CocosAccessRequestStatus;
import pl.edu.sybeto.cocos.services.api.model.CocosRole;
import pl.edu.sybeto.cocos.services.api.utils.filter.AccessRequestFilter;
import pl.edu.sybeto.cocos.services.api.utils.filter.InclusivityAware;
import pl.edu.sybeto.cocos.services.api.utils.filter.Range;

public class CocosAccessRequestServiceTest extends CocosServicesTestBase {

    @Autowired
    private CocosAccessRequestService requestService;

    /**
     * Each request gets its own freshly created ROLE_USER account with password "secret", because
     * the request is tied to a user. Callers pass distinct usernames.
     */
    private CocosAccessRequest request(String username, String surname) {
        CocosAccessRequest request = new CocosAccessRequest();
        request.setUser(userService.createUser(username, "secret", false, false, Collections.singletonList(CocosRole.ROLE_USER)));
        request.setFirstname("Ola");
        request.setSurname(surname);
        request.setAffiliation("U1 Institute");
        // save sets the id on this same object, which is why callers can read getId() from the
        // returned request.
        requestService.save(request);
        return request;
    }

    /**
     * Returns the ids of the first page, at most 10 rows, in listing order. The assertions compare
     * ordered lists, so the expected order is creation order.
     */
    private List<Long> ids(AccessRequestFilter filter) {
        return requestService.fetchRequests(filter, new PageRequest(0, 10)).getContent().stream().map(CocosAccessRequest::getId)
                .collect(Collectors.toList());
    }

    @Test
    public void savesListsApprovesAndRejects() {
        // The lower date bound is set one second back so both requests created next fall after it.
        Date start = new Date(System.currentTimeMillis() - 1000);
        Long first = request("u1-req1@uni.edu", "Nowak").getId();
        Long second = request("u1-req2@uni.edu", "Kowal").getId();
        AccessRequestFilter filter = new AccessRequestFilter();
        // Username and affiliation match on partial text, ignoring case. "u1-req" matches both
        // usernames, and "u1 inst" matches "U1 Institute".
        filter.setUsername("u1-req");
        filter.setAffiliation("u1 inst");
        filter.setStatuses(Collections.singletonList(CocosAccessRequestStatus.PENDING));
        filter.setDate(new Range<Date>().setGreaterThan(new InclusivityAware<Date>().setValue(start)));
        assertEquals(Arrays.asList(first, second), ids(filter));
        // The other criteria stay set. Adding the surname fragment "nowa" matches "Nowak" but not
        // "Kowal", so only the first request remains.
        filter.setSurname("nowa");
        assertEquals(Collections.singletonList(first), ids(filter));

        // This is read before any login, because the refusal below must happen without an admin
        // being current.
        CocosAccessRequest stored = requestService.fetchRequest(second);
        refused(AuthenticationServiceException.class, () -> requestService.approve(stored));
        login("u1-reqadmin@uni.edu", CocosRole.ROLE_ADMIN);
        // Each decision works on a freshly fetched request, and both are then fetched again so the
        // checks see the persisted state.
        requestService.approve(requestService.fetchRequest(first));
        requestService.reject(requestService.fetchRequest(second), "no affiliation proof");
        CocosAccessRequest approved = requestService.fetchRequest(first);
        CocosAccessRequest rejected = requestService.fetchRequest(second);
        assertEquals(CocosAccessRequestStatus.ACCEPTED, approved.getStatus());
        assertEquals("u1-reqadmin@uni.edu", approved.getModifiedBy());
        assertNotNull(approved.getModifiedTimestamp());
        assertEquals(CocosAccessRequestStatus.REJECTED, rejected.getStatus());
        assertEquals("no affiliation proof", rejected.getRejectReason());
        assertEquals("u1-reqadmin@uni.edu", rejected.getModifiedBy());
    }
}
