/*
 * Actions a SystemMonitor can record; DATA_COLLECTION is the only one.
 */
package com.lorvivel.core.monitoring;

public enum MonitorAction {
    DATA_COLLECTION
}
