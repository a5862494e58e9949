/*
 * Wraps the IOException raised when a mail template resource cannot be read.
 */
package pl.edu.sybeto.cocos.services.mailSender;

import pl.edu.sybeto.cocos.services.api.exceptions.CocosException;

public class TemplateMailLoadingException extends CocosException {

	private static final long serialVersionUID = -8336574921985552461L;

	public TemplateMailLoadingException(Throwable cause) {
		super(cause);
	}

}
