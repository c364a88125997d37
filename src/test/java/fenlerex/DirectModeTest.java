/*
 * Runs examples/Example.java in a child JVM with a temporary settings directory ahead of
 * target/classes, so its asclient.properties is found first. The settings turn the pool off and
 * list three servers, the first on port 17009 where nothing listens. The example must print
 * success, and only the server on 17001 may have received a request.
 */
package fenlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * With the pool off, the example run as a user runs it, with their own settings first on
 * its classpath, tries the servers in order and builds no pool.
 */
public class DirectModeTest {

	@Test
	public void directClientTriesEachServerInOrder() throws Exception {
		Path conf = Files.createTempDirectory("asclient");
		// Properties files are read as ISO-8859-1, and writing them back the same way keeps every
		// byte.
		String settings = new String(Files.readAllBytes(new File("src/test/resources/asclient.properties").toPath()),
				StandardCharsets.ISO_8859_1);
		// Removes every line for these server keys and appends colon-joined lists, one entry per
		// server in the same order across the keys.
		settings = settings.replace("pool.openASClientPool=1", "pool.openASClientPool=0")
				.replaceAll("(?m)^server\\.(servername|host|port|minnum|maxnum)=.*$", "")
				+ "\nserver.servername=down:as1:as2\nserver.host=127.0.0.1:127.0.0.1:127.0.0.1"
				+ "\nserver.port=17009:17001:17002\nserver.minnum=1:1:1\nserver.maxnum=2:2:2\n";
		Files.write(conf.resolve("asclient.properties"), settings.getBytes(StandardCharsets.ISO_8859_1));
		AppServer as1 = new AppServer(17001);
		AppServer as2 = new AppServer(17002);
		List<String> lines = new ArrayList<String>();
		Process example = AppServer.start(Arrays.asList(AppServer.java(), "-cp",
				conf + File.pathSeparator + "target/classes", "examples/Example.java"), lines);
		try {
			// A child that never ends fails after 60 seconds rather than hanging the build.
			assertTrue("the example did not end", example.waitFor(60, TimeUnit.SECONDS));
			assertTrue(lines.toString(), lines.contains("error 0: 成功"));
			assertEquals(1, as1.requests().size());
			assertEquals(0, as2.requests().size());
		} finally {
			example.destroyForcibly();
			as1.stop();
			as2.stop();
		}
	}
}
