/*
 * Event whose source is a stored mail message id; getSource casts to Long, so only Long sources
 * work.
 */
package pl.edu.sybeto.cocos.services.mailSender;

import org.springframework.context.ApplicationEvent;

public class CocosMailSendEvent extends ApplicationEvent {

	private static final long serialVersionUID = 2761577292601571641L;

	public CocosMailSendEvent(Object source) {
		super(source);
	}

	public Long getSource() {
		return (Long) super.getSource();
	}

}
