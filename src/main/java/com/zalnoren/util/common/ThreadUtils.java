package com.zalnoren.util.common;

/**
 * Creates threads.
 */
public class ThreadUtils {

	/**
	 * Creates a thread, not yet started.
	 * 
	 * @param group the thread group, or <code>null</code> for the group of the current thread
	 * @param target the runnable the thread runs
	 * @param name the name of the thread
	 * @return the new thread
	 */
	public static Thread createThread(ThreadGroup group, Runnable target, String name) {
		return new Thread(group, target, name);
	}
}
