package fenlerex;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs stubs/AppServerStub.java in a child process, as the README starts it, and keeps the lines it
 * prints.
 */
class AppServer {
	private final Process process;
	private final List<String> lines = new ArrayList<String>();

	AppServer(int port, String... options) throws Exception {
		// Runs the stub as a source file on the tests' own JVM, so it needs no build.
		List<String> command = new ArrayList<String>(Arrays.asList(java(), "stubs/AppServerStub.java", "" + port));
		command.addAll(Arrays.asList(options));
		process = start(command, lines);
		// Returns only once the stub has bound its port, so tests can connect at once.
		await(() -> output().contains("AppServerStub listening on " + port));
	}

	/** The requests that the stand-in printed, in order. */
	List<String> requests() {
		List<String> requests = new ArrayList<String>();
		for (String line : output().split("\n")) {
			if (line.startsWith("request "))
				requests.add(line);
		}
		return requests;
	}

	void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}

	String output() {
		// The reader thread appends to lines, so reading and writing share its lock.
		synchronized (lines) {
			return String.join("\n", lines);
		}
	}

	static String java() {
		return System.getProperty("java.home") + "/bin/java";
	}

	/** Starts a child process whose UTF-8 output lines go into lines. */
	static Process start(List<String> command, List<String> lines) throws Exception {
		// Stderr is merged so a stub failure shows in the output and the only pipe read never
		// fills and stalls the child.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
				for (String line; (line = in.readLine()) != null;) {
					synchronized (lines) {
						lines.add(line);
					}
				}
			} catch (Exception e) {
			}
		});
		// As a daemon, a reader blocked on a live child can't keep the test JVM running.
		reader.setDaemon(true);
		reader.start();
		return process;
	}

	/** Waits up to 30 seconds for the condition. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			// Fails the test after 30000 ms. The condition is checked every 50 ms until then.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** What the code prints on System.out while it runs. */
	static String printed(Runnable code) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// UTF-8 so Chinese text reads back as written. System.out is restored even if the code
		// throws.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			code.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString("UTF-8");
	}
}
