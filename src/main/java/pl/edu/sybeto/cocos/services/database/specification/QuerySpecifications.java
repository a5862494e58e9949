/*
 * Static criteria for query listings, raw so that they combine with specifications of any query
 * type: exact entity types (subtypes not included), owner, simulation, session and statuses.
 */
package pl.edu.sybeto.cocos.services.database.specification;

import java.util.Collection;

import org.springframework.data.jpa.domain.Specification;

import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;

@SuppressWarnings({ "rawtypes", "unchecked" })
public final class QuerySpecifications {

    private QuerySpecifications() {
    }

    public static Specification type(Class<?>... types) {
        return (root, query, cb) -> root.type().in((Object[]) types);
    }

    public static Specification user(CocosUser user) {
        return (root, query, cb) -> cb.equal(root.get("user"), user);
    }

    public static Specification simulation(CocosSimulation simulation) {
        return (root, query, cb) -> cb.equal(root.get("simulation"), simulation);
    }

    public static Specification session(String sessionId) {
        return (root, query, cb) -> cb.equal(root.get("sessionId"), sessionId);
    }

    public static Specification statuses(Collection<?> statuses) {
        return (root, query, cb) -> root.get("status").in(statuses);
    }
}
