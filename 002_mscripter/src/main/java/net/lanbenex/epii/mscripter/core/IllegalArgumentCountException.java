/*
 * Parse exception for a wrong argument count, with or without a message.
 */
package net.lanbenex.epii.mscripter.core;

class IllegalArgumentCountException extends ParseException{
	IllegalArgumentCountException(){
		super();
	}
	
	IllegalArgumentCountException(String message){
		super(message);
	}
}
