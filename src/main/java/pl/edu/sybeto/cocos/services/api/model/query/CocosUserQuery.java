/*
 * A user's query whose rows are stored as its result.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("CocosUserQuery")
public class CocosUserQuery extends CocosUserQueryBase {

    private static final long serialVersionUID = 1L;
}
