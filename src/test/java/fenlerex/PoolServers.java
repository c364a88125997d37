package fenlerex;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The two stand-ins that the pool of the test settings connects to. */
public abstract class PoolServers {
	/**
	 * Not final: a test may restart one on its port and put the new stub here for AfterClass to
	 * stop.
	 */
	protected static AppServer as1, as2;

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
}
