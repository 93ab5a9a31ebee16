/*
 * Checked exception carrying an optional error code next to its message and cause; the code stays
 * null when a constructor without it is used.
 */
package com.dorlabex;

public class Cloud5Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public String errorCode;

	public Cloud5Exception() {
	}

	public Cloud5Exception(String msg) {
		super(msg);
	}

	public Cloud5Exception(String msg, String errorCode, Throwable tr) {
		super(msg, tr);
		this.errorCode = errorCode;
	}

	public Cloud5Exception(String msg, String errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

}
