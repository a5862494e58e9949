/*
 * A table of the shared simulation catalogue.
 */
package pl.edu.sybeto.cocos.services.api.model.metadata;

import javax.persistence.Entity;

@Entity
public class CocosTable extends CocosTableBase {

    private static final long serialVersionUID = 1L;
}
