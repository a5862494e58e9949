/*
 * Replaces a Hibernate proxy by the initialized entity it stands for.
 */
package pl.edu.sybeto.cocos.services.api.utils;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

public final class HibernateProxyUtil {

    private HibernateProxyUtil() {
    }

    /**
     * Null gives null. Hibernate.initialize loads an uninitialized proxy, which needs its session
     * to be still open. A proxy is then swapped for its target, and any other object is returned
     * unchanged.
     */
    public static Object initializeAndUnproxy(Object entity) {
        if (entity == null) {
            return null;
        }
        Hibernate.initialize(entity);
        if (entity instanceof HibernateProxy) {
            return ((HibernateProxy) entity).getHibernateLazyInitializer().getImplementation();
        }
        return entity;
    }
}
