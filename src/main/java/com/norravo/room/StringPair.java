/*
 * Holds two strings in the public, mutable fields first and second.
 */
package com.norravo.room;

public class StringPair {
    public String first;
    public String second;

    public StringPair(String f, String s){
        this.first = f;
        this.second = s;
    }
}
