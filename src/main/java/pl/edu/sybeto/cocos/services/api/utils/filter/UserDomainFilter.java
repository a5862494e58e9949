/*
 * Filter for user domain listings.
 */
package pl.edu.sybeto.cocos.services.api.utils.filter;

public class UserDomainFilter extends BaseInquiry {

    private static final long serialVersionUID = 1L;

    private String domainName;

    /**
     * A Boolean rather than a boolean, so null is a third value beside true and false, which lets
     * the filter leave trust unset.
     */
    private Boolean trusted;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public Boolean getTrusted() {
        return trusted;
    }

    public void setTrusted(Boolean trusted) {
        this.trusted = trusted;
    }
}
