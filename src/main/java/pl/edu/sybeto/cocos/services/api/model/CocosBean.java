/*
 * Base of every entity: a generated Long id.
 */
package pl.edu.sybeto.cocos.services.api.model;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Its id mapping is inherited into each subclass's own mapping. The class is never an entity or
 * table by itself.
 */
@MappedSuperclass
public abstract class CocosBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY lets the database assign the key on insert, so a new object's id stays null until
     * it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
