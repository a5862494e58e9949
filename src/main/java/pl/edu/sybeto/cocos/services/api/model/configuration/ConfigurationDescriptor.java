/*
 * What a configuration lookup asks for: name, primary and secondary key and user; null means
 * unset. Also a cache key, so equal by value (the user by id).
 */
package pl.edu.sybeto.cocos.services.api.model.configuration;

import java.util.Objects;

import pl.edu.sybeto.cocos.services.api.model.CocosUser;

public class ConfigurationDescriptor {

    /**
     * Only the name is final. Because equals and hashCode read the mutable fields, a descriptor
     * must not be changed after it is used as a map key.
     */
    private final String configurationName;

    private String primary;

    private String secondary;

    private CocosUser user;

    public ConfigurationDescriptor(String configurationName) {
        this.configurationName = configurationName;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    public String getPrimary() {
        return primary;
    }

    /**
     * Each setter returns this for chaining, as in new
     * ConfigurationDescriptor("query.limit").setPrimary("sim1").setUser(user).
     */
    public ConfigurationDescriptor setPrimary(String primary) {
        this.primary = primary;
        return this;
    }

    public String getSecondary() {
        return secondary;
    }

    public ConfigurationDescriptor setSecondary(String secondary) {
        this.secondary = secondary;
        return this;
    }

    public CocosUser getUser() {
        return user;
    }

    public ConfigurationDescriptor setUser(CocosUser user) {
        this.user = user;
        return this;
    }

    @Override
    public ConfigurationDescriptor clone() {
        // Copies the field values but shares the same CocosUser object. Changing the copy's keys
        // leaves the original's hash unchanged.
        return new ConfigurationDescriptor(configurationName).setPrimary(primary).setSecondary(secondary).setUser(user);
    }

    private Long userId() {
        // A user without an id, for example one not yet saved, counts as no user. Its descriptor
        // then equals one with no user set.
        return user == null ? null : user.getId();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConfigurationDescriptor)) {
            return false;
        }
        ConfigurationDescriptor o = (ConfigurationDescriptor) obj;
        // Users are compared by id, so two separately loaded copies of the same user match. A null
        // primary does not equal an empty "" primary.
        return Objects.equals(configurationName, o.configurationName) && Objects.equals(primary, o.primary)
                && Objects.equals(secondary, o.secondary) && Objects.equals(userId(), o.userId());
    }

    @Override
    public int hashCode() {
        // Hashes the same four values equals compares, so equal descriptors land in the same cache
        // bucket.
        return Objects.hash(configurationName, primary, secondary, userId());
    }
}
