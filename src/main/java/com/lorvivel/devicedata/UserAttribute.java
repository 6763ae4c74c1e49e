/*
 * Base class of typed user attributes. Every set overload throws here, so a subclass overrides
 * only the ones for its value type. A subclass keeps its value as text through store, which checks
 * the name and the value with LorvivelUtils before keeping either. join builds the comma-separated
 * text for array values.
 */
package com.lorvivel.devicedata;

import com.lorvivel.core.attributes.InvalidUserAttributeException;

import java.util.Date;

/**
 * A named value the host app stores about its user. Each subclass takes one value type; the value
 * is kept as the text loadUserAttributes parses back (arrays joined by ",", dates as Date.toString).
 */
public abstract class UserAttribute {

    public String name;
    public int id;
    /**
     * Stays null until a set call succeeds; value returns it as is.
     */
    private String text;

    /** 1 float, 2 int, 3 string, 4 boolean, 5 date. */
    public abstract int typeId();

    public abstract boolean valueArray();

    public String value() {
        return text;
    }

    protected final void store(String name, String text) throws InvalidUserAttributeException {
        // Both checks run before any field changes, so a rejected call keeps the earlier name and
        // value.
        if (!LorvivelUtils.isValidKey(name)) {
            throw new InvalidUserAttributeException("Invalid attribute name: " + name);
        }
        if (!LorvivelUtils.isValidValue(text)) {
            throw new InvalidUserAttributeException("Invalid value for attribute " + name);
        }
        this.name = name;
        this.text = text;
    }

    /**
     * For {1, 2, 3} this gives "1,2,3". An empty array gives an empty string, and a null element
     * is written as "null".
     */
    protected static String join(Object[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Built fresh for each failed call, with a message that names the runtime subclass.
     */
    private InvalidUserAttributeException wrongType() {
        return new InvalidUserAttributeException(getClass().getSimpleName() + " does not take this type");
    }

    /**
     * Each overload from here down fails unless a subclass overrides it.
     */
    public void set(String name, int value) throws InvalidUserAttributeException { throw wrongType(); }

    public void set(String name, int[] value) throws InvalidUserAttributeException { throw wrongType(); }

    public void set(String name, float value) throws InvalidUserAttributeException { throw wrongType(); }

    public void set(String name, float[] value) throws InvalidUserAttributeException { throw wrongType(); }

    public void set(String name, String value) throws InvalidUserAttributeException { throw wrongType(); }

    public void set(String name, String[] value) throws InvalidUserAttributeException { throw wrongType(); }

    public void set(String name, boolean value) throws InvalidUserAttributeException { throw wrongType(); }

    public void set(String name, boolean[] value) throws InvalidUserAttributeException { throw wrongType(); }

    public void set(String name, Date value) throws InvalidUserAttributeException { throw wrongType(); }

    public void set(String name, Date[] value) throws InvalidUserAttributeException { throw wrongType(); }
}
