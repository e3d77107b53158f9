package org.fourthline.cling.support.model;

/**
 * Stand-in for Cling's WriteStatus (not served here): whether a DIDL object may be written.
 */
public enum WriteStatus {
    NOT_WRITABLE
}
