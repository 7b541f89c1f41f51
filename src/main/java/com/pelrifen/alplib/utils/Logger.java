/*
 * Logging sink whose logString accepts a message and discards it.
 */
package com.pelrifen.alplib.utils;

public class Logger {

    public void logString(String message) {
    }
}
