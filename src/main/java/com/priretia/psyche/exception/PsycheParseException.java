package com.priretia.psyche.exception;

/**
 * Thrown when a problem occurs during the processing of the input.
 *
 */
public class PsycheParseException extends Exception {

	/**
	 * Creates a new PsycheParseException.
	 */
	public PsycheParseException() {
		super();
	}

	/**
	 * Creates a new PsycheParseException.
	 *
	 * @param s
	 * @param th
	 */
	public PsycheParseException(String s, Throwable th) {
		// PsychiLoader uses only the message constructor, so its errors carry text but no cause.
		super(s, th);
	}

	/**
	 * Creates a new PsycheParseException.
	 *
	 * @param th
	 */
	public PsycheParseException(Throwable th) {
		super(th);
	}

	/**
	 * Creates a new PsycheParseException.
	 *
	 * @param s
	 */
	public PsycheParseException(String s) {
		super(s);
	}

}
