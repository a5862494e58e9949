/*
 * Carries a CocosReportRequest as a Spring application event so listeners receive the request that
 * has been processed.
 */
package pl.edu.sybeto.cocos.services.statistics.events;

import org.springframework.context.ApplicationEvent;

import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;

/**
 * Event published when report generation is completed.
 */
public class CocosReportGenerationCompletedEvent extends ApplicationEvent {

    private static final long serialVersionUID = -6477340092177146201L;

    public CocosReportGenerationCompletedEvent(CocosReportRequest source) {
		super(source);
	}
	
	@Override
	public CocosReportRequest getSource() {
		// The cast holds because the constructor accepts only a CocosReportRequest, and
		// EventObject rejects a null source with IllegalArgumentException.
		return (CocosReportRequest) super.getSource();
	}

}
