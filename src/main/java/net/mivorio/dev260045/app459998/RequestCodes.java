/*
 * Hands out increasing ints from one static counter shared by all callers.
 */
package net.mivorio.dev260045.app459998;

/**
 * Request codes for PendingIntents, distinct for the life of the process.
 */
public final class RequestCodes
{
	private static int last;

	private RequestCodes()
	{
	}

	public static synchronized int next()
	{
		// The first call returns 1; synchronized keeps two threads from getting the same value.
		return ++last;
	}
}
