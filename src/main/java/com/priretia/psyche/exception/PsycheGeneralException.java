package com.priretia.psyche.exception;

/**
 * The general class for the Psyche exceptions.
 *
 */
public class PsycheGeneralException extends Exception {

	/**
	 * Creates a new PsycheGeneralException.
	 */
	public PsycheGeneralException() {
		// Checked exception. PsycheParseException does not extend this class, so a catch of one
		// never catches the other.
		super();
	}

	/**
	 * Creates a new PsycheGeneralException.
	 *
	 * @param message
	 */
	public PsycheGeneralException(String message) {
		super(message);
	}

	/**
	 * Creates a new PsycheGeneralException.
	 *
	 * @param cause
	 */
	public PsycheGeneralException(Throwable cause) {
		super(cause);
	}

	/**
	 * Creates a new PsycheGeneralException.
	 *
	 * @param message
	 * @param cause
	 */
	public PsycheGeneralException(String message, Throwable cause) {
		super(message, cause);
	}

}
