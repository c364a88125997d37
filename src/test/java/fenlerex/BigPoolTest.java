package fenlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5-7: the pool of the test settings, its upkeep and its status page. */
public class BigPoolTest {
	private static AppServer as1, as2;

	@BeforeClass
	public static void startServers() throws Exception {
		as1 = new AppServer(17001);
		as2 = new AppServer(17002);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		as1.stop();
		as2.stop();
	}

	/** What the status port answers to the request line, read as GBK. */
	private static String get(String path) throws Exception {
		AppServer.await(() -> {
			try (Socket probe = new Socket("127.0.0.1", 19000)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		try (Socket socket = new Socket("127.0.0.1", 19000)) {
			OutputStream out = socket.getOutputStream();
			out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			in.transferTo(page);
			return page.toString("GBK");
		}
	}

	private static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	@Test
	public void statusPageListsPoolsAndConnections() throws Exception {
		ASClient2 held = ASClientFactory2.getASClient();
		try {
			String page = get("/status");

			assertTrue(page, page.startsWith("HTTP/1.1 200 OK"));
			assertTrue(page, page.contains("连接池数量:</td>\n      <td width=\"103\">2</td>"));
			assertTrue(page, page.contains("17001</td>") && page.contains("17002</td>"));
			assertEquals(page, 2, count(page, "主机正常"));
			assertEquals(page, 4, count(page, ">已使用</td>") + count(page, ">未使用</td>"));
			assertTrue(page, page.contains(">已使用</td>"));
			assertEquals("", get("/other"));
		} finally {
			ASClientFactory2.freeASClient(held);
		}
	}
}
