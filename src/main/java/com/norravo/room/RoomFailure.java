/*
 * Pairs an integer error code with an Error in public fields.
 */
package com.norravo.room;

public class RoomFailure {
    public int code;
    public Error error;

    public RoomFailure(int code, Error error) {
        this.code = code;
        this.error = error;
    }
}
