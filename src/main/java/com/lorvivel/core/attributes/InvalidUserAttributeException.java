package com.lorvivel.core.attributes;

/**
 * A user attribute with a bad name, value or type.
 */
public class InvalidUserAttributeException extends Exception {
    public InvalidUserAttributeException(String message) {
        super(message);
    }
}
