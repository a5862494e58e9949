/*
 * Source of mail templates by name, each with a subject and plain and HTML content.
 */
package pl.edu.sybeto.cocos.services.mailSender;

public interface TemplateMessageDao {

    /**
     * Fetches template of message with given name
     * @param templateName
     */
    TemplateMessage fetchTemplate(String templateName);

}
