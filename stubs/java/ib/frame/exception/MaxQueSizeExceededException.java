/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.exception;

public class MaxQueSizeExceededException extends IBException {
	private static final long serialVersionUID = 1L;

	public MaxQueSizeExceededException(String message) {
		super(message);
	}
}
