/*
 * Stores a boolean array as the inherited join of its boxed values, under type id 4 like the
 * single boolean, with the array flag set.
 */
package com.lorvivel.devicedata;

import com.lorvivel.core.attributes.InvalidUserAttributeException;

/**
 * A user attribute holding booleans.
 */
public class AttributeBooleanArray extends UserAttribute {

    @Override
    public int typeId() {
        return 4;
    }

    @Override
    public boolean valueArray() {
        return true;
    }

    @Override
    public void set(String name, boolean[] value) throws InvalidUserAttributeException {
        store(name, join(box(value)));
    }

    /**
     * Primitive arrays are not Object arrays, so each value is autoboxed one by one; an empty
     * array gives an empty result.
     */
    private static Object[] box(boolean[] values) {
        Object[] boxed = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = values[i];
        }
        return boxed;
    }
}
