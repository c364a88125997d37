package fenlerex;

public class ASClientFactory2 {
	/**
	 * asclient连接池 配置文件参数说明： pool.openASClientPool
	 * int 1:启动asclient连接池，其他值：不启动asclient连接池 server.servername
	 * 连接池大小所对应的名字，用冒号隔开 server.host 连接池里asclient连接对应的服务器地址，用冒号隔开
	 * server.port 连接池里asclient连接对应的端口号，用冒号隔开 server.minnum
	 * 连接池里asclient连接对应的 minpoolsize，用冒号隔开 server.maxnum
	 * 连接池里asclient连接对应的 maxpoolsize，用冒号隔开 pool.openpool:int 1:启用表空间检测功能，
	 * 其他值:不启动表空间检测功能 pool.openSMSWarning:int 1:启用短信告警，其他值：不启动短信告警
	 * pool.openEMAILWarning:int 1:启动邮件告警，其他值：不启动邮件告警 pool.ifmonitor:int
	 * 1:启动连接池监控页面，其他值：不启动连接池监控页面 pool.monitorport:int 启动连接池监控页面端口号 */
	private static BigPool bigpool = null; // asclient连接池
	private static int poolmonitorport = 9000; // asclient连接池监控端口号
	private static int ifmonitor = 1; // 是否启动连接池监控，1：启动，其他不启动
	private static boolean open_asclient_pool = false; // 是否启动asclient连接池，true
														// ：启动，false：不启动
	private static boolean inited = false;
	private static Object syc = new Object();
	private static int time_check_server = 5000; // 与as连通性检测时间间隔 毫秒
	private static int time_check_unsed = 5000; // 连接未正常关闭异常时间 unsedsocketlist
	private static int time_check_used = 3600000; // 连接夯死异常时间 usedsocketlist
	private static int debug_level;

	public static ASClient2 getASClient() {
		// Configuration is read and the pool is built only once, on the first call, under syc.
		// Later callers skip this block.
		synchronized (syc) {

			if (inited == false) {

				new Configuration();
				// Each of these keys must be present and numeric. Otherwise parseInt throws out of
				// getASClient and inited stays false, so the next call tries again.
				int openPoolFlag = Integer.parseInt(Configuration.getString("pool.openASClientPool")); // pool.openASClientPool
																			// 1:启动asclient连接池，其他值：不启动asclient连接池
				ifmonitor = Integer.parseInt(Configuration.getString("pool.ifmonitor")); // pool.ifmonitor
																	// 1:启动连接池监控页面，其他值：不启动连接池监控页面
				poolmonitorport = Integer.parseInt(Configuration.getString("pool.monitorport")); // pool.monitorport
																				// 启动连接池监控页面端口号
				logger.error("pool.openASClientPool:" + Configuration.getString("pool.openASClientPool"));
				logger.error("pool.ifmonitor:" + Configuration.getString("pool.ifmonitor"));
				logger.error("pool.monitorport:" + Configuration.getString("pool.monitorport"));
				time_check_server = Integer.parseInt(Configuration.getString("pool.time_check_server")); // pool.time_check_server
																						// 与as连通性检测时间间隔
																						// 毫秒
				time_check_unsed = Integer.parseInt(Configuration.getString("pool.time_check_unsed")); // pool.time_check_unsed
																						// 连接未正常关闭异常时间
				time_check_used = Integer.parseInt(Configuration.getString("pool.time_check_used")); // pool.time_check_used
																						// 连接夯死异常时间
				logger.error("pool.time_check_server:" + Configuration.getString("pool.time_check_server"));
				logger.error("pool.time_check_unsed:" + Configuration.getString("pool.time_check_unsed"));
				logger.error("pool.time_check_used:" + Configuration.getString("pool.time_check_used"));
				if (openPoolFlag == 1) {
					open_asclient_pool = true; // 是否启动asclient连接池，true ：启动，false：不启动
				} else {
					open_asclient_pool = false; // 是否启动asclient连接池，true：启动，false：不启动
				}

				// The flag is set before the pool is built. The pool and its page are built only when
				// the pool is on. If BigPool fails, the constructor ends the process rather than
				// leaving a half-initialised factory.
				setInited(true); // 初始化标志，true:已初始化 false：未初始化

				if (open_asclient_pool == true)
					bigpool = new BigPool();

				if (open_asclient_pool == true && ifmonitor == 1) { // 是否开启asclient连接池监控页面
					logger.info("启动连接池监控页面");
					// The monitor runs on its own thread and is given the same pool instance that
					// serves connections.
					BigPoolMonitor monitor = new BigPoolMonitor(poolmonitorport, bigpool);
					Thread thread = new Thread(monitor);
					thread.start();
				} else {
					logger.info("未启动连接池监控页面");
				}

			}
		}

		// Read outside the lock. This is settled by the time the first call returns, because the
		// init block above always runs before it.
		if (open_asclient_pool == true) {
			return bigpool.getConnection(); // 启用 asclient连接池方式获取连接
		} else {
			return new ASClient2(); // 传统方式 多次建链以获取连接
		}

	}

	public static void freeASClient(ASClient2 client) {
		// Must match the mode used in getASClient. Pooled clients are handed back with close3,
		// while standalone ones are closed outright.
		if (open_asclient_pool == true) {
			client.freePack();
			client.close3(); // 归还asclient连接
		} else {
			client.freePack(); // 关闭连接
			client.close();
		}
	}

	private static synchronized boolean isInited() {
		return inited;
	}

	private static synchronized void setInited(boolean inited) {
		ASClientFactory2.inited = inited;
	}

	private static synchronized int getPoolmonitorport() {
		return poolmonitorport;
	}

	private static synchronized void setPoolmonitorport(int poolmonitorport) {
		ASClientFactory2.poolmonitorport = poolmonitorport;
	}

	protected static int getTime_check_server() {
		return time_check_server;
	}

	protected static void setTime_check_server(int time_check_server) {
		ASClientFactory2.time_check_server = time_check_server;
	}

	protected static int getTime_check_unsed() {
		return time_check_unsed;
	}

	protected static void setTime_check_unsed(int time_check_unsed) {
		ASClientFactory2.time_check_unsed = time_check_unsed;
	}

	protected static int getTime_check_used() {
		return time_check_used;
	}

	protected static void setTime_check_used(int time_check_used) {
		ASClientFactory2.time_check_used = time_check_used;
	}

	protected static int getDebug_level() {
		return debug_level;
	}

	protected static void setDebug_level(int debug_level) {
		ASClientFactory2.debug_level = debug_level;
	}

}
