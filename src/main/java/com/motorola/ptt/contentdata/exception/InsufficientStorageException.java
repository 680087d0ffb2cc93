/*
 * A checked exception with no message, cause or fields of its own.
 */
package com.motorola.ptt.contentdata.exception;

public class InsufficientStorageException extends Exception {}
