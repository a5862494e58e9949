/*
 * Addressees of a mail; stored serialized with the message.
 */
package pl.edu.sybeto.cocos.services.api.model.mailMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MailReciepient implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> to = new ArrayList<>();

    /**
     * Returns the live list, so edits to it change this recipient.
     */
    public List<String> getTo() {
        return to;
    }

    /**
     * Copies the list so later caller edits do not reach it, and returns this so calls can be
     * chained. A null list throws NullPointerException.
     */
    public MailReciepient setTo(List<String> to) {
        this.to = new ArrayList<>(to);
        return this;
    }
}
