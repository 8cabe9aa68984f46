/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.exception;

public class PduException extends IBException {
	private static final long serialVersionUID = 1L;

	public PduException(String message) {
		super(message);
	}

	public PduException(String code, String message) {
		super(code, message);
	}

	public PduException(String message, Throwable cause) {
		super(message, cause);
	}
}
