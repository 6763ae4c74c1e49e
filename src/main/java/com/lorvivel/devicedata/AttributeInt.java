/*
 * Stores an int as its decimal text, so -42 becomes "-42", under type id 2, which it shares with
 * the int array form.
 */
package com.lorvivel.devicedata;

import com.lorvivel.core.attributes.InvalidUserAttributeException;

/**
 * A user attribute holding an int.
 */
public class AttributeInt extends UserAttribute {

    @Override
    public int typeId() {
        return 2;
    }

    @Override
    public boolean valueArray() {
        return false;
    }

    @Override
    public void set(String name, int value) throws InvalidUserAttributeException {
        store(name, String.valueOf(value));
    }
}
