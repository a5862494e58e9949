package pl.edu.sybeto.cocos.services.maintenance;

/**
 * This configuration is used for relation between the same {@link CocosMaintenanceTasksConfiguration#getTaskBussinesId()} that would have different set of simulations
 * to work on.
 */
public class CocosMaintenanceTasksRelationConfiguration extends CocosMaintenanceTasksBaseConfiguration {

}
