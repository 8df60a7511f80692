/*
 * Checked exception that the printing classes throw for protocol, encoding, decompression and
 * write failures.
 */
package com.oracle.sgd.webserver.printing;

public class PrintException extends Exception {

	public PrintException() {
		super();
	}

	public PrintException(String message) {
		super(message);
	}

	public PrintException(Throwable cause) {
		super(cause);
	}

	public PrintException(String message, Throwable cause) {
		super(message, cause);
	}
}
