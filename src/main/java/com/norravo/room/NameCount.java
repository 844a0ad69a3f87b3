/*
 * Holds a name and an Integer count in public, mutable fields.
 */
package com.norravo.room;

public class NameCount {
    public String name;
    public Integer count;

    public NameCount(String n, Integer c){
        this.name  = n;
        this.count = c;
    }
}
