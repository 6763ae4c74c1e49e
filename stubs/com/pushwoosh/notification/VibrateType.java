// Stand-in for the push SDK's com.pushwoosh.notification.VibrateType (not available): the
// vibration modes the notification code compares against.
package com.pushwoosh.notification;

public enum VibrateType {
    DEFAULT_MODE,
    ALWAYS
}
