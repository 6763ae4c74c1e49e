package com.lorvivel.devicedata;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices and network of one local network scan.
 */
public class StateSnapshot {
    public List<DiscoveredDevice> devices = new ArrayList<>();
    public NetworkSnapshot network;
}
