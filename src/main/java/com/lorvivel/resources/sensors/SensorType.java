package com.lorvivel.resources.sensors;

/**
 * Sensors the SDK can report as turned off. The id is the state-alert info and notification id.
 */
public enum SensorType {
    wifi(2, "Wi-Fi"),
    network(3, "Mobile data"),
    location(4, "Location"),
    bluetooth(5, "Bluetooth");

    public final int id;
    public final String displayName;

    SensorType(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public static SensorType fromId(int id) {
        for (SensorType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
