/*
 * Holds the task business id shared by every maintenance configuration kind. The manager uses this
 * id to group configurations and as the key of its task map.
 */
package pl.edu.sybeto.cocos.services.maintenance;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Base configuration class for maintenance task performers.
 */
public abstract class CocosMaintenanceTasksBaseConfiguration {

    private String taskBussinesId;

    public String getTaskBussinesId() {
        return taskBussinesId;
    }

    public void setTaskBussinesId(String taskBussinesId) {
        this.taskBussinesId = taskBussinesId;
    }

    @Override
    public String toString() {
        // Reflection reads fields of the runtime class and its superclasses, so subclass fields
        // such as params appear in the output.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
