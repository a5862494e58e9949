/*
 * Impala column types as DESCRIBE names them; parameters such as decimal(10,2) are dropped and
 * unknown names give OTHER.
 */
package pl.edu.sybeto.cocos.services.api.model.metadata;

import org.apache.commons.lang3.StringUtils;

public enum CocosColumnType {
    BOOLEAN, TINYINT, SMALLINT, INT, BIGINT, FLOAT, DOUBLE, DECIMAL, STRING, VARCHAR, CHAR, TIMESTAMP, DATE, OTHER;

    public static CocosColumnType fromDatabase(String type) {
        String name = StringUtils.substringBefore(StringUtils.trimToEmpty(type), "(").trim().toUpperCase();
        for (CocosColumnType value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return OTHER;
    }
}
