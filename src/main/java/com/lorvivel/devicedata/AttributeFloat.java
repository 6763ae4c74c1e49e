/*
 * Stores a float as its String.valueOf text, so 1.5f becomes "1.5", under type id 1, which it
 * shares with the float array form.
 */
package com.lorvivel.devicedata;

import com.lorvivel.core.attributes.InvalidUserAttributeException;

/**
 * A user attribute holding a float.
 */
public class AttributeFloat extends UserAttribute {

    @Override
    public int typeId() {
        return 1;
    }

    @Override
    public boolean valueArray() {
        return false;
    }

    @Override
    public void set(String name, float value) throws InvalidUserAttributeException {
        store(name, String.valueOf(value));
    }
}
