/*
 * CommandExecutor throws this when a link's host names no registered command.
 */
package com.fensaria.muse.command;

public class UnsupportedCommandException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedCommandException(String name) {
		super("Unsupported command : " + name);
	}
}
