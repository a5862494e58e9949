/*
 * A templated mail waiting for or past delivery. Recipient and parameters are stored serialized,
 * so the message is whole outside a transaction.
 */
package pl.edu.sybeto.cocos.services.api.model.mailMessage;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;

/**
 * Mail stored for delivery; recipient and parameters are kept as serialized values, so a loaded
 * message carries everything needed to send it. A new message starts as NEW.
 */
@Entity
public class CocosMailMessage extends CocosBean {

    private static final long serialVersionUID = 1L;

    /**
     * MailReciepient is Serializable and not an entity, so JPA stores it as a serialized value in
     * this row rather than in a table of its own.
     */
    private MailReciepient recipient;

    private String templateName;

    /**
     * A HashMap of the template parameters.
     */
    private Serializable parameters;

    /**
     * Saved by constant name, so renaming a MailMessageStatus constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private MailMessageStatus status = MailMessageStatus.NEW;

    /**
     * The text column holds a full stack trace of any length.
     */
    @Column(columnDefinition = "text")
    private String stacktrace;

    private String exceptionId;

    private Date modifiedTimestamp;

    public MailReciepient getRecipient() {
        return recipient;
    }

    public void setRecipient(MailReciepient recipient) {
        this.recipient = recipient;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /**
     * Casts the stored value back to a map. It holds what setParameters stored: a HashMap or null.
     * The caller gets that map itself, not a copy.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getParameters() {
        return (Map<String, Object>) parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        // Copies into a HashMap because Map is not Serializable but HashMap is. The copy also
        // keeps later caller edits out of the stored value. Null stays null, and every value must
        // be serializable for the row to be saved.
        this.parameters = parameters == null ? null : new HashMap<>(parameters);
    }

    public MailMessageStatus getStatus() {
        return status;
    }

    public void setStatus(MailMessageStatus status) {
        this.status = status;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }

    public String getExceptionId() {
        return exceptionId;
    }

    public void setExceptionId(String exceptionId) {
        this.exceptionId = exceptionId;
    }

    public Date getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(Date modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }
}
