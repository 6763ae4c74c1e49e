/*
 * Stores an int array as the inherited join of its boxed values, under type id 2 like the single
 * int, with the array flag set.
 */
package com.lorvivel.devicedata;

import com.lorvivel.core.attributes.InvalidUserAttributeException;

/**
 * A user attribute holding ints.
 */
public class AttributeIntArray extends UserAttribute {

    @Override
    public int typeId() {
        return 2;
    }

    @Override
    public boolean valueArray() {
        return true;
    }

    @Override
    public void set(String name, int[] value) throws InvalidUserAttributeException {
        store(name, join(box(value)));
    }

    /**
     * Each int is autoboxed one by one because join takes objects; an empty array gives an empty
     * result.
     */
    private static Object[] box(int[] values) {
        Object[] boxed = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = values[i];
        }
        return boxed;
    }
}
