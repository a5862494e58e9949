package pl.edu.sybeto.cocos.services.query.executor.config;

/**
 * A marker class. Reference configurations are skipped when resolving executor names.
 */
public class CocosExecutorConfigurationReference extends CocosExecutorConfigurationBase {

    /**
     * Adds no fields; only its type is checked.
     */
    private static final long serialVersionUID = 5399409222083692561L;
}
