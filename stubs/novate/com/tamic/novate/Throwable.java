/*
 * Stand-in for Novate (com.tamic.novate), which no registry here serves.
 * Written from what this project calls, not from the library; only the members the app uses.
 */
package com.tamic.novate;

/** Why a request failed; getMessage() tells. */
public class Throwable extends Exception {
    public Throwable(String message, java.lang.Throwable cause) {
        super(message, cause);
    }
}
