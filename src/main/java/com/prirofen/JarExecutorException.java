/*
 * Checked exception that carries another exception as its cause.
 */
package com.prirofen;

public class JarExecutorException extends Exception {
	/**
	 * The message becomes ex.toString(), or null when ex is null.
	 */
	public JarExecutorException(Exception ex) {
		super(ex);
	}
}
