/*
 * Drives ASClient2 directly against test servers started once for the class: a plain one and ones
 * that answer deflated, encrypted or both. Each test fills a request with setHead, setRange, the
 * field names and then the values. It calls sendReceive, sendOnly or a heartbeat, then reads the
 * rows with next and fieldByName. freePack is called before a client is reused for another
 * exchange.
 */
package fenlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** One connection by hand, heartbeats, send only, coded answers and main. */
public class ASClient2Test {
	private static AppServer plain, deflated, encrypted, both;

	@BeforeClass
	public static void startServers() throws Exception {
		plain = new AppServer(17001);
		deflated = new AppServer(17003, "deflate");
		encrypted = new AppServer(17004, "encrypt=testkey");
		both = new AppServer(17005, "deflate", "encrypt=testkey");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		for (AppServer server : new AppServer[] { plain, deflated, encrypted, both })
			server.stop();
	}

	/**
	 * setHead takes the branch and then the function, as the server echoes branch_no=3 and
	 * function_no=5. range is the number of fields the request declares, and all names go in
	 * before any value.
	 */
	private static void setRequest(ASClient2 client, int range, String... fieldsAndValues) {
		client.setHead(3, 5);
		client.setRange(range);
		for (int i = 0; i < fieldsAndValues.length; i += 2)
			client.setField(fieldsAndValues[i]);
		for (int i = 1; i < fieldsAndValues.length; i += 2)
			client.setValue(fieldsAndValues[i]);
	}

	/** The rows of the last answer, each as name=value. */
	private static List<String> rows(ASClient2 client) {
		List<String> rows = new ArrayList<String>();
		while (client.next())
			rows.add(client.fieldByName(client.getFieldName((short) 0)) + "=" + client.fieldByName("value"));
		return rows;
	}

	@Test
	public void sendReceiveByHand() throws Exception {
		int before = plain.requests().size();
		ASClient2 client = new ASClient2("127.0.0.1", 17001);
		setRequest(client, 2, "alpha", "1", "beta", "张三");
		client.sendReceive();

		assertEquals(0, client.getErrorNo());
		assertEquals("成功", client.getErrorMsg());
		assertEquals(2, client.getFieldNum());
		assertTrue(client.getBuffer().contains("function_no"));
		assertEquals(Arrays.asList("function_no=5", "branch_no=3", "alpha=1", "beta=张三"), rows(client));

		client.freePack();
		setRequest(client, 2, "alpha", "1");
		client.sendReceive();
		// A range of 2 with only one field is refused with -3. The request count below shows that
		// only the first exchange reached the server.
		assertEquals(-3, client.getErrorNo());
		assertEquals("请求字段数量不足", client.getErrorMsg());
		client.close();
		// Gives the server time to print before its lines are read.
		Thread.sleep(200);
		List<String> requests = plain.requests();
		assertEquals(Arrays.asList("request function=5 branch=3 alpha=1 beta=张三"), requests.subList(before, requests.size()));
	}

	/** Each kind of heartbeat is answered by the stand-in on the port. */
	private static void assertHeartBeats(int port) {
		ASClient2 client = new ASClient2("127.0.0.1", port);
		assertTrue(client.sendHeartBeat());
		assertEquals("心跳正常", client.getErrorMsg());
		client.freePack();
		assertTrue(client.sendHeartBeat0());
		assertEquals("心跳正常", client.getErrorMsg());
		client.freePack();
		assertTrue(client.sendHeartBeat2());
		assertEquals("心跳正常", client.getErrorMsg());
		client.close();
	}

	@Test
	public void heartBeatsAreAnswered() {
		assertHeartBeats(17001);
	}

	@Test
	public void sendOnlySendsFieldsAndValues() throws Exception {
		ASClient2 client = new ASClient2("127.0.0.1", 17001);
		setRequest(client, 2, "alpha", "1", "beta", "2");
		client.sendOnly();

		AppServer.await(() -> plain.output().contains("request function=5 branch=3 alpha=1 beta=2"));
		client.close();
	}

	@Test
	public void codedAnswersAreDecoded() throws Exception {
		// Ports 17003 to 17005 answer deflated, encrypted and both. The same rows must come back,
		// so ASClient2 has to undo each coding, and decryption depends on packet.key in the
		// settings matching testkey.
		for (int port : new int[] { 17003, 17004, 17005 }) {
			ASClient2 client = new ASClient2("127.0.0.1", port);
			setRequest(client, 1, "name", "李四");
			client.sendReceive();
			assertEquals("port " + port, Arrays.asList("function_no=5", "branch_no=3", "name=李四"), rows(client));
			client.freePack();
			assertTrue(client.sendHeartBeat());
			assertEquals("心跳正常", client.getErrorMsg());
			client.close();
			assertHeartBeats(port);
		}
	}

	@Test
	public void mainCallsFunctionOne() throws Exception {
		// main takes the host and port from its arguments and calls function 1. It prints the raw
		// buffer, so the SOH character between function_no and 1 appears as is.
		String printed = AppServer.printed(() -> ASClient2.main(new String[] { "127.0.0.1", "17001" }));

		assertTrue(printed, printed.contains("3:3"));
		assertTrue(printed, printed.contains("function_no" + (char) 1 + "1"));
		// main uses branch 10 rather than the 3 that setRequest sets.
		AppServer.await(() -> plain.output().contains("request function=1 branch=10"));
	}
}
