/*
 * Persists, lists and decides access requests. Listing wraps the filter in a JPA specification and
 * pages it through the repository. Reject and approve set the new status, stamp the acting user's
 * username and the current time, and save the same object with an immediate flush.
 */
package pl.edu.sybeto.cocos.services.user;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.edu.sybeto.cocos.services.api.CocosAccessRequestService;
import pl.edu.sybeto.cocos.services.api.CocosUserService;
import pl.edu.sybeto.cocos.services.api.model.CocosAccessRequest;
import pl.edu.sybeto.cocos.services.api.model.CocosAccessRequestStatus;
import pl.edu.sybeto.cocos.services.api.utils.filter.AccessRequestFilter;
import pl.edu.sybeto.cocos.services.database.repositories.CocosAccessRequestRepository;
import pl.edu.sybeto.cocos.services.database.specification.AccessRequestFilterSpecification;

@Service
@Transactional
public class CocosAccessRequestServiceImpl implements CocosAccessRequestService {

    @Autowired
    private CocosAccessRequestRepository repository;

    @Autowired
    protected CocosUserService userService;

    @Override
    public void save(CocosAccessRequest accessRequest) {
        // Flushed at once so database errors surface here rather than at commit.
        repository.saveAndFlush(accessRequest);
    }

    @Override
    public Page<CocosAccessRequest> fetchRequests(AccessRequestFilter filter, Pageable pageable) {
        Specification<CocosAccessRequest> specification = new AccessRequestFilterSpecification(filter);
        return repository.findAll(specification, pageable);
    }

    @Override
    public CocosAccessRequest fetchRequest(Long id) {
        return repository.findOne(id);
    }

    @Override
    public void reject(CocosAccessRequest request, String rejectReason) {
        // No check is made of the request's present status, so this runs the same for a pending or
        // an already decided request. The username comes from userService.getCurrentUser(), so a
        // current user must be resolvable.
        request.setStatus(CocosAccessRequestStatus.REJECTED);
        request.setModifiedBy(userService.getCurrentUser().getUsername());
        request.setModifiedTimestamp(new Date());
        request.setRejectReason(rejectReason);
        repository.saveAndFlush(request);
    }

    @Override
    public void approve(CocosAccessRequest request) {
        // Sets the same audit fields as reject but leaves rejectReason as it is.
        request.setStatus(CocosAccessRequestStatus.ACCEPTED);
        request.setModifiedBy(userService.getCurrentUser().getUsername());
        request.setModifiedTimestamp(new Date());
        repository.saveAndFlush(request);
    }

}
