/*
 * Serves a small HTTP status page on a TCP port that reports JVM memory and the state of every
 * small pool held by a BigPool. run() binds a ServerSocket and accepts connections forever,
 * handing each socket to a new BigPoolMonitorThread. Each thread reads only the request line,
 * takes the path from a GET line and, for /status, builds an HTML page from BigPool getters and
 * each pool's used and unused client lists. The page is then written after hand-made response
 * headers through a GBK writer, and the socket is closed in a finally block whatever happened.
 */
package fenlerex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * run() returns only when binding or accepting throws, so it is meant to be started on a thread of
 * its own.
 */
public class BigPoolMonitor implements Runnable {
	/**
	 * Read by the inner connection threads, which take pool counts, hosts, sizes and client lists
	 * from it.
	 */
	private BigPool mainServer = null;
	private int port = 0;
	private ServerSocket svrSocket = null;

	/**
	 * Nothing is bound here; a port already in use only shows up as an exception logged inside
	 * run().
	 */
	protected BigPoolMonitor(int port, BigPool server) {
		this.mainServer = server;
		this.port = port;
	}

	public void run() {
		try {
			svrSocket = new ServerSocket(port);

			// Accepting continues until an exception leaves the loop, after which the monitor
			// stops answering.
			while (true) {
				Socket clientSocket = svrSocket.accept();

				// One thread per connection lets a slow or idle client hold only its own thread
				// while accept() keeps taking new ones.
				new BigPoolMonitorThread(clientSocket).start();
			}
		} catch (Exception ex) {
			logger.error("", ex); //$NON-NLS-1$
		}
	}

	/**
	 * Non-static so it can read mainServer of the enclosing monitor.
	 */
	protected class BigPoolMonitorThread extends Thread {
		private Socket clientSocket = null;

		public BigPoolMonitorThread(Socket socket) {
			this.clientSocket = socket;
		}

