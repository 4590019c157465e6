package com.zalnoren.util.impl.console;

import java.io.PrintStream;

/**
 * Delimiting PrintStream.
 * <p>
 * It splits the input into lines with desired length.
 * 
 */
public final class PPrintStream extends PrintStream {
	/** Object lock for synchronization */
	private final Object lock = new Object();

	/** Length of a single line excluding the \n char */
	private final int lineLength;

	/** Trace the last new line to avoid duplicates */
	private int lastNL = 0;

	/** Char printed counter */
	private int count;

	/**
	 * Constructor. Initializes the fieds.
	 * 
	 * @param stream
	 *            the stream to wrap
	 * @param lineLength
	 *            length of a single line, excluding the \n char
	 */
	public PPrintStream(PrintStream stream, int lineLength) {
		super(stream);
		// Example: mbs.output.charscount 80 arrives here as 79 and gives 78, so a break follows
		// every 79th non-newline byte.
		this.lineLength = lineLength - 1;
	}
	
	public void write(byte[] buf, int off, int len) {
	    if (buf == null) {
		throw new NullPointerException();
	    } else if ((off < 0) || (off > buf.length) || (len < 0) ||
		       ((off + len) > buf.length) || ((off + len) < 0)) {
		throw new ArrayIndexOutOfBoundsException();
	    } else if (len == 0) {
		return;
	    }
	    // Each byte goes through write(int) so that bulk writes wrap too.
	    for (int i = 0 ; i < len ; i++) {
		write(buf[off + i]);
	    }
	}

	/**
	 * Checks the given byte, updates the fields and writes it to the stream.
	 * 
	 * @param b
	 *            the byte to write
	 */
	public void write(int b) {
	    boolean nl = false, 
	            wrln = false, 
	            wrp = false;
	    synchronized (lock) {
		nl = 10 == b || 13 == b;
		// A newline byte equal to the one just written is dropped, so \n\n prints one line break
		// while \r\n passes.
		wrp = !(lastNL != 0 && lastNL == b);
		wrln = count >= lineLength;
		// CR, LF or a forced break resets the counter.
		count = !wrln && !nl ? count + 1 : 0;
		lastNL = nl ? b : 0;
	    }
	    // Output happens outside the lock; only the counters are guarded.
	    if (wrp) {
		super.write(b);
	    }
            if (wrln) {
                println();
            }
	}
}
