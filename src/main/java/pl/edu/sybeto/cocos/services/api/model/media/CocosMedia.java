/*
 * A stored media file (image, document) with its content in a blob. Dates are kept as
 * java.util.Date columns and exposed as Joda DateTime.
 */
package pl.edu.sybeto.cocos.services.api.model.media;

import java.sql.Blob;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import org.joda.time.DateTime;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;

/**
 * Uploaded file with its bytes in a blob. Creation and modification are tracked by date and by
 * user.
 */
@Entity
public class CocosMedia extends CocosBean {

    private static final long serialVersionUID = 1L;

    /**
     * Unique column: saving a second media with the same name fails with a constraint violation
     * when the change is flushed.
     */
    @Column(unique = true)
    private String name;

    private String originalName;

    private String type;

    /**
     * Kept as its own field and never derived from the blob here, so callers must set it to match
     * the data.
     */
    private Long size;

    /**
     * Both dates are stored as java.util.Date and converted at the getters and setters.
     */
    private Date creationDate;

    private Date modificationDate;

    @ManyToOne
    private CocosUser createdBy;

    @ManyToOne
    private CocosUser modifiedBy;

    /**
     * The file content as a large object. The name, type and size fields describe it but are not
     * checked against it.
     */
    @Lob
    private Blob data;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * Wraps the stored Date in a new DateTime in the default time zone on each call; a null date
     * gives null.
     */
    public DateTime getCreationDate() {
        return creationDate == null ? null : new DateTime(creationDate);
    }

    /**
     * Keeps only the instant: toDate() drops the DateTime's zone, so a value set in UTC comes back
     * in the default zone with the same millisecond.
     */
    public void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate == null ? null : creationDate.toDate();
    }

    public DateTime getModificationDate() {
        return modificationDate == null ? null : new DateTime(modificationDate);
    }

    /**
     * Same conversion as setCreationDate; null clears the date.
     */
    public void setModificationDate(DateTime modificationDate) {
        this.modificationDate = modificationDate == null ? null : modificationDate.toDate();
    }

    public CocosUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(CocosUser createdBy) {
        this.createdBy = createdBy;
    }

    public CocosUser getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(CocosUser modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Blob getData() {
        return data;
    }

    public void setData(Blob data) {
        this.data = data;
    }
}
