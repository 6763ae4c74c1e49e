/*
 * Stores a boolean as the text "true" or "false" under type id 4, which it shares with the boolean
 * array form; only the array flag tells them apart.
 */
package com.lorvivel.devicedata;

import com.lorvivel.core.attributes.InvalidUserAttributeException;

/**
 * A user attribute holding a boolean.
 */
public class AttributeBoolean extends UserAttribute {

    @Override
    public int typeId() {
        return 4;
    }

    @Override
    public boolean valueArray() {
        return false;
    }

    @Override
    public void set(String name, boolean value) throws InvalidUserAttributeException {
        store(name, String.valueOf(value));
    }
}
