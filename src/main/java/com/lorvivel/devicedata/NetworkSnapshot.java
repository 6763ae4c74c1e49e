package com.lorvivel.devicedata;

/**
 * The local network the devices were seen on; timestamp in ms.
 */
public class NetworkSnapshot {
    public String nuid;
    public String netAddress;
    public String gatewayIp;
    public String gatewayMac;
    public String dnsIp;
    public long timestamp;
}