		public void run() {

			BufferedReader in = null;
			PrintWriter out = null;
			try {
				in = new BufferedReader(new InputStreamReader(clientSocket
						.getInputStream()));
				// Autoflush is on, but it only fires on println, printf and format, so printHTML
				// still flushes by hand; GBK matches the charset named in its header.
				out = new PrintWriter(new OutputStreamWriter(clientSocket.getOutputStream(), "GBK"), true);

				// Only the first line is read and headers are ignored; at end of stream readLine
				// returns null and getURL's startsWith throws, which the catch below logs.
				String line = in.readLine();
				String url = this.getURL(line);

				// The match ignores case, so /STATUS also works, but /status?x does not; for any
				// other path nothing is written and the socket is just closed.
				if ("/status".equalsIgnoreCase(url)) { //$NON-NLS-1$
					this.showServerStatus(out);
				}

			} catch (Exception ex) {
				logger.error("", ex); //$NON-NLS-1$
			} finally {
				// Errors while closing are ignored, so the thread always ends quietly once the
				// request is handled.
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}

					if (clientSocket != null) {
						clientSocket.close();
					}
				} catch (Exception ex1) {

				}
			}
		}

		/*
		 * extracts the request path from an HTTP GET request line
		 */
		private String getURL(String line) {
			// Any other method yields an empty path, which never matches /status.
			if (!line.startsWith("GET")) { //$NON-NLS-1$
				return ""; //$NON-NLS-1$
			}

			// Skips GET plus one separator, e.g. "GET /status HTTP/1.1" becomes "/status
			// HTTP/1.1"; a bare "GET" makes substring throw, which run() logs.
			line = line.substring("GET".length()+1);
			int pos = line.indexOf(" ");
			// The space at index 7 in the example cuts it to "/status"; with no space the rest of
			// the line is kept, and a space at index 0 keeps the whole remainder.
			if (pos > 0) {
				line = line.substring(0, pos);
			}

			return line;
		}

		/*
		 * show the status of the main server
		 */
		private void showServerStatus(PrintWriter out) {
			// A fresh formatter per request, so no SimpleDateFormat instance is shared between
			// connection threads.
			SimpleDateFormat datefmt = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			StringBuffer sb = new StringBuffer();

			sb.append("<html>\n");
			sb.append("<head>\n");
			sb
					.append("  <meta http-equiv=\"Content-Language\" content=\"zh-cn\">\n");
			sb
					.append("  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\">\n");
			sb.append("  <title>状态监控</title>\n");
			sb.append("</head>\n");
			sb.append("<body>\n");
			sb.append("  <br>\n");
			sb.append("  <br>\n");
			sb.append("  <br>\n");
			// Memory figures below are bytes divided by 1048576 and truncated, e.g. 268435456
			// gives 256M and 1.5 MB shows as 1M.
			Runtime runtime = Runtime.getRuntime();
			sb
					.append("  <table width=\"465\"  align=\"center\" cellpadding=\"2\" cellspacing=\"1\" bgcolor=\"#969696\" height=\"66\">\n");
			sb.append("    <tr bgcolor=\"#ffffff\">\n");
			sb.append("      <td width=\"121\">总内存数:</td>\n");
			sb
					.append("      <td width=\"103\">"
							+ (int) (runtime.totalMemory() / (1024 * 1024))
							+ "M</td>\n");
			sb.append("      <td width=\"133\">可用最大内存数：</td>\n");
			sb
					.append("      <td width=\"87\">"
							+ (int) (runtime.maxMemory() / (1024 * 1024))
							+ "M</td>\n");
			sb.append("    </tr>\n");
			sb.append("    <tr bgcolor=\"#ffffff\">\n");
			sb.append("      <td width=\"121\">空闲内存数:</td>\n");
			sb
					.append("      <td width=\"103\">"
							+ (int) (runtime.freeMemory() / (1024 * 1024))
							+ "M</td>\n");
			sb.append("      <td width=\"133\">处理器个数：</td>\n");
			sb
					.append("      <td width=\"87\">"
							+ runtime.availableProcessors()
							+ "</td>\n");
			sb.append("    </tr>\n");
			sb.append("  </table>\n");
			sb.append("  <br>\n");
			sb.append("  <br>\n");

			sb
					.append("  <table width=\"465\"  align=\"center\" cellpadding=\"2\" cellspacing=\"1\" bgcolor=\"#969696\" height=\"66\">\n");
			sb.append("    <tr bgcolor=\"#ffffff\">\n");
			sb.append("      <td width=\"121\">连接池数量:</td>\n");
			sb
					.append("      <td width=\"103\">" + mainServer.getSmallPoolNum() + "</td>\n");
			sb.append("    </tr>\n");
			sb.append("  </table>\n");

			String spstatus = "";
			// First pass: one summary table per pool index, with every per-pool value looked up by
			// that index on mainServer.
			for (int i = 0; i < mainServer.getSmallPoolNum(); i++) {
				// spstatus is reassigned in both branches, so each table shows only its own pool's
				// connectivity result.
				if (mainServer.getSmallPool(i).isServerCanConnect()) {
					spstatus = "<font color=\"red\">主机正常</font>";
				} else {
					spstatus = "<font color=\"red\">主机异常!请检查!</font>";
				}
				sb.append("  <br>\n");
				sb
						.append("  <table width=\"465\"  align=\"center\" cellpadding=\"2\" cellspacing=\"1\" bgcolor=\"#969696\" height=\"66\">\n");
				sb.append("    <tr height=\"29\" bgcolor=\"#ffffff\">\n");
				sb.append("      <td width=\"121\">连接池IP:</td>\n");
				sb
						.append("      <td width=\"103\">"
								+ mainServer.getSmallPoolHost(i) + "</td>\n");
				sb.append("      <td width=\"133\">连接池端口：</td>\n");
				sb.append("      <td width=\"87\">"
						+ mainServer.getSmallPoolPort(i) + "</td>\n");
				sb.append("    </tr>\n");
				sb.append("    <tr height=\"29\" bgcolor=\"#ffffff\">\n");
				sb.append("      <td width=\"121\">最小连接数:</td>\n");
				sb.append("      <td width=\"103\">"
						+ mainServer.getMinPoolSize(i) + "</td>\n");
				sb.append("      <td width=\"133\">最大连接数：</td>\n");
				sb.append("      <td width=\"87\">"
						+ mainServer.getMaxPoolSize(i) + "</td>\n");
				sb.append("    </tr>\n");

				sb.append("    <tr height=\"29\" bgcolor=\"#ffffff\">\n");
				sb.append("      <td width=\"121\">当前连接数:</td>\n");
				sb.append("      <td width=\"103\">"
						+ mainServer.getCurrentPoolSize(i) + "</td>\n");
				sb.append("      <td width=\"133\">最大ID：</td>\n");
				sb.append("      <td width=\"87\">"
						+ mainServer.getMaxClientID(i) + "</td>\n");
				sb.append("    </tr>\n");

				sb.append("    <tr height=\"29\" bgcolor=\"#ffffff\">\n");
				sb.append("      <td width=\"121\">已使用连接数:</td>\n");
				sb.append("      <td width=\"103\">"
						+ mainServer.getSmallPoolUsedSocketListSize(i) + "</td>\n");
				sb.append("      <td width=\"133\">未使用连接数：</td>\n");
				sb.append("      <td width=\"87\">"
						+ mainServer.getSmallPoolUnsedSocketListSize(i) + "</td>\n");
				sb.append("    </tr>\n");

				sb.append("    <tr height=\"29\" bgcolor=\"#ffffff\">\n");
				sb.append("      <td width=\"121\">当前连接池状态:</td>\n");
				sb.append("      <td width=\"103\">" + spstatus + "</td>\n");
				sb.append("      <td width=\"133\">检测时间：</td>\n");
				// The time shown is when the page was rendered, not when the pool last checked its
				// host.
				sb.append("      <td width=\"87\">"
						+ datefmt.format(new Date()) + "</td>\n");
				sb.append("    </tr>\n");
				sb.append("  </table>\n");
			}
			sb.append("  <br>\n");
			sb.append("  <br>\n");

			// Second pass: the client table for each pool is built while holding that pool's sync
			// object, so the size checks and indexed get calls cannot interleave with code that
			// changes the lists under the same lock.
			for(int j=0;j<mainServer.getSmallPoolNum();j++){
				synchronized (mainServer.getSmallPool(j).getSyncObj()) {
					sb.append("  <br>\n");
					sb.append("          <table width=\"800\"  align=\"center\" cellpadding=\"2\" cellspacing=\"1\" bgcolor=\"#969696\" height=\"66\">\n");
					sb.append("            <tr height=\"29\" bgcolor=\"#ffffff\">\n");
					sb.append("                 <td width=\"100\" align=\"center\">IP地址</td>\n");
					sb.append("                 <td width=\"100\" align=\"center\">端口</td>\n");
					sb.append("                 <td width=\"100\" align=\"center\">ID</td>\n");
					sb.append("                 <td width=\"100\" align=\"center\">首次访问时间</td>\n");
					sb.append("                 <td width=\"100\" align=\"center\">最后访问时间</td>\n");
					sb.append("      \t\t\t<td width=\"100\" align=\"center\">连接时间(秒)</td>\n");
					sb.append("      \t\t\t<td width=\"100\" align=\"center\">总访问次数</td>\n");
					sb.append("      \t\t\t<td width=\"100\" align=\"center\">状态</td>\n");
					sb.append("    \t\t\t</tr>\n");

					for (int i = 0; i < mainServer.getSmallPool(j).getUnsedSocketListSize(); i++) {
						// Elements are cast to ASClient2; any other type throws
						// ClassCastException, the logged exception ends the request and no page is
						// sent.
						ASClient2 _client = (ASClient2) mainServer.getSmallPool(j)
								.getUnsedSocketList().get(i);
						String _host = _client.getHost();
						int _port = _client.getPort();
						Long _id = _client.getClientID();
						long _in_pool_time = _client.getConnectedTime();
						long _out_pool_time = _client.getHandedOutSince();
						long _count = _client.getHandedOutCount();
						sb.append("            <tr height=\"29\" bgcolor=\"#ffffff\">\n");
						sb
								.append("                 <td width=\"100\" align=\"center\">"
										+ _host + "</td>\n");
						sb
								.append("                 <td width=\"100\" align=\"center\">"
										+ _port + "</td>\n");
						sb
								.append("                 <td width=\"100\" align=\"center\">"
										+ _id + "</td>\n");
						sb
								.append("                 <td width=\"100\" align=\"center\">"
										+ datefmt.format(new Date(_in_pool_time))
										+ "</td>\n");
						sb
								.append("                 <td width=\"100\" align=\"center\">"
										+ datefmt.format(new Date(_out_pool_time))
										+ "</td>\n");
						// Unused connections always show 0 in the connection-time column.
						sb
								.append("      \t\t\t<td width=\"100\" align=\"center\">0</td>\n");
						sb
								.append("      \t\t\t<td width=\"100\" align=\"center\">"
										+ (_count) + "</td>\n");
						sb
								.append("      \t\t\t<td width=\"100\" align=\"center\">未使用</td>\n");
						sb.append("    \t\t\t</tr>\n");
					}
					for (int i = 0; i < mainServer.getSmallPool(j).getUsedSocketListSize(); i++) {
						ASClient2 _client = (ASClient2) mainServer.getSmallPool(j)
								.getUsedSocketList().get(i);
						String _host = _client.getHost();
						int _port = _client.getPort();
						Long _id = _client.getClientID();
						long _in_pool_time = _client.getConnectedTime();
						long _out_pool_time = _client.getHandedOutSince();
						long _count = _client.getHandedOutCount();
						sb.append("            <tr height=\"29\" bgcolor=\"#ffffff\">\n");
						sb
								.append("                 <td width=\"100\" align=\"center\">"
										+ _host + "</td>\n");
						sb
								.append("                 <td width=\"100\" align=\"center\">"
										+ _port + "</td>\n");
						sb
								.append("                 <td width=\"100\" align=\"center\">"
										+ _id + "</td>\n");
						sb
								.append("                 <td width=\"100\" align=\"center\">"
										+ datefmt.format(new Date(_in_pool_time))
										+ "</td>\n");
						sb
								.append("                 <td width=\"100\" align=\"center\">"
										+ datefmt.format(new Date(_out_pool_time))
										+ "</td>\n");
						// Seconds since the client was handed out, as a double, e.g. 2500 ms
						// elapsed gives 2.5.
						sb
								.append("      \t\t\t<td width=\"100\" align=\"center\">"
										+ (System.currentTimeMillis()-_out_pool_time)/1000.0 + "</td>\n");
						sb
								.append("      \t\t\t<td width=\"100\" align=\"center\">"
										+ (_count) + "</td>\n");
						sb
								.append("      \t\t\t<td width=\"100\" align=\"center\">已使用</td>\n");
						sb.append("    \t\t\t</tr>\n");
					}
					sb.append("          </table>\n");
				}
			}
			sb.append("  <br>\n");
			sb.append("  <br>\n");
			sb.append("</body>\n");
			sb.append("</html>");

			// The page is written only after it is fully built, so an exception during building
			// sends nothing at all.
			this.printHTML(out, sb.toString());
		}

		/**
		 * No Content-Length is sent; the client learns where the body ends when run() closes the
		 * socket.
		 */
		private void printHTML(PrintWriter out, String section) {
			out.print("HTTP/1.1 200 OK\r\n"); //$NON-NLS-1$
			out.print("Server: Think AppServer" + "\r\n"); //$NON-NLS-1$
			// The header declares GBK while the page's meta tag says gb2312; the PrintWriter
			// encodes in GBK.
			out.print("Content-Type: text/html; charset=GBK\r\n"); //$NON-NLS-1$
			// The empty CRLF line ends the headers; everything after it is the body.
			out.print("\r\n"); //$NON-NLS-1$
			out.print(section);
			// Needed because print never triggers the writer's autoflush.
			out.flush();
		}
	}
}
