/*
 * Passes the string to store unchanged, null included, under type id 3, which it shares with the
 * string array form.
 */
package com.lorvivel.devicedata;

import com.lorvivel.core.attributes.InvalidUserAttributeException;

/**
 * A user attribute holding a string.
 */
public class AttributeString extends UserAttribute {

    @Override
    public int typeId() {
        return 3;
    }

    @Override
    public boolean valueArray() {
        return false;
    }

    @Override
    public void set(String name, String value) throws InvalidUserAttributeException {
        store(name, value);
    }
}
