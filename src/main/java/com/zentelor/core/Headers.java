/*
 * Stores HTTP headers as a map from a normalized name to a list of values, behind the raw Map
 * interface. Names are normalized to an upper-case first letter and lower-case remainder, so
 * "content-TYPE" and "Content-Type" share the key "Content-type". Map's get, put and remove pass
 * to getList, replaceValues and removeList; addValue appends to a name's list, while setValue
 * replaces it with a one-element list. keySet, values, entrySet and putAll work on the inner map
 * directly, without normalizing.
 */
package com.zentelor.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Headers implements Map {

    HashMap<String,List<String>> entries;

    public Headers () {
        entries = new HashMap<String,List<String>>(32);
    }

    public Object get(Object key) {
        return getList(key);
    }

    public Object put(Object key, Object value) {
        // The casts throw ClassCastException when the key is not a String or the value is not a
        // List.
        return replaceValues((String)key, (List)value);
    }

    public Object remove(Object key) {
        return removeList(key);
    }

    /**
     * First character upper case, all others lower case.
     */
    private String normalizeKey(String key) {
        if (key == null) {
            return null;
        }
        int len = key.length();
        if (len == 0) {
            return key;
        }
        char[] b = new char[len];
        char[] k = key.toCharArray();
        // Only ASCII letters change: "cONTENT-LENGTH" becomes "Content-length", while digits,
        // dashes and other characters are copied unchanged.
        int c = k[0];
        if (c >= 'a' && c <= 'z') {
            c += ('A' - 'a');
        }
        b[0] = (char)c;
        for (int i=1; i<len; i++) {
            c = k[i];
            if (c >= 'A' && c <= 'Z') {
                c += ('a' - 'A');
            }
            b[i] = (char)c;
        }
        return new String(b);
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public boolean containsKey(Object key) {
        if (key == null) {
            return false;
        }
        // Non-String keys answer false here, whereas getList and removeList cast them and throw.
        if (!(key instanceof String)) {
            return false;
        }

        String k = normalizeKey((String)key);
        return entries.containsKey (k);
    }

    public boolean containsValue (Object value) {
        return entries.containsValue (value);
    }

    public List<String> getList(Object key) {
        return entries.get(normalizeKey((String)key));
    }

    public String getFirstValue(String key) {
        List<String> l = entries.get(normalizeKey(key));
        if (l == null) {
            return null;
        }
        // Returns the first value added, or set by setValue, under this name.
        return l.get(0);
    }

    public List<String> replaceValues(String key, List<String> value) {
        return entries.put(normalizeKey(key), value);
    }

    public void addValue(String key, String value) {
        key = normalizeKey(key);
        List<String> values = entries.get(key);
        if (values == null) {
            // The list is created on the first value, and LinkedList keeps values in the order
            // they were added.
            values = new LinkedList<String>();
            entries.put(key, values);
        }
        values.add(value);
    }

    public void setValue(String key, String value) {
        LinkedList<String> list = new LinkedList<String>();
        list.add(value);
        replaceValues(key, list);
    }

    public List<String> removeList(Object key) {
        return entries.remove(normalizeKey((String)key));
    }

    public void putAll(Map t) {
        // Keys are stored exactly as given, so a normalizing lookup finds only those that were
        // already in normalized form.
        entries.putAll (t);
    }

    public void clear() {
        entries.clear();
    }

    public Set<String> keySet() {
        return entries.keySet();
    }

    public Collection<List<String>> values() {
        return entries.values()  ;
    }

    public Set<Map.Entry<String,List<String>>> entrySet() {
        return entries.entrySet();
    }

    public boolean equals (Object o) {
        return entries.equals(o);
    }

    public int hashCode() {
        return entries.hashCode();
    }
}
