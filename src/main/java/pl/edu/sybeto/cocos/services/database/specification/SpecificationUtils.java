/*
 * Scales the value of an InclusivityAware long bound by a unit factor while keeping its inclusive
 * flag, with fixed factors for megabytes to bytes and seconds to milliseconds.
 */
package pl.edu.sybeto.cocos.services.database.specification;

import pl.edu.sybeto.cocos.services.api.utils.filter.InclusivityAware;

/**
 * Static util methods for creating {@link org.springframework.data.jpa.domain.Specification} in proper format.
 *
 */
public class SpecificationUtils {

    /**
     * Empty protected constructor to prevent the instantiation of the class.
     */
    protected SpecificationUtils() {
    }

    /**
     * Transform value with given factor for not null inclusivity aware numbers, if the incoming object is null return null.
     * @param size inclusivity aware value to be transformed
     * @param factor value by which transformed value is multiplied
     * @return inclusivity aware value multiplied by the factor
     */
    public static InclusivityAware<Long> transform(InclusivityAware<Long> size, Long factor) {
        // A null wrapper, or one with a null value, is returned as is, so downstream helpers still
        // see no bound.
        if ((size != null) && (size.getValue() != null)) {
            // A new raw-typed wrapper is built through chained setters instead of altering the
            // input, so the caller's filter keeps its original units; a null factor would throw on
            // unboxing.
            return new InclusivityAware().setValue(size.getValue() * factor).setInclusive(size.isInclusive());
        }
        return size;
    }

    /**
     * Transform megabytes number to bytes for not null inclusivity aware numbers, if the incoming object is null return null.
     * @param size inclusivity aware size in megabytes
     * @return inclusivity aware size in bytes
     */
    public static InclusivityAware<Long> megabytesToBytesTransformer(InclusivityAware<Long> size) {
        // 1024 * 1024 = 1048576 bytes per megabyte, so a bound of 3 becomes 3145728.
        return transform(size, 1024L * 1024L);
    }

    /**
     * Transform seconds value to milliseconds for not null inclusivity aware numbers, if the incoming object is null return null.
     * @param size inclusivity aware size in seconds
     * @return inclusivity aware size in milliseconds
     */
    public static InclusivityAware<Long> sToMsTransformer(InclusivityAware<Long> size) {
        // 1000 milliseconds per second, so a bound of 2 becomes 2000.
        return transform(size, 1000L);
    }
}
