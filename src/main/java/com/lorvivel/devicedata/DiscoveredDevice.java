package com.lorvivel.devicedata;

/**
 * A device seen on the local network.
 */
public class DiscoveredDevice {
    public String nuid;
    public long timestamp;
    public String mac;
    public String ip;
    public int state;
}
