package com.zalnoren.util.parser;

import java.io.OutputStream;

/**
 * Parses and runs command lines.
 */
public interface ParserService {

	/**
	 * Returns an instance of the parser for one client.
	 * 
	 * @return the new instance
	 */
	public ParserService getInstance();

	/**
	 * Sets where the instance prints.
	 * 
	 * @param out the output stream
	 */
	public void setOutputStream(OutputStream out);

	/**
	 * Parses and runs one command line. Failures are printed, not thrown.
	 * 
	 * @param command the command line
	 */
	public void parseCommand(String command);

	/**
	 * Releases the instance.
	 */
	public void release();
}
