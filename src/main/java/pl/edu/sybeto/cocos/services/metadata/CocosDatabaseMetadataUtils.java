/*
 * Static helpers that derive the names of a user's per-simulation Impala database and its tables.
 */
package pl.edu.sybeto.cocos.services.metadata;

import pl.edu.sybeto.cocos.services.api.model.CocosSimulation;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;
import pl.edu.sybeto.cocos.services.api.model.metadata.CocosUserTable;

public class CocosDatabaseMetadataUtils {

    public static String getTablename(CocosUserTable table) {
        CocosUser user = table.getCreateTableQuery().getUser();
        CocosSimulation simulation = table.getCreateTableQuery().getSimulation();
        return getDatabaseName(simulation, user) + "." + table.getName();
    }

    public static String getDatabaseName(CocosSimulation simulation, CocosUser user) {
        // Joins the simulation business id and the user id with an underscore: sim1 and 7 give
        // sim1_7.
        return simulation.getBusinessId() + "_" + user.getId();
    }

}
