/*
 * Published after a configuration was saved and committed, with its name's metadata.
 */
package pl.edu.sybeto.cocos.services.api.model.configuration.events;

import org.springframework.context.ApplicationEvent;

import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfiguration;
import pl.edu.sybeto.cocos.services.api.model.configuration.CocosConfigurationMetadata;

/**
 * Spring delivers it to application listeners of this event type.
 */
public class CocosConfigurationSaveEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Not checked for null in the constructor.
     */
    private final CocosConfigurationMetadata metadata;

    public CocosConfigurationSaveEvent(CocosConfiguration<?> source, CocosConfigurationMetadata metadata) {
        // Passes the saved configuration to ApplicationEvent as its source. A null source makes
        // EventObject throw IllegalArgumentException.
        super(source);
        this.metadata = metadata;
    }

    @Override
    public CocosConfiguration<?> getSource() {
        // The cast always succeeds because the only constructor takes a CocosConfiguration as the
        // source.
        return (CocosConfiguration<?>) super.getSource();
    }

    public CocosConfigurationMetadata getMetadata() {
        return metadata;
    }
}
