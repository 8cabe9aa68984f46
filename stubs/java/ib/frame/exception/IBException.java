/*
 * Replacement of the framework library ib.frame (not served by any registry),
 * written from the callers in this project: only the members they use.
 */
package ib.frame.exception;

public class IBException extends Exception {
	private static final long serialVersionUID = 1L;

	private String code = null;

	public IBException(String message) {
		super(message);
	}

	public IBException(Throwable cause) {
		super(cause);
	}

	public IBException(String message, Throwable cause) {
		super(message, cause);
	}

	public IBException(String code, String message) {
		super(message);
		this.code = code;
	}

	public IBException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/** The innermost cause, or this exception when it has none. */
	public Throwable getRootCause() {
		Throwable t = this;
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t;
	}
}
