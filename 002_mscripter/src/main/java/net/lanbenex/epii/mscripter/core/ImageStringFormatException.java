/*
 * Parse exception for image string format errors, with an optional message.
 */
package net.lanbenex.epii.mscripter.core;

class ImageStringFormatException extends ParseException{
	
	ImageStringFormatException(){
		super();
	}
	
	ImageStringFormatException(String message){
		super(message);
	}
}
