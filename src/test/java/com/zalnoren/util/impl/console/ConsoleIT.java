/*
 * Integration tests that start an embedded Felix framework per test, install console, parser and
 * shell bundles from target/felix/bundle, and drive the console by writing into a pipe that
 * replaces System.in, while System.out and System.err are both captured into one buffer. start
 * must run first in each test, since it swaps the standard streams and creates the pipe that type,
 * await and stop use. The @After stop closes the pipe, stops the framework, waits for the thread
 * named "Console Reader Thread" and restores the streams. Assertions check the captured text,
 * which stream object System.out holds, and whether the reader thread is alive.
 */
package com.zalnoren.util.impl.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * Runs the built bundles in an embedded Felix framework, with standard input and output replaced.
 */
public class ConsoleIT {
	/**
	 * CHARSCOUNT is the framework property the wrap tests set to a line width; PARSER_SERVICE is
	 * the name under which parserLostAndFound registers a second parser.
	 */
	private static final String CONSOLE = "console.jar", PARSER = "console-parser.jar",
			SHELL = "org.apache.felix.shell.jar", CHARSCOUNT = "mbs.output.charscount",
			PARSER_SERVICE = "com.zalnoren.util.parser.ParserService";

	/**
	 * JUnit makes a new instance for each test, so these fields hold the streams in place before
	 * that test, for stop to put back.
	 */
	private final InputStream stdIn = System.in;

	private final PrintStream stdOut = System.out, stdErr = System.err;

	/**
	 * Gathers everything printed to System.out and System.err; out flushes on each println, so
	 * await sees text as soon as it is printed.
	 */
	private final ByteArrayOutputStream shown = new ByteArrayOutputStream();

	private final PrintStream out = new PrintStream(shown, true);

	private PipedOutputStream typed;

	private Framework framework;

	/**
	 * Starts a framework with the settings, installs the bundles and starts them in the order given.
	 */
	private Bundle[] start(Map<String, String> settings, String... jars) throws Exception {
		// The piped input is connected to typed, so bytes written by type become the console's
		// input, and closing typed gives it end of input.
		System.setIn(new PipedInputStream(typed = new PipedOutputStream()));
		System.setOut(out);
		System.setErr(out);
		shown.reset();
		Map<String, String> config = new HashMap<>(settings);
		config.put(Constants.FRAMEWORK_STORAGE, "target/it-cache");
		// Storage is cleaned on first init, so bundles installed by an earlier test or run are not
		// carried over.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		Bundle[] bundles = new Bundle[jars.length];
		for (int i = 0; i < jars.length; i++) {
			bundles[i] = framework.getBundleContext().installBundle(
					new File("target/felix/bundle", jars[i]).toURI().toString());
		}
		// Starting only after all installs lets the jar order decide start order, which the tests
		// use to start the parser before or after the console.
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		return bundles;
	}

	@After
	public void stop() throws Exception {
		// Closing the pipe first gives a blocked reader end of input, so the join below can end.
		typed.close();
		framework.stop();
		framework.waitForStop(10000);
		Thread reader = reader();
		if (reader != null) {
			reader.join(5000);
		}
		System.setIn(stdIn);
		System.setOut(stdOut);
		System.setErr(stdErr);
	}

	private void type(String text) throws IOException {
		typed.write(text.getBytes());
	}

