/*
 * One bound of a range: the value and whether it is included.
 */
package pl.edu.sybeto.cocos.services.api.utils.filter;

import java.io.Serializable;

/**
 * One bound value with a flag. inclusive is a primitive that defaults to false, so a bound built
 * with only setValue is exclusive: setValue(5) alone means strictly beyond 5, with 5 itself
 * excluded.
 */
public class InclusivityAware<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private T value;

    private boolean inclusive;

    public T getValue() {
        return value;
    }

    public InclusivityAware<T> setValue(T value) {
        this.value = value;
        return this;
    }

    public boolean isInclusive() {
        return inclusive;
    }

    public InclusivityAware<T> setInclusive(boolean inclusive) {
        this.inclusive = inclusive;
        return this;
    }
}
