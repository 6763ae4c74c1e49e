/*
 * Lists the two engagement kinds, PUSH and SESSION.
 */
package com.lorvivel.core.engagement;

public enum LorvivelEngagementType {
    PUSH, SESSION
}
