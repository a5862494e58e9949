/*
 * Adds to the Hibernate spatial dialect one method that yields SQL for a 3D within-distance
 * filter.
 */
package pl.edu.sybeto.cocos.services.database.spatial;

import org.hibernate.spatial.SpatialDialect;

public interface Spatial3dDialect extends SpatialDialect {

    /**
     * Returns the SQL of the 3D dWithin distance check.
     */
    String getDWithin3dSQL(String filterParam);
}
