/*
 * Access requests and their approval or rejection.
 */
package pl.edu.sybeto.cocos.services.api;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import pl.edu.sybeto.cocos.services.api.model.CocosAccessRequest;
import pl.edu.sybeto.cocos.services.api.utils.filter.AccessRequestFilter;

/**
 * Requests are fetched one at a time by their Long id, or as a Spring Data page filtered by an
 * AccessRequestFilter.
 */
public interface CocosAccessRequestService {

    void save(CocosAccessRequest accessRequest);

    Page<CocosAccessRequest> fetchRequests(AccessRequestFilter filter, Pageable pageable);

    CocosAccessRequest fetchRequest(Long id);

    /**
     * A rejection carries the reason text with the request; approve takes none.
     */
    void reject(CocosAccessRequest request, String rejectReason);

    void approve(CocosAccessRequest request);
}
