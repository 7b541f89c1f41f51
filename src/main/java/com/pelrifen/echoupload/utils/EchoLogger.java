/*
 * Replaces the inherited logString with an empty body, so logged strings are discarded.
 */
package com.pelrifen.echoupload.utils;

import com.pelrifen.alplib.utils.Logger;

public class EchoLogger extends Logger {
	
	@Override
	public void logString(String s) {
	}
}