	/**
	 * Waits until the console shows the text.
	 */
	private void await(String text) throws InterruptedException {
		// Polls at most 100 times at 100 ms, about ten seconds; on failure the message is the
		// whole captured text.
		for (int i = 0; i < 100 && !shown.toString().contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(shown.toString(), shown.toString().contains(text));
	}

	private static Thread reader() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Console Reader Thread")) {
				return thread;
			}
		}
		return null;
	}

	/**
	 * Prints a long line to System.out and System.err, stops, and returns the length of the
	 * longest line shown, newline included.
	 */
	private int longestLine() throws Exception {
		// Unwrapped, each of these lines measures 601: 600 characters plus the newline that split
		// removed and the count adds back.
		System.out.println("x".repeat(600));
		System.err.println("y".repeat(600));
		// Stopping first restores the streams, so nothing more reaches the buffer while it is
		// measured.
		stop();
		int longest = 0;
		for (String line : shown.toString().split("\n")) {
			longest = Math.max(longest, line.length() + 1);
		}
		return longest;
	}

	@Test
	public void startBindsParserStartedBeforeConsole() throws Exception {
		start(Map.of(), SHELL, PARSER, CONSOLE);
		assertTrue(reader().isAlive());
		type("ps\n");
		await("Apache Felix Shell Service");
	}

	@Test
	public void typedCommandsShowTheirOutputAndMistakesDoNoHarm() throws Exception {
		start(Map.of(), CONSOLE, PARSER, SHELL);
		type("nosuchcommand\n\nhelp\n");
		await("Command not found.");
		await("Use 'help <command-name>'");
	}

	@Test
	public void outputIsWrappedAtCharscount() throws Exception {
		start(Map.of(CHARSCOUNT, "30"), CONSOLE, PARSER, SHELL);
		type("ps\n");
		await("System Bundle (7.0.5)\n");
		assertEquals(30, longestLine());
	}

	@Test
	public void charscountIsClampedAndUnsetLeavesOutputAlone() throws Exception {
		// Each pair is the setting and the expected longest line: 5 and 0 give 20, 999 gives 256,
		// a non-number gives 80, and no setting leaves 601.
		String[][] cases = { { "5", "20" }, { "0", "20" }, { "999", "256" }, { "abc", "80" }, { null, "601" } };
		for (String[] c : cases) {
			start(c[0] == null ? Map.of() : Map.of(CHARSCOUNT, c[0]), CONSOLE, PARSER, SHELL);
			assertEquals(c[0], Integer.parseInt(c[1]), longestLine());
		}
	}

	@Test
	public void readFixPollsAndCommandsWork() throws Exception {
		start(Map.of("mbs.console.readFix", "true"), CONSOLE, PARSER, SHELL);
		type("ps\n");
		await("Apache Felix Shell Service");
		// the polling reader sees the stop only with its next input
		framework.stop();
		framework.waitForStop(10000);
		type("\n");
	}

	@Test
	public void linesArriveWholeWithoutCr() throws Exception {
		start(Map.of(), CONSOLE, PARSER, SHELL);
		// The line is 3 + 150 + 6 characters before the lone CR; the await asserts it is shown as
		// the URL followed by b, not split at the CR.
		String url = "file:/" + "a".repeat(150);
		// the last line has no newline: it is read at end of input
		type("cd " + url + "\rb\r\ncd");
		typed.close();
		await(url + "b\n");
	}

	@Test
	public void parserLostAndFound() throws Exception {
		Bundle[] bundles = start(Map.of(CHARSCOUNT, "80"), CONSOLE, PARSER, SHELL);
		// While a parser is bound the console has replaced System.out; stopping the parser bundle
		// must hand back the test's stream.
		assertNotSame(out, System.out);
		bundles[1].stop();
		assertSame(out, System.out);
		assertSame(out, System.err);
		bundles[1].start();
		type("ps\n");
		await("Apache Felix Shell Service");
		// a second parser comes and goes: the console binds the one that remains
		BundleContext context = bundles[1].getBundleContext();
		Object parser = context.getService(context.getServiceReference(PARSER_SERVICE));
		// The second instance, from getInstance, has ranking 1, above the first one's default;
		// after it is unregistered, ps must still run.
		ServiceRegistration<?> second = context.registerService(PARSER_SERVICE,
				parser.getClass().getMethod("getInstance").invoke(parser),
				new Hashtable<>(Map.of(Constants.SERVICE_RANKING, 1)));
		second.unregister();
		shown.reset();
		type("ps\n");
		await("Apache Felix Shell Service");
	}

	@Test
	public void stopRestoresStreamsAndEndsReader() throws Exception {
		Bundle[] bundles = start(Map.of(CHARSCOUNT, "80"), CONSOLE, PARSER, SHELL);
		Thread reader = reader();
		bundles[0].stop();
		// A second stop of the console bundle must leave the restored streams as they are.
		bundles[0].stop();
		assertSame(out, System.out);
		assertSame(out, System.err);
		type("ps\n");
		reader.join(5000);
		assertFalse(reader.isAlive());
		// After the console stops, typed input must reach no parser, so no shell output appears.
		assertFalse(shown.toString().contains("Shell Service"));
	}

	@Test
	public void readerEndsAtEndOfInput() throws Exception {
		start(Map.of(), CONSOLE, PARSER, SHELL);
		Thread reader = reader();
		typed.close();
		reader.join(5000);
		assertFalse(reader.isAlive());
	}
}
