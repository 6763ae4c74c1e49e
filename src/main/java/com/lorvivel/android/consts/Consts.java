package com.lorvivel.android.consts;

/**
 * SDK-wide constants.
 */
public class Consts {

    /** How a device state was captured. */
    public enum Source {
        continuous,
        onChange
    }

    /** State-alert kinds, sent by ordinal: None must stay first. */
    public enum LorvivelStateAlert {
        None,
        Permission,
        Sensor
    }
}
