/*
 * Carries a newly submitted CocosReportRequest as a Spring application event; listeners read it
 * back through getSource, typed as CocosReportRequest rather than Object.
 */
package pl.edu.sybeto.cocos.services.statistics.events;

import org.springframework.context.ApplicationEvent;

import pl.edu.sybeto.cocos.services.api.model.statistics.request.CocosReportRequest;

/**
 * Event published on new report generate request
 */
public class CocosReportRequestEvent extends ApplicationEvent {

    private static final long serialVersionUID = 6329321022849436781L;

	public CocosReportRequestEvent(CocosReportRequest source){
		super(source);
	}
	
	@Override
	public CocosReportRequest getSource() {
		return (CocosReportRequest) super.getSource();
	}

}
