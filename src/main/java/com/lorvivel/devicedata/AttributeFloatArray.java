/*
 * Stores a float array as the inherited join of its boxed values, under type id 1 like the single
 * float, with the array flag set.
 */
package com.lorvivel.devicedata;

import com.lorvivel.core.attributes.InvalidUserAttributeException;

/**
 * A user attribute holding floats.
 */
public class AttributeFloatArray extends UserAttribute {

    @Override
    public int typeId() {
        return 1;
    }

    @Override
    public boolean valueArray() {
        return true;
    }

    @Override
    public void set(String name, float[] value) throws InvalidUserAttributeException {
        store(name, join(box(value)));
    }

    /**
     * Each float is autoboxed one by one because join takes objects; an empty array gives an empty
     * result.
     */
    private static Object[] box(float[] values) {
        Object[] boxed = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = values[i];
        }
        return boxed;
    }
}
