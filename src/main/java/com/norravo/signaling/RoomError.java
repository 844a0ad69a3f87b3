/*
 * Holds the request id, numeric code and message of one server error; only the code has a getter,
 * and the rest appears only in toString.
 */
package com.norravo.signaling;

/**
 * A JSON-RPC error answer: {"id":N,"error":{"code":C,"message":M}}.
 */
public class RoomError {
    private int requestId;
    private int code;
    private String message;

    public RoomError(int requestId, int code, String message) {
        this.requestId = requestId;
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "RoomError: id " + requestId + " code " + code + " " + message;
    }
}
