package com.zalnoren.util.impl.console;

import com.zalnoren.util.common.PropertyUtils;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class Console {
	protected ConsoleActivator activator;
	
	protected PrintStream standardOut;
	
	protected PrintStream standardErr;

	protected int count = -1;

	OutputStream out;

	protected InputStream in;

	private char[] lineBuffer;

	/**
	 * Read once when the class loads. When set, readLine polls available() before each read
	 * instead of blocking in read().
	 */
	private static boolean readfix = PropertyUtils.getBoolean(ConsoleActivator.bc,
															"mbs.console.readFix");

	/**
	 * Initializes the console.
	 * 
	 * @return the wrapped <code>System.out</code> <code>PrintStream</code>
	 */
	public OutputStream init(ConsoleActivator activator) {
		this.activator = activator;	
		standardOut = System.out;
		standardErr = System.err;
		in = System.in;
		readLineLimit();
		if (count != -1) {
			// System.out and System.err share one wrapping stream, so close() has to restore both.
			PPrintStream ps = new PPrintStream(System.out, count);
			System.setOut(ps);
			System.setErr(ps);
			return out = ps;
		} else {
			return out = System.out;
		}
	}

	/**
	 * Closes the console.
	 * <p>
	 * Restores the <code>System.out</code> and <code>System.err</code>
	 * print streams.
	 */
	public void close() {
		// The streams are restored only when init installed the wrapper.
		if (count != -1 && standardOut != null && standardErr != null) {
			System.setOut(standardOut);
			System.setErr(standardErr);
			count = -1;
		}
		lineBuffer = null;
	}

	/**
	 * Reads the line length limit from the properties.
	 */
	private final void readLineLimit() {
		count = -1;
		String limit = PropertyUtils.getProperty(ConsoleActivator.bc,
				"mbs.output.charscount", null);
		try {
			if (limit != null) {
				count = Integer.parseInt(limit);
			}
			// Values other than -1 are clamped to 20..256, and a non-numeric value gives 80.
			// Example: "300" becomes 256, then 255 below.
			if (count != -1) {
				if (count < 20) {
					count = 20;
				}
				if (count > 256) {
					count = 256;
				}
			}
		} catch (NumberFormatException e) {
			count = 80; /* Default number of chars */
		}
		// Get one from the limit to have space for \n
		if (count > 0) {
			--count;
		}
	}

	public String readLine() throws Exception {		
		char[] buf = lineBuffer;
		if(buf == null) {
			buf = lineBuffer = new char[128];
		}
		int len = buf.length;
		int pos = 0;
		
		for(int r = -1;;) {
			if(readfix) {
				// in.wait needs the monitor of in, which ConsoleActivator.run() holds while
				// reading. Failures are ignored and polling continues.
				while(in.available() == 0) {
					try {
						in.wait(500);
					}catch(Exception ex){}
				}
			}
			r = in.read();			
			// A state change during the read discards the character and returns null.
			switch(activator.state){
			case ConsoleActivator.ACTIVE:
				break;
			default:
				return null;
			}
			
			switch (r) {
			case '\r':
				continue;
			// End of stream with no characters is an error. With a partial line it falls through
			// and returns that line.
			case -1: 
				if(pos == 0)
					throw new EOFException();
			case '\n':
				return new String(buf, 0, pos);
			}
			
			// len counts free slots. Example: the 129th char finds none, so the buffer grows to
			// 256 and len becomes 127, with one slot taken by this char.
			if (--len < 0) {
				buf = new char[pos + 128];
				len = buf.length - pos - 1;
				System.arraycopy(lineBuffer, 0, buf, 0, pos);
				lineBuffer = buf;
			}
			
			buf[pos++] = (char) r;			
		}
	}

}
