/*
 * A configuration entry: a value looked up by name, primary and secondary key ("" means unset,
 * never NULL) and an optional owning user (NULL means shared).
 *
 * The value is stored so that seed rows can be written in plain SQL: column "payload" (text)
 * holds the value as JSON, read with Gson, and column "payload_class" names its Java type, either
 * a class name (java.lang.Integer, java.lang.Long, java.util.List, ...CocosExecutorConfiguration,
 * ...CocosMaintenanceTasksConfiguration) or a class with one type argument for typed elements
 * (java.util.List<pl.edu.sybeto.cocos.services.api.model.CocosSampleQuery>). Whole numbers
 * inside untyped places (Object map values, raw lists) come back as Integer when they fit,
 * otherwise Long; fractions as Double. Example:
 * INSERT INTO CocosConfiguration (name, primary_key, secondary_key, user_id, payload, payload_class)
 * VALUES ('query.limit', '', '', NULL, '1000', 'java.lang.Integer');
 */
package pl.edu.sybeto.cocos.services.api.model.configuration;

import java.lang.reflect.Type;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import pl.edu.sybeto.cocos.services.api.model.CocosBean;
import pl.edu.sybeto.cocos.services.api.model.CocosUser;

@Entity
public class CocosConfiguration<T> extends CocosBean {

    private static final long serialVersionUID = 1L;

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(in -> {
        Number n = ToNumberPolicy.LONG_OR_DOUBLE.readNumber(in);
        return n instanceof Long && n.longValue() == n.intValue() ? n.intValue() : n;
    }).create();

    @Column(nullable = false)
    private String name;

    @Column(name = "primary_key", nullable = false)
    private String primary = "";

    @Column(name = "secondary_key", nullable = false)
    private String secondary = "";

    @ManyToOne
    @JoinColumn(name = "user_id")
    private CocosUser user;

    @Column(name = "payload", columnDefinition = "text")
    private String payload;

    @Column(name = "payload_class")
    private String payloadClass;

    private transient T configuration;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public CocosUser getUser() {
        return user;
    }

    public void setUser(CocosUser user) {
        this.user = user;
    }

    public T getConfiguration() {
        if (configuration == null && payload != null) {
            try {
                configuration = GSON.fromJson(payload, type(payloadClass));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Unknown configuration type: " + payloadClass, e);
            }
        }
        return configuration;
    }

    /**
     * Stores the value as JSON under its class name; a non-empty collection also names the class
     * of its first element as type argument, so that its elements read back typed.
     */
    public void setConfiguration(T configuration) {
        this.configuration = configuration;
        this.payload = configuration == null ? null : GSON.toJson(configuration);
        this.payloadClass = configuration == null ? null : configuration.getClass().getName();
        if (configuration instanceof Collection && !((Collection<?>) configuration).isEmpty()) {
            this.payloadClass += "<" + ((Collection<?>) configuration).iterator().next().getClass().getName() + ">";
        }
    }

    private static Type type(String name) throws ClassNotFoundException {
        int i = name.indexOf('<');
        if (i < 0) {
            return Class.forName(name.trim());
        }
        return TypeToken.getParameterized(Class.forName(name.substring(0, i).trim()),
                type(name.substring(i + 1, name.lastIndexOf('>')))).getType();
    }
}
