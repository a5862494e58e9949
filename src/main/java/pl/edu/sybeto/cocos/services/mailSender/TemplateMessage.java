/*
 * A mail template: subject, plain text and HTML content, each still holding its expressions.
 */
package pl.edu.sybeto.cocos.services.mailSender;

public class TemplateMessage {

    private String subject;

    private String content;

    private String contentHtml;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    public void setContentHtml(String contentHtml) {
        this.contentHtml = contentHtml;
    }
}
