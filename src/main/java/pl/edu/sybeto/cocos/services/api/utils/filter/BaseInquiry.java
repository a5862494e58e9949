/*
 * Base of the filters: an optional set of ids to restrict to.
 */
package pl.edu.sybeto.cocos.services.api.utils.filter;

import java.io.Serializable;
import java.util.Collection;

public class BaseInquiry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Collection<Long> ids;

    public Collection<Long> getIds() {
        return ids;
    }

    public BaseInquiry setIds(Collection<Long> ids) {
        this.ids = ids;
        return this;
    }
}
