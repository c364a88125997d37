/*
 * Sends one request to the AS service and turns the reply into an ARResponse. post checks the
 * request, takes a client from ASClientFactory2 and writes the head, the parameter count, every
 * parameter name and then every value. It then calls sendReceive and copies the reply's field
 * names and each row into the response. The client is freed in the finally block whatever happens.
 * On a rejected request, a null client or an exception, the response keeps its defaults (error -2,
 * no rows).
 */
package fenlerex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ARCorrespond {

	/**
	 * Prints the request before delegating; printRequest reads the request at once, so a null
	 * request throws here instead of yielding the default response.
	 */
	public static ARResponse post(Context cxt, ARRequest request) {
		printRequest(request);
		return post(request);
	}

	public static ARResponse post(ARRequest request) {

		ARResponse response = new ARResponse();
		ASClient2 as2 = null;

		// A null request or a function number of 0 or below, such as the default -1, skips the
		// call and returns errorNo -2.
		if (inValid(request))
			return response;

		try {

			as2 = ASClientFactory2.getASClient();

			if (as2 != null) {

				as2.setHead(request.getBranchNo(), request.getFunctionNo());
				as2.setRange(request.getParam().size());

				Set s = request.getParam().keySet();
				Collection c = request.getParam().values();

				// All names are sent before any value; both loops walk the same map, which is not
				// changed between them.
				for (Iterator it = s.iterator(); it.hasNext();)
					as2.setField((String) it.next()); // 设置所有字段的名字

				for (Iterator it = c.iterator(); it.hasNext();)
					as2.setValue((String) it.next());

				as2.sendReceive();
				{
					System.out.println("-->" + as2.getBuffer().length()
							+ "----> " + as2.getBuffer() + "");
				}

				// 构造响应纪录集
				ArrayList<String> rsp_fields = new ArrayList<String>();
				// Column names are stored at indexes 0 to getFieldNum()-1, so a row's values can
				// be matched to them by position.
				for (short i = 0; i < as2.getFieldNum(); i++)
					rsp_fields.add(i, as2.getFieldName(i));

				ArrayList<ArrayList<String>> rsp_datas = new ArrayList<ArrayList<String>>();
				int row = 0;

				// Each next() moves to one reply row, and every column value is looked up by that
				// column's name, keeping the order of rsp_fields.
				while (true == as2.next()) {
					ArrayList<String> rsp_data = new ArrayList<String>();
					for (short col = 0; col < as2.getFieldNum(); col++) {
						String value = as2
								.fieldByName(as2.getFieldName(col));
						rsp_data.add(col, value);
					}

					rsp_datas.add(row, rsp_data);
					row++;
				}

				// Reached only if nothing above threw, so a failed exchange leaves the response at
				// its defaults.
				response.setResponse(as2.getErrorNo(), as2.getErrorMsg(),
						rsp_fields, rsp_datas);
			}

		} catch (Exception ex) {

			ex.printStackTrace();

		} finally {

			// Runs on success and on failure alike, so the client is released even when
			// sendReceive throws.
			if (as2 != null) {
				as2.freePack();
				ASClientFactory2.freeASClient(as2);
			}
		}

		return response;
	}

	private static boolean inValid(ARRequest request) {

		if (request == null)
			return true;
		if (request.getFunctionNo() <= 0)
			return true;

		return false;
	}

	private static void printRequest(ARRequest r) {

		System.out
				.println("\n\n===============================================================");
		System.out.println("	functionNo=" + r.getFunctionNo() + " branchN="
				+ r.getBranchNo());

		Map map = r.getParam();
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			String value = (String) map.get(key);
			System.out.println("	" + key + "	:" + value);
		}

		System.out
				.println("===============================================================");
	}
}
