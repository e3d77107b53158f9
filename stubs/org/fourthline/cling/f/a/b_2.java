package org.fourthline.cling.f.a;

/**
 * Stand-in for Cling's WriteStatus (not served here, short name from the obfuscated build): whether
 * a DIDL object may be written.
 */
public enum b_2 {
    NOT_WRITABLE
}
