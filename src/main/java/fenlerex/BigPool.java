package fenlerex;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BigPool {

	Map bigPool = new HashMap();

	private String hostString, portString, maxnumString, minnumString,
			servernameString = ""; // for many host -- many Small Pool
	private String[] hosts, ports, maxnums, minnums, servernames;

	private int monitorport = 0; // pool.monitorport 启动连接池监控页面端口号
	
	private String openpool = "1"; // 是否启用表空间检测功能
	private String openSMSWarning = "1"; // 是否启用短信告警
	private String openEMAILWarning = "1";// 是否启用邮件告警

	/**
	 * The arrays are matched by index: entry i of each array describes one server. The other
	 * arrays must be at least as long as as2hosts, or an index exception ends construction. Pools
	 * are keyed by Integer index 0..n-1.
	 */
	protected void init(String as2servernames[], String as2hosts[],
			String as2ports[], String as2minnums[], String as2maxnums[])
			throws Exception {
		for (int i = 0; i < as2hosts.length; i++) {
			SmallPool spool = new SmallPool(as2servernames[i], as2hosts[i],
					Util.strToInt(as2ports[i]), Util.strToInt(as2minnums[i]),
					Util.strToInt(as2maxnums[i]));
			// The key is an autoboxed Integer, so lookups must use an int index, not a long or a
			// string.
			bigPool.put(i, spool);
		}
	}

	protected BigPool() {
		try {

			new Configuration();
			hostString = Configuration.getString("server.host"); // server.host
																	// 连接池里asclient连接对应的服务器地址，用冒号隔开
			portString = Configuration.getString("server.port"); // server.port
																	// 连接池里asclient连接对应的端口号，用冒号隔开
			maxnumString = Configuration.getString("server.maxnum"); // server.maxnum
																		// 连接池里asclient连接对应的
																		// maxpoolsize，用冒号隔开
			minnumString = Configuration.getString("server.minnum"); // server.minnum
																		// 连接池里asclient连接对应的
																		// minpoolsize，用冒号隔开

			servernameString = Configuration.getString("server.servername"); // server.servername
																				// 连接池大小所对应的名字，用冒号隔开

			monitorport = Integer.parseInt(Configuration // pool.monitorport 启动连接池监控页面端口号
					.getString("pool.monitorport"));

			// These strings are stored only for this pool object. Values other than "1" mean off.
			openpool = Configuration.getString("pool.openpool"); // pool.openpool 1:启用表空间检测功能，其他值：不启用表空间检测功能
			openSMSWarning = Configuration.getString("pool.openSMSWarning"); // 1:启用短信告警，其他值：不启动短信告警
			openEMAILWarning = Configuration.getString("pool.openEMAILWarning"); // 1：启动邮件告警，其他值：不启动邮件告警

			// as servers infomation
			hosts = hostString.split(":"); // server.host 连接池里asclient连接对应的服务器地址，用冒号隔开
			ports = portString.split(":"); // server.port 连接池里asclient连接对应的端口号，用冒号隔开
			maxnums = maxnumString.split(":"); // server.maxnum 连接池里asclient连接对应的
												// maxpoolsize，用冒号隔开
			minnums = minnumString.split(":"); // server.minnum 连接池里asclient连接对应的
												// minpoolsize，用冒号隔开
			servernames = servernameString.split(":"); // server.servername
														// 连接池大小所对应的名字，用冒号隔开

			System.out.println("pool.monitorport"
					+ Configuration.getString("pool.monitorport"));
			// 初始化 small pool
			init(servernames, hosts, ports, minnums, maxnums);

		} catch (Exception ex) {
			logger.error(ex.toString());
			ex.printStackTrace();
			// Any configuration or pool-creation error stops the whole JVM, with exit status 1.
			System.exit(1);
		}
	}

	protected SmallPool getSmallPool() {

		return null;
	}

	/**
	 * get a SmallPool by index
	 * 
	 * @param i
	 */
	protected SmallPool getSmallPool(int i) {
		return (SmallPool) bigPool.get(i);
	}

	/**
	 * get a connection, starting the search for an idle one at a random SmallPool
	 */
	protected ASClient2 getConnection() {

		Random random = new Random();

		int num = getSmallPoolNum(); // 获取连接池数量
		// nextInt throws when num is 0, so at least one server must be configured.
		int start = random.nextInt(num);

		// The search starts at a random pool to spread load. For example, with num 3 and start 2
		// it checks pools 2, 0, 1 and takes the first one with an idle connection.
		for (int i = 0; i < num; i++) { // 轮训查找有空闲的连接
			if (getSmallPoolUnsedSocketListSize((start + i) % num) > 0)
				return getConnection((start + i) % num);
		}
		// When no pool has an idle connection, the caller gets whatever SmallPool.getConnection
		// does for the random start pool.
		return getConnection(start); // 如果均无空闲，则返回start
	}

	/**
	 * i must be an existing index. Otherwise get returns null and the call throws
	 * NullPointerException.
	 */
	protected ASClient2 getConnection(int i) {
		SmallPool sp = (SmallPool) bigPool.get(i);
		ASClient2 client = sp.getConnection();
		return client;
	}

	protected int getSmallPoolNum() { // get the number of pool
		return bigPool.size();
	}

	protected int getSmallPoolSize(int i) { // get the number of CurrentPoolSize
		return ((SmallPool) bigPool.get(i)).getCurrentPoolSize();
	}

	protected String getSmallPoolHost(int i) { // get host
		return ((SmallPool) bigPool.get(i)).getHost();
	}

	protected int getSmallPoolPort(int i) { // get port
		return ((SmallPool) bigPool.get(i)).getPort();
	}

	protected int getSmallPoolUsedSocketListSize(int i) {
		return ((SmallPool) bigPool.get(i)).getUsedSocketListSize();
	}

	protected int getSmallPoolUnsedSocketListSize(int i) {
		return ((SmallPool) bigPool.get(i)).getUnsedSocketListSize();
	}

	protected int getMinPoolSize(int i) {
		return ((SmallPool) bigPool.get(i)).getMinPoolSize();
	}

	protected int getMaxPoolSize(int i) {
		return ((SmallPool) bigPool.get(i)).getMaxPoolSize();
	}

	protected int getCurrentPoolSize(int i) {
		return ((SmallPool) bigPool.get(i)).getCurrentPoolSize();
	}

	protected synchronized Long getMaxClientID(int i) {
		return ((SmallPool) bigPool.get(i)).getMaxClientID();
	}

}
