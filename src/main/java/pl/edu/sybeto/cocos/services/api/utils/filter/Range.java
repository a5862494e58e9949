/*
 * A range filter value: optional lower and upper bounds.
 */
package pl.edu.sybeto.cocos.services.api.utils.filter;

import java.io.Serializable;

/**
 * Both bounds start null. greaterThan is the lower bound and lessThan the upper one, e.g.
 * greaterThan {10, true} with lessThan {20, false} describes 10 ≤ x < 20. The setters return this
 * for chaining.
 */
public class Range<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private InclusivityAware<T> greaterThan;

    private InclusivityAware<T> lessThan;

    public InclusivityAware<T> getGreaterThan() {
        return greaterThan;
    }

    public Range<T> setGreaterThan(InclusivityAware<T> greaterThan) {
        this.greaterThan = greaterThan;
        return this;
    }

    public InclusivityAware<T> getLessThan() {
        return lessThan;
    }

    public Range<T> setLessThan(InclusivityAware<T> lessThan) {
        this.lessThan = lessThan;
        return this;
    }
}
