/*
 * Stores a date as its Date.toString text, or "null" for a null date, under type id 5, which it
 * shares with the date array form.
 */
package com.lorvivel.devicedata;

import com.lorvivel.core.attributes.InvalidUserAttributeException;

import java.util.Date;

/**
 * A user attribute holding a date.
 */
public class AttributeDate extends UserAttribute {

    @Override
    public int typeId() {
        return 5;
    }

    @Override
    public boolean valueArray() {
        return false;
    }

    @Override
    public void set(String name, Date value) throws InvalidUserAttributeException {
        store(name, String.valueOf(value));
    }
}
