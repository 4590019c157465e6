package com.zalnoren.util.impl.parser;

import com.zalnoren.util.parser.ParserService;

import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.felix.shell.ShellService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Parser that hands each command line to the shell service.
 */
public class ShellParser implements ParserService {
	private final BundleContext bc;

	private PrintStream out;

	ShellParser(BundleContext bc) {
		this.bc = bc;
	}

	public ParserService getInstance() {
		return new ShellParser(bc);
	}

	public void setOutputStream(OutputStream out) {
		this.out = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
	}

	/**
	 * Runs the command in the shell service, printing its output and any failure
	 * to the output stream.
	 * 
	 * @param command the command line
	 */
	public void parseCommand(String command) {
		PrintStream out = this.out;
		ServiceReference ref = bc.getServiceReference(ShellService.class.getName());
		if (ref == null) {
			out.println("No shell service.");
			return;
		}
		try {
			((ShellService) bc.getService(ref)).executeCommand(command, out, out);
		} catch (Exception e) {
			out.println("Unable to execute command: " + e);
		} finally {
			bc.ungetService(ref);
		}
	}

	public void release() {
		out = null;
	}
}
