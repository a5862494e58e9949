/*
 * Maps each Impala column type name to a Java value class and a parser that turns a result cell
 * from text into that class. Converters look up a constant either by the Impala type name or by
 * the value class, and then call convert on every cell.
 */
package pl.edu.sybeto.cocos.services.query.converters.model;

import org.apache.commons.lang3.StringUtils;

public enum ColumnType {
    DOUBLE("double", Double.class) {
        @Override
        public Double convert(String stringValue) {
            // A null cell or the text "null" in any case gives null. Any other text must parse as
            // a double, or Double.valueOf throws NumberFormatException.
            return (stringValue != null && !StringUtils.equalsIgnoreCase("null", stringValue))
                    ? Double.valueOf(stringValue) : null;
        }
    },
    LONG("bigint", Long.class) {
        @Override
        public Long convert(String stringValue) {
            return (stringValue != null && !StringUtils.equalsIgnoreCase("null", stringValue)) ? Long.valueOf(stringValue) : null;
        }
    },
    INT("int", Integer.class) {
        @Override
        public Integer convert(String stringValue) {
            return (stringValue != null && !StringUtils.equalsIgnoreCase("null", stringValue)) ? Integer.valueOf(stringValue) : null;
        }
    },
    SMALLINT("smallint", Short.class) {
        @Override
        public Short convert(String stringValue) {
            return (stringValue != null && !StringUtils.equalsIgnoreCase("null", stringValue)) ? Short.valueOf(stringValue) : null;
        }
    },
    BOOLEAN("boolean", Boolean.class) {
        @Override
        public Boolean convert(String stringValue) {
            // Boolean.valueOf returns true only for "true" in any case. Any other non-null text,
            // such as "1", gives false.
            return (stringValue != null && !StringUtils.equalsIgnoreCase("null", stringValue)) ? Boolean.valueOf(stringValue) : null;
        }
    },
    STRING("string", String.class) {
        @Override
        public String convert(String stringValue) {
            // There is no null check because equalsIgnoreCase treats null as unequal to "null", so
            // a null cell passes through as null.
            return !StringUtils.equalsIgnoreCase("null", stringValue) ? stringValue : null;
        }
    };

    /**
     * Matched case-sensitively and exactly, so "BIGINT" finds no constant.
     */
    private final String impalaColumnType;

    private final Class<?> valueClass;

    private ColumnType(String impalaColumnType, Class<?> valueClass) {
        this.impalaColumnType = impalaColumnType;
        this.valueClass = valueClass;
    }

    /**
     * The result type comes from the caller's context, so assigning it to the wrong type fails
     * with ClassCastException at the call site.
     */
    public abstract <T> T convert(String stringValue);

    public Class<?> getValueClass() {
        return valueClass;
    }

    /**
     * Throws IllegalArgumentException for an unknown name instead of returning null.
     */
    public static ColumnType fromImpalaColumnType(String impalaColumnType) {
        for (ColumnType type : ColumnType.values()) {
            if (type.impalaColumnType.equals(impalaColumnType)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No enum constant " + ColumnType.class.getCanonicalName() + "." + impalaColumnType);
    }

    /**
     * Needs the exact class. A subclass or primitive class such as long.class does not match, and
     * the call throws.
     */
    public static ColumnType fromClass(Class<?> valueClass) {
        for (ColumnType type : ColumnType.values()) {
            if (type.valueClass.equals(valueClass)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No enum constant " + ColumnType.class.getCanonicalName() + "." + valueClass);
    }

}
