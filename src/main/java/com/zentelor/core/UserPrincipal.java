package com.zentelor.core;

import java.security.Principal;

/**
 * <p>
 * Represents an abstract notion of an HTTP request user.
 * </p>
 */
public class UserPrincipal implements Principal {

    private String realm;
    private String username;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserPrincipal)) {
            return false;
        }
        UserPrincipal p = (UserPrincipal)o;
        // Both username and realm must match. If either is null on this object,
        // NullPointerException is thrown.
        return this.username.equals(p.username) && this.realm.equals(p.realm);
    }

    @Override
    public String getName() {
        return username;
    }

    /** Returns a hash code. */
    @Override
    public int hashCode() {
        // ("ab","c") and ("a","bc") hash alike. This is allowed, because equal principals still
        // get equal hashes.
        return (username+realm).hashCode();
    }

    /** Returns the name of this principal as a String. */
    @Override
    public String toString() {
        return getName();
    }
}
