package com.brivofen.android.ottplayer.backend.service;

/**
 * An error answer of the server that carries a subcode, e.g. 200019 (old password wrong).
 */
public class SubCodeException extends Exception {

    private final int subcode;

    public SubCodeException(int subcode, String message) {
        super(message);
        this.subcode = subcode;
    }

    public int getSubcode() {
        return subcode;
    }
}
