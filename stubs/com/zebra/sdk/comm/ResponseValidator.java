package com.zebra.sdk.comm;

/**
 * Stand-in for the Zebra SDK check of a complete printer answer.
 */
public interface ResponseValidator {

	boolean isResponseComplete(byte[] response);
}
