/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.exception;

public class SysException extends IBException {
	private static final long serialVersionUID = 1L;

	public SysException(String message) {
		super(message);
	}

	public SysException(Throwable cause) {
		super(cause);
	}

	public SysException(String message, Throwable cause) {
		super(message, cause);
	}

	public SysException(String code, String message) {
		super(code, message);
	}
}
