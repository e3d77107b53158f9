package org.litepal.crud;

/**
 * Stand-in for LitePal's LitePalSupport (not served here): the base class of the app's stored
 * entities. The app calls nothing on it, so it has no members and adds no fields to serialize.
 */
public class LitePalSupport {
}
