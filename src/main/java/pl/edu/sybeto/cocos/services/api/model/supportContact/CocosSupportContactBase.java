/*
 * A message sent to support, optionally quoting the id of a logged exception.
 */
package pl.edu.sybeto.cocos.services.api.model.supportContact;

import javax.persistence.Column;
import javax.persistence.Entity;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;

/**
 * One support message stored as an entity. No field is marked as required, so any of them may be
 * null.
 */
@Entity
public class CocosSupportContactBase extends CocosBean {

    private static final long serialVersionUID = 1L;

    private String subject;

    /**
     * Mapped to a text column, so the message body is not held to the default length of a string
     * column.
     */
    @Column(columnDefinition = "text")
    private String messageBody;

    private String email;

    /**
     * Optional. When set, it lets support find the log lines that were written with this value
     * under the MDC key exceptionId by ExceptionLoggingIdUtil.logException.
     */
    private String exceptionId;

    /**
     * A free-form string; nothing here limits its values.
     */
    private String type;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExceptionId() {
        return exceptionId;
    }

    public void setExceptionId(String exceptionId) {
        this.exceptionId = exceptionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
