/*
 * Package-private unchecked exception for parse failures, with an optional message.
 */
package net.lanbenex.epii.mscripter.core;

/**
 * パースに失敗したときに発生します。
 */
class ParseException extends RuntimeException {
	
	ParseException() {
		super();
	}
	
	ParseException(String message) {
		super(message);
	}
	
}
