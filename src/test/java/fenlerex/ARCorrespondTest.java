/*
 * Tests ARCorrespond.post against the two test servers that PoolServers starts. A normal call
 * returns error 0 and one row per echoed value. A call with a Context prints the request. A null
 * request or function number 0 comes back as error -2 with no rows and never reaches a server.
 */
package fenlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** ARCorrespond.post through ASClientFactory2 and the pool of the test settings. */
public class ARCorrespondTest extends PoolServers {
	private static ARRequest request(int functionNo) {
		ARRequest request = new ARRequest();
		request.setFunctionNo(functionNo);
		request.setParam("client_id", 1001);
		request.setParam("client_name", "张三");
		return request;
	}

	@Test
	public void postReturnsTheRows() {
		// The server echoes function_no, branch_no and each request field as a name/value row, so
		// four rows are expected; branch 10 is not set by the request.
		ARResponse response = ARCorrespond.post(request(7));

		assertEquals(0, response.getErroNo());
		assertEquals("成功", response.getErrorMsg());
		assertEquals("value", response.getFieldName(1));
		Map<String, String> rows = new HashMap<String, String>();
		while (response.next())
			rows.put(response.getValue("name"), response.getValue(1));
		assertEquals(4, rows.size());
		assertEquals("7", rows.get("function_no"));
		assertEquals("10", rows.get("branch_no"));
		assertEquals("1001", rows.get("client_id"));
		assertEquals("张三", rows.get("client_name"));
		assertNull(response.getValue("no_such_field"));
	}

	@Test
	public void loggedPostPrintsTheRequest() throws Exception {
		ARResponse[] response = new ARResponse[1];
		String printed = AppServer.printed(() -> response[0] = ARCorrespond.post(new Context(), request(8)));

		assertTrue(printed, printed.contains("functionNo=8 branchN=10"));
		assertTrue(printed, printed.contains("client_name	:张三"));
		assertEquals(0, response[0].getErroNo());
	}

	@Test
	public void rejectedRequestsAreNotSent() throws Exception {
		// Both servers are counted because the pool may send to either one.
		int before = as1.requests().size() + as2.requests().size();

		ARResponse nothing = ARCorrespond.post(null);
		ARResponse zero = ARCorrespond.post(request(0));
		ARCorrespond.post(request(9));

		for (ARResponse response : new ARResponse[] { nothing, zero }) {
			assertEquals(-2, response.getErroNo());
			assertEquals("空数据", response.getErrorMsg());
			assertEquals(0, response.getRowNum());
		}
		// Function 9 is posted after the two refused calls. Once a server has printed it, the 200
		// ms pause lets any stray request show up, and the total must have risen by exactly one.
		AppServer.await(() -> as1.output().contains("function=9") || as2.output().contains("function=9"));
		Thread.sleep(200);
		assertEquals(before + 1, as1.requests().size() + as2.requests().size());
	}
}
