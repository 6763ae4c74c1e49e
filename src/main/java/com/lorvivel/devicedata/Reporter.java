package com.lorvivel.devicedata;

/**
 * Reporter handed out by LorvivelUtils.createDefault().
 */
public interface Reporter {
}
