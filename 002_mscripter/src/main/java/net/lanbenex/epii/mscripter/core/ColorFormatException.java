/*
 * Parse exception for colour format errors, with or without a message.
 */
package net.lanbenex.epii.mscripter.core;

class ColorFormatException extends ParseException{
	ColorFormatException(){
		super();
	}
	
	ColorFormatException(String message){
		super(message);
	}
}
