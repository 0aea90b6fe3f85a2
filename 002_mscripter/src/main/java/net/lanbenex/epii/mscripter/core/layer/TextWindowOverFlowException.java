/*
 * Checked exception thrown by br when text runs past the window's last row.
 */
package net.lanbenex.epii.mscripter.core.layer;

public class TextWindowOverFlowException extends Exception {

	public TextWindowOverFlowException() {
		super();
	}

	public TextWindowOverFlowException(String msg) {
		super(msg);
	}

}
