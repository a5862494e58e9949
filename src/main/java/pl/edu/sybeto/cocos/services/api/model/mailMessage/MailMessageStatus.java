/*
 * Delivery state of a stored mail.
 */
package pl.edu.sybeto.cocos.services.api.model.mailMessage;

public enum MailMessageStatus {
    NEW, SENT, ERROR
}
