package com.zalnoren.util.time;

/**
 * Time source.
 */
public class Time {

	/**
	 * Returns the current time.
	 * 
	 * @return the current time in milliseconds
	 */
	public static long getTick() {
		return System.currentTimeMillis();
	}
}
