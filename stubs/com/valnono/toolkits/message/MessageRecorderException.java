package com.valnono.toolkits.message;

/**
 * Stand-in for the exception of the maker's own toolkit, which is not published: an unchecked
 * exception with the two constructors this library calls.
 */
public class MessageRecorderException extends RuntimeException {
	public MessageRecorderException(String message) {
		super(message);
	}

	public MessageRecorderException(String message, Throwable cause) {
		super(message, cause);
	}
}
