/*
 * Tests the pool that ASClientFactory2 builds from the test settings over the two test servers. It
 * covers the status page on port 19000 and growth to the per-pool maximum. It also checks that a
 * returned client is reused, and that background upkeep closes clients failing a heartbeat,
 * replaces dead idle ones, rebuilds a pool whose server restarts and takes back clients held too
 * long. Reads of the pool lists lock the pool's sync object, and AppServer.await polls for the
 * upkeep.
 */
package fenlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The pool of the test settings, its upkeep and its status page. */
public class BigPoolTest extends PoolServers {
	/** What the status port answers to the request line, read as GBK. */
	private static String get(String path) throws Exception {
		// Waits until port 19000 accepts a connection, so no page is requested before the status
		// server listens.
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
			// The page is complete only once the server closes the connection, because reading
			// runs to end of stream.
			in.transferTo(page);
			return page.toString("GBK");
		}
	}

	private static int count(String text, String part) {
		// Limit -1 keeps trailing empty pieces, so a match at the very end still counts: "a主机正常"
		// splits into two pieces, giving 1. The part is used as a regex.
		return text.split(part, -1).length - 1;
	}

	@Test
	public void statusPageListsPoolsAndConnections() throws Exception {
		// Holding one client guarantees at least one connection row marked in use.
		ASClient2 held = ASClientFactory2.getASClient();
		try {
			String page = get("/status");

			assertTrue(page, page.startsWith("HTTP/1.1 200 OK"));
			assertTrue(page, page.contains("连接池数量:</td>\n      <td width=\"103\">2</td>"));
			assertTrue(page, page.contains("17001</td>") && page.contains("17002</td>"));
			assertEquals(page, 2, count(page, "主机正常"));
			int size = 0;
			Matcher current = Pattern.compile("当前连接数:</td>\\s*<td width=\"103\">(\\d+)<").matcher(page);
			while (current.find())
				size += Integer.parseInt(current.group(1));
			// Each connection row is either used or unused, so the two counts together must equal
			// the sum of every pool's current size.
			assertEquals(page, size, count(page, ">已使用</td>") + count(page, ">未使用</td>"));
			assertTrue(page, page.contains("当前连接数:</td>\n      <td width=\"103\">" + held.getSmallpool().getCurrentPoolSize()));
			assertTrue(page, page.contains(">已使用</td>"));
			// Any path other than /status gets an empty answer.
			assertEquals("", get("/other"));
		} finally {
			ASClientFactory2.freeASClient(held);
		}
	}

	/** The pool's idle and handed-out clients. */
	private static List<ASClient2> clients(SmallPool pool) {
		synchronized (pool.getSyncObj()) {
			List<ASClient2> clients = new ArrayList<ASClient2>(pool.getUnsedSocketList());
			clients.addAll(pool.getUsedSocketList());
			return clients;
		}
	}

	/** Whether the pool holds exactly its minimum, all of them clients newer than the ID given. */
	private static boolean refilledAfter(SmallPool pool, long id) {
		synchronized (pool.getSyncObj()) {
			List<ASClient2> clients = clients(pool);
			for (ASClient2 client : clients) {
				if (client.getClientID() <= id)
					return false;
			}
			// Both the combined lists and the pool's own count must equal the minimum, so the pool
			// was refilled and not overfilled.
			return clients.size() == pool.getMinPoolSize() && pool.getCurrentPoolSize() == pool.getMinPoolSize();
		}
	}

	@Test
	public void poolGrowsToItsMaximumAndTakesClientsBack() throws Exception {
		ASClient2 first = ASClientFactory2.getASClient();
		// Getting one client leaves the pool at two connections. Six clients later fill both pools
		// to three each.
		assertEquals(2, first.getSmallpool().getCurrentPoolSize());
		List<ASClient2> held = new ArrayList<ASClient2>();
		held.add(first);
		try {
			long end = System.currentTimeMillis() + 10000;
			// A deadline loop is used because getASClient can return null on a given try.
			while (held.size() < 6 && System.currentTimeMillis() < end) {
				ASClient2 client = ASClientFactory2.getASClient();
				if (client != null)
					held.add(client);
			}
			Set<Integer> ports = new HashSet<Integer>();
			for (ASClient2 client : held) {
				ports.add(client.getPort());
				assertEquals(3, client.getSmallpool().getCurrentPoolSize());
			}
			assertEquals(6, held.size());
			assertEquals(2, ports.size());
			// With all six clients held, getASClient returns null and post answers -2.
			assertEquals(null, ASClientFactory2.getASClient());
			assertEquals(-2, ARCorrespond.post(new ARRequest() {{ setFunctionNo(1); }}).getErroNo());

			ASClient2 freed = held.remove(0);
			ASClientFactory2.freeASClient(freed);
			SmallPool pool = freed.getSmallpool();
			// The freed client may reach the idle list later. Waiting under the lock and taking
			// the next client while still holding it keeps other threads out, so the same client
			// must come back.
			synchronized (pool.getSyncObj()) {
				while (!pool.getUnsedSocketList().contains(freed))
					pool.getSyncObj().wait(100);
				held.add(ASClientFactory2.getASClient());
			}
			assertSame(freed, held.get(5));
		} finally {
			for (ASClient2 client : held)
				ASClientFactory2.freeASClient(client);
		}
	}

	/** A server that takes connections but answers no heartbeat: no client, and the one tried is closed. */
	@Test(timeout = 30000)
	public void clientsFailingTheirHeartbeatAreClosedAndNotHandedOut() throws Exception {
		// The acceptor shuts each socket's output at once, so the pool's heartbeat reads end of
		// stream and getConnection returns null. Each accepted socket is then read to its end,
		// which returns only if the client side was closed; otherwise the 5 s timeout throws.
		List<Socket> accepted = Collections.synchronizedList(new ArrayList<Socket>());
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread acceptor = new Thread(() -> {
				try {
					while (true) {
						Socket socket = server.accept();
						accepted.add(socket);
						socket.shutdownOutput();
					}
				} catch (Exception e) {
				}
			});
			acceptor.setDaemon(true);
			acceptor.start();

			assertNull(new SmallPool("silent", "127.0.0.1", server.getLocalPort(), 0, 1).getConnection());
			for (Socket socket : new ArrayList<Socket>(accepted)) {
				socket.setSoTimeout(5000);
				socket.getInputStream().readAllBytes();
			}
		}
	}

	@Test
	public void deadIdleClientsAreDroppedAndReplaced() throws Exception {
		ASClient2 client = ASClientFactory2.getASClient();
		SmallPool pool = client.getSmallpool();
		ASClientFactory2.freeASClient(client);
		// Refilling is proven once every client's ID exceeds this one, because refilledAfter
		// checks for exactly that.
		long id = pool.getMaxClientID();
		for (ASClient2 dead : clients(pool))
			dead.disConnect();

		AppServer.await(() -> refilledAfter(pool, id));
	}

	@Test
	public void poolIsRebuiltAfterAnOutage() throws Exception {
		ASClient2 held = ASClientFactory2.getASClient();
		SmallPool pool = held.getSmallpool();
		long id = pool.getMaxClientID();
		// Stops whichever server this pool uses and waits for upkeep to empty its idle list. It
		// then starts a new server on the same port and stores it in the shared field, so
		// stopServers stops the new process.
		boolean first = pool.getPort() == 17001;
		(first ? as1 : as2).stop();
		AppServer.await(() -> pool.getUnsedSocketListSize() == 0);
		Thread.sleep(1000);
		AppServer server = new AppServer(pool.getPort());
		if (first)
			as1 = server;
		else
			as2 = server;

		AppServer.await(() -> refilledAfter(pool, id));
	}

	@Test
	public void clientsHandedOutTooLongAreTakenBack() throws Exception {
		ASClient2 old = ASClientFactory2.getASClient();
		ASClient2 oldAndDead = ASClientFactory2.getASClient();
		ASClient2 recent = ASClientFactory2.getASClient();
		// A time 31 minutes back is given to two clients only, while recent keeps its real
		// hand-out time.
		long halfAnHourAgo = System.currentTimeMillis() - 31 * 60 * 1000L;
		old.setHandedOutSince(halfAnHourAgo);
		oldAndDead.setHandedOutSince(halfAnHourAgo);
		oldAndDead.disConnect();

		// The live client must return to the idle list and the dead one must leave the used list.
		// After a pause the dead one must still be absent from the idle list, and recent must
		// still be handed out.
		AppServer.await(() -> old.getSmallpool().getUnsedSocketList().contains(old)
				&& !oldAndDead.getSmallpool().getUsedSocketList().contains(oldAndDead));
		Thread.sleep(1000);
		assertFalse(oldAndDead.getSmallpool().getUnsedSocketList().contains(oldAndDead));
		assertTrue(recent.getSmallpool().getUsedSocketList().contains(recent));
		ASClientFactory2.freeASClient(recent);
	}
}
