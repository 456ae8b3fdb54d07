package com.melreno.bramble.monitor.api.interfaces;

/**
 * One changed item in a changes-since answer.
 */
public interface IChangeRecord {
    /** The item's UID. */
    String getKey();

    /** 0 updated, 1 added, 2 deleted. */
    int getState();
}
