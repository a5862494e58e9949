/*
 * Filter of configurations: name substring, primary and secondary key (blank ones ignored unless
 * forceEmptyParams), owning user's id.
 */
package pl.edu.sybeto.cocos.services.api.utils.filter;

/**
 * Each setter returns this, so a filter can be built in one chain, e.g. new
 * ConfigurationFilter().setName("x").setUserId(7L). The inherited setIds returns BaseInquiry, so
 * put it last in such a chain or cast back.
 */
public class ConfigurationFilter extends BaseInquiry {

    private static final long serialVersionUID = 1L;

    private String name;

    private String primary;

    private String secondary;

    /**
     * A primitive, so it is false until it is set and, unlike the other fields, can never be left
     * unset.
     */
    private boolean forceEmptyParams;

    /**
     * Null when no owning user is given.
     */
    private Long userId;

    public String getName() {
        return name;
    }

    public ConfigurationFilter setName(String name) {
        this.name = name;
        return this;
    }

    public String getPrimary() {
        return primary;
    }

    public ConfigurationFilter setPrimary(String primary) {
        this.primary = primary;
        return this;
    }

    public String getSecondary() {
        return secondary;
    }

    public ConfigurationFilter setSecondary(String secondary) {
        this.secondary = secondary;
        return this;
    }

    public boolean isForceEmptyParams() {
        return forceEmptyParams;
    }

    public ConfigurationFilter setForceEmptyParams(boolean forceEmptyParams) {
        this.forceEmptyParams = forceEmptyParams;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public ConfigurationFilter setUserId(Long userId) {
        this.userId = userId;
        return this;
    }
}
