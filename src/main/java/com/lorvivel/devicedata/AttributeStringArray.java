/*
 * Stores a string array through the inherited join with no conversion, under type id 3 with the
 * array flag set.
 */
package com.lorvivel.devicedata;

import com.lorvivel.core.attributes.InvalidUserAttributeException;

/**
 * A user attribute holding strings.
 */
public class AttributeStringArray extends UserAttribute {

    @Override
    public int typeId() {
        return 3;
    }

    @Override
    public boolean valueArray() {
        return true;
    }

    @Override
    public void set(String name, String[] value) throws InvalidUserAttributeException {
        store(name, join(value));
    }
}
