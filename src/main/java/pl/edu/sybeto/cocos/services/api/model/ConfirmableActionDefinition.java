/*
 * Configuration of one confirmable action: the mail template sent with its token.
 */
package pl.edu.sybeto.cocos.services.api.model;

public class ConfirmableActionDefinition {

    private String emailTemplateName;

    public String getEmailTemplateName() {
        return emailTemplateName;
    }

    public void setEmailTemplateName(String emailTemplateName) {
        this.emailTemplateName = emailTemplateName;
    }
}
