/*
 * Filter for media listings.
 */
package pl.edu.sybeto.cocos.services.api.utils.filter;

import java.util.Collection;
import java.util.Date;

/**
 * Its setters return void, so an instance is filled field by field, and every field starts null.
 */
public class CocosMediaFilter extends BaseInquiry {

    private static final long serialVersionUID = 1L;

    private String name;

    private String originalName;

    private Collection<String> types;

    private Range<Date> creationDate;

    /**
     * A Range over the size as a Long. For example, greaterThan {100, true} with lessThan left
     * null describes sizes from 100 upward.
     */
    private Range<Long> size;

    /**
     * Holds the creator as a plain id, so the filter carries no entity reference.
     */
    private Long createdByUserId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public Collection<String> getTypes() {
        return types;
    }

    public void setTypes(Collection<String> types) {
        this.types = types;
    }

    public Range<Date> getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Range<Date> creationDate) {
        this.creationDate = creationDate;
    }

    public Range<Long> getSize() {
        return size;
    }

    public void setSize(Range<Long> size) {
        this.size = size;
    }

    public Long getCreatedByUserId() {
        return createdByUserId;
    }

    public void setCreatedByUserId(Long createdByUserId) {
        this.createdByUserId = createdByUserId;
    }
}
