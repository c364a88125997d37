/*
 * Keeps a pool of ASClient2 connections to one host and port, split between an idle list
 * (unsedSocketList) and a handed-out list (usedSocketList), with most changes to both lists and to
 * currentPoolSize made while holding syncObj. The constructor fills the pool to minPoolSize and
 * then starts three background threads. One probes the server with a plain socket and then either
 * tops up or rebuilds the pool, one takes each idle client out through getConnection to heartbeat
 * it, and one looks at clients handed out for over thirty minutes. Every new client comes from
 * createASClient, which admits a client only after a heartbeat and numbers it from maxClientID.
 */
package fenlerex;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SmallPool {
	private List sp = new ArrayList();
	/**
	 * Starts at -1 so that the first client created gets ID 0.
	 */
	private Long maxClientID = -1L;
	
	private String host;	
	private int port;	
	private String servername;
	
	private int minPoolSize;	
	private int maxPoolSize;	
	/**
	 * Count of clients the pool has created; it is raised in initPool, getConnection and the check
	 * thread, and set back to 0 whenever both lists are cleared.
	 */
	private int currentPoolSize;	
			
	/**
	 * Clients handed out by getConnection; the synchronized wrapper only makes single calls
	 * atomic, so getConnection does its remove-then-add under syncObj.
	 */
	private List usedSocketList = Collections.synchronizedList(new LinkedList());
	
	/**
	 * Idle clients; new ones are appended at the end and getConnection takes index 0, so the
	 * oldest idle client goes out first.
	 */
	private List unsedSocketList = Collections.synchronizedList(new LinkedList());
		
	private Thread smallPoolCheckThread = null;	
	private Thread smallPoolKeepValidThread = null;	
	private Thread smallPoolCheckUsedSocketListThread = null;	
	private Thread smallPoolCheckUnsedSocketListThread = null;	
	private Thread monitorThread = null;
	
	/**
	 * Monitor for both lists and currentPoolSize in getConnection, shutdown, removeAllASClient and
	 * the check threads; the rebuild paths also call notifyAll on it.
	 */
	private Object syncObj = new Object();
	private Object syncObj_pool = new Object();	
		
		
	protected SmallPool(){
	}
	
	/**
	 * The counter is raised before each attempt, so with minPoolSize 10 it ends at 10 whether or
	 * not every attempt gave a client; an exception ends the loop early and is only logged.
	 */
	protected void initPool(){
		try{
			currentPoolSize = 0;
			while(currentPoolSize < minPoolSize){				
				logger.error(host+":"+port+"开始创建连接池中的某个连接。。。");
				currentPoolSize++;
				ASClient2 iasclient = this.createASClient(host, port);				
				if(iasclient != null){
					unsedSocketList.add(iasclient);
				}
				logger.error(host+":"+port+"创建连接成功。。。");
			}
		}catch(Exception e){
			logger.error("",e);
		}
	}
		
	/**
	 * Uses a minimum of 10 and a maximum of 50 clients.
	 */
	protected SmallPool(String servername,String host, int port){
		this(servername, host,port,10, 50);
	}
		
	/**
	 * Fields are set before initPool because it reads host, port and minPoolSize, and the threads
	 * start only after the initial fill.
	 */
	protected SmallPool(String servername, String host, int port,int minPoolSize,
			int maxPoolSize) {
		this.servername = servername;
		this.host = host;
		this.port = port;		
		this.minPoolSize = minPoolSize;
		this.maxPoolSize = maxPoolSize;
		
		this.initPool();		
				
		smallPoolCheckThread = new SmallPoolCheckThread(this);
		smallPoolCheckThread.start();
		
		smallPoolCheckUnsedSocketListThread = new SmallPoolCheckUnsedSocketListThread(this);
		smallPoolCheckUnsedSocketListThread.start();
		
		smallPoolCheckUsedSocketListThread = new SmallPoolCheckUsedSocketListThread(this);
		smallPoolCheckUsedSocketListThread.start();		
	}	
	
	
	
	/**
	 * Hands out the oldest idle client, moving it to usedSocketList under syncObj; when none is
	 * idle it grows the pool while currentPoolSize is below maxPoolSize, and otherwise, or when
	 * the new client fails its heartbeat, returns null.
	 */
	protected ASClient2 getConnection(){
		synchronized(syncObj){
			while(true){				
				if(unsedSocketList.size()!=0){
					// Index 0 is the oldest idle client.
					ASClient2 iasclient = (ASClient2)unsedSocketList.remove(0);					
					iasclient.setHandedOut(true);
					this.usedSocketList.add(iasclient);
					return iasclient;
				}
				
								
				try{
					logger.debug("unsedSocketList.size() == 0");
					// A new client goes into the idle list and continue loops back, so it is
					// handed out by the branch above; with current 50 and max 50 the method
					// returns null at once.
					if(currentPoolSize < maxPoolSize){
						ASClient2 iasclient = this.createASClient(host, port);
						if(iasclient != null){
							unsedSocketList.add(iasclient);
							currentPoolSize++;
							logger.debug("新增一个连接");
							continue;
						}else{
							// The new client failed its heartbeat, so currentPoolSize is left
							// unchanged.
							return null;
						}
					}else{
						logger.debug("线程池中不存在空闲的链接");
						return null;
					}
				}catch(Exception ex){
					logger.error("",ex);
					return null;
				}
			}
		}			
	}
	
	/**
	 * Takes the client out of the idle list under syncObj and then calls freePack and disConnect
	 * on it; currentPoolSize is not lowered here.
	 */
	protected void removeConnectionFromUnsedSocketList(ASClient2 client){
		synchronized(syncObj){
			unsedSocketList.remove(client);
			client.freePack();
			client.disConnect();
		}
	}
	
	
	/**
	 * Closes every client in both lists, then clears them and zeroes the count; an exception from
	 * any close skips the rest, including the clearing, and is only logged.
	 */
	protected void shutdown(){
		synchronized(syncObj){
			try{	
				Iterator iter = unsedSocketList.iterator();
				while(iter.hasNext()){
					ASClient2 client = (ASClient2)iter.next();
					client.close();
				}
				
				iter = usedSocketList.iterator();
				while(iter.hasNext()){
					ASClient2 client = (ASClient2)iter.next();
					client.close();
				}
				
				unsedSocketList.clear();	
				usedSocketList.clear();
				currentPoolSize = 0;
			}catch(Exception ex){
				logger.error("", ex);
			}
		}						
	}	
	
		
	protected List getUnsedSocketList() {
		return unsedSocketList;
	}

	
	protected void setUnsedSocketList(List unsedSocketList) {
		this.unsedSocketList = unsedSocketList;
	}
	
	
	protected List getUsedSocketList() {
		return usedSocketList;
	}

	
	protected void setUsedSocketList(List usedSocketList) {
		this.usedSocketList = usedSocketList;
	}

	
	protected Object getSyncObj() {
		return syncObj;
	}

	protected void setSyncObj(Object syncObj) {
		this.syncObj = syncObj;
	}
	
	
	/**
	 * Locks this pool instance, not syncObj. A client that passes isNormal gets ID maxClientID +
	 * 1, which is then stored, so after IDs 0 to 9 the next is 10. A failing client is
	 * disconnected and null is returned. Exceptions from the constructor or the heartbeat reach
	 * the caller.
	 */
	protected synchronized ASClient2 createASClient(String host,int port) throws Exception{
		ASClient2 client = new ASClient2(host,port);
		if(isNormal(client)){			
			client.setSmallpool(this);
			client.setClientID(this.getMaxClientID()+1L);
			this.setMaxClientID(this.getMaxClientID()+1L);
			logger.error("创建新连接"+client.getHost()+":"+client.getPort()+":"+client.getClientID());
			return client;
		}else{
			client.disConnect();
			return null;
		}
	}
	
	/**
	 * Returns false for a null client or a failed heartbeat; exceptions from sendHeartBeat go to
	 * the caller.
	 */
	protected boolean isNormal(ASClient2 client) throws Exception{
		boolean normal;
		
		if(client == null){		
			normal = false;
		}else{			
			if(client.sendHeartBeat()){				
				if(client.getErrorNo() == 0){					
					normal = true;
				}else{					
					normal = false;
				}
				// a successful heartbeat counts as normal whatever the error number
				normal = true;
			}else{			
				normal = false;
			}
		}	
		return normal;
	}
	
	protected int getCurrentPoolSize(){
		return currentPoolSize;
	}
			
	
	protected synchronized void setCurrentPoolSize(int currentPoolSize) {
		this.currentPoolSize = currentPoolSize;
	}
	
	
	protected int getMaxPoolSize() {
		return maxPoolSize;
	}

	
	protected void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}
	
	
	protected int getMinPoolSize() {
		return minPoolSize;
	}

	
	protected void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}
	
	
	protected String getHost() {
		return host;
	}

	
	protected void setHost(String host) {
		this.host = host;
	}
	
	
	protected int getPort() {
		return port;
	}

	
	protected void setPort(int port) {
		this.port = port;
	}	
	
	protected int getUsedSocketListSize(){
		return this.getUsedSocketList().size();
	}
	
	protected int getUnsedSocketListSize(){
		return this.getUnsedSocketList().size();
	}	

	/**
	 * Runs forever; any exception is logged and the loop starts over without sleeping.
	 */
	private class SmallPoolCheckThread extends Thread{
		
		SmallPool smallp = null;
		SmallPoolCheckThread(SmallPool s){
			smallp  = s;
		}
		public void run(){
			while(true){
				try{
					// Reachable server: under syncObj it creates clients until the count reaches
					// minPoolSize, for example 3 attempts when the count is 7 and the minimum is
					// 10, and it stops at the first creation that returns null.
					if(isServerCanConnect()){
						System.out.println();
					
						synchronized(syncObj){
							int psize = this.getSmallPool().getCurrentPoolSize();
							int minsize = this.getSmallPool().getMinPoolSize();
							while(psize < minsize){																
								logger.error("连接池"+this.getSmallPool().getServername()+"现在的大小为："+psize+"小于连接池初始化要求的最小连接数"+minsize+"开始自动创建新的连接");
								ASClient2 client = this.getSmallPool().createASClient(host, port);
								if(client != null){
									unsedSocketList.add(client);
									currentPoolSize++;
								}else{
									break;
								}
								psize++;
							}
						}
						
						logger.error("检查连接池对应的服务器是否正常，服务器名称："+this.getSmallPool().getServername()+"可以正常连接");
						// Wait between checks comes from ASClientFactory2.
						sleep(ASClientFactory2.getTime_check_server());
					}else{
						// wait until the server is reachable again, then rebuild the pool
						while(!isServerCanConnect()){
							logger.error(this.getSmallPool().getServername()+":"+this.getSmallPool().getHost()+":"+this.getSmallPool().getPort()+"端口：服务器不可连接");
							sleep(500L);
						}
						
						
						// After an outage it closes every old client, clears both lists, zeroes
						// the count and creates minPoolSize new clients, all in one syncObj block;
						// the loops run over toArray snapshots rather than the live lists.
						synchronized(syncObj){
							Object[] unsedSocketArray = unsedSocketList.toArray();
							Object[] usedSocketArray = usedSocketList.toArray();
							for(int i=0;i<unsedSocketArray.length;i++){
								ASClient2 client = (ASClient2)unsedSocketArray[i];
								client.close();
							}
							
							for(int i=0;i<usedSocketArray.length;i++){
								ASClient2 client = (ASClient2)usedSocketArray[i];
								client.close();
							}
							
							unsedSocketList.clear();	
							usedSocketList.clear();
							currentPoolSize = 0;						
												
							for(int i=0;i<this.getSmallPool().getMinPoolSize();i++){
								ASClient2 client = this.getSmallPool().createASClient(host, port);
								// A failed creation is skipped and not counted, so the pool can
								// come back smaller than minPoolSize until the next top-up.
								if(client != null){
									unsedSocketList.add(client);
									currentPoolSize++;
								}
							}
							syncObj.notifyAll();
						}
						continue;
					}
				}catch(Exception ex){
					logger.error("",ex);
				}
			}
		}
		
		/**
		 * True only if a plain TCP socket to host and port opens; the socket is closed at once and
		 * a failure to close is ignored.
		 */
		private boolean isServerCanConnect(){
			boolean canConnect = true;
			Socket socket = null;
			try{
				socket = new Socket(host, port);
			}catch(Exception e){
				canConnect = false;
			}finally{
				if(socket != null){
					try{
						socket.close();
					}catch(Exception ex){}
				}
			}
			
			return canConnect;		
		}
		
		public SmallPool getSmallPool(){
			return smallp;
		}
	}	
	
	/**
	 * Same closing and clearing as the check thread's rebuild, but with no new clients created
	 * afterward.
	 */
	protected void removeAllASClient(){
		synchronized(syncObj){
			Object[] unsedSocketArray = unsedSocketList.toArray();
			Object[] usedSocketArray = usedSocketList.toArray();
			for(int i=0;i<unsedSocketArray.length;i++){
				ASClient2 client = (ASClient2)unsedSocketArray[i];
				client.close();
			}
			
			for(int i=0;i<usedSocketArray.length;i++){
				ASClient2 client = (ASClient2)usedSocketArray[i];
				client.close();
			}
			
			unsedSocketList.clear();	
			usedSocketList.clear();
			currentPoolSize = 0;		
			
			syncObj.notifyAll();
		}				
	}
	
	/**
	 * Checks idle clients by taking each one out through getConnection, which moves it to the used
	 * list while it is tested.
	 */
	private class SmallPoolCheckUnsedSocketListThread extends Thread{
		SmallPool smallp = null;
		SmallPoolCheckUnsedSocketListThread(SmallPool s){
			smallp  = s;
		}
		
		public void run(){
			while(true){
				try{																				
					logger.error("检测未使用连接池,未使用连接池的大小为"+this.getSmallPool().getUnsedSocketListSize()+"连接池名称："+this.getSmallPool().getServername());
					int display = 0;
					
					// The bound is read again on each pass, so the number of checks follows the
					// idle list's size as it changes.
					for(int i=0;i<this.getSmallPool().getUnsedSocketListSize();i++){
						ASClient2 client = SmallPool.this.getConnection();
						if(client !=null){
							// A client that answers is passed to close3; one that fails goes to
							// closeAndRemove.
							if(client.sendHeartBeat()){
								client.close3();
							}else{
								// The display flag prints the idle list only for the first failed
								// client in each pass.
								if(display == 0){
									logger.error("检测未使用：未使用连接池"+this.getSmallPool().getServername()+"，存在无效连接，打印未使用连接池中所有的连接信息：");
									for(int j=0;j<this.getSmallPool().getUnsedSocketListSize();j++){
										ASClient2 c = (ASClient2)this.getSmallPool().getUnsedSocketList().get(j);
										logger.error("检测未使用：" + c.getHost()+":"+c.getPort()+":"+c.getClientID());
									}
									display = 1;
								}
								
								logger.error("检测未使用：连接"+client.getHost()+"："+client.getPort()+":"+client.getClientID()+"发送侦测包失败，从未使用连接池中删除NewASClient对象");
								client.closeAndRemove();
							}
						}else{
							logger.error("检测未使用：连接池"+this.getSmallPool().getHost()+"："+this.getSmallPool().getPort()+"时,连接池无可用连接");
						}
					}
		
					// Wait between passes comes from ASClientFactory2.
					sleep(ASClientFactory2.getTime_check_unsed());					
				}catch(Exception ex){
					logger.error("", ex);
				}
			}
		}
		
		private boolean isServerCanConnect(){
			boolean canConnect = true;
			Socket socket = null;
			try{
				socket = new Socket(host, port);			
			}catch(Exception ex){
				logger.error("",ex);
				canConnect = false;
			}finally{
				if(socket != null){
					try{
						socket.close();
					}catch(Exception ex){
						logger.error("",ex);
					}
				}
			}
			
			return canConnect;		
		}
		
		public SmallPool getSmallPool(){
			return smallp;
		}	
	}	
	
	/**
	 * Sleeps first, then scans the used list under syncObj for clients handed out too long.
	 */
	private class SmallPoolCheckUsedSocketListThread extends Thread{
		SmallPool smallp = null;
		SmallPoolCheckUsedSocketListThread(SmallPool s){
			smallp  = s;
		}
		public void run(){
			while(true){
				try{
					sleep(ASClientFactory2.getTime_check_used());					
					
					int display = 0;
					
					synchronized(syncObj){
						// Indexed access by get(i) because the list may shrink during the loop
						// when a client is taken back or removed; i then steps back to the next one.
						for(int i=0;i<usedSocketList.size();i++){
							ASClient2 client = (ASClient2)usedSocketList.get(i);
							long lastAccessTime = client.getHandedOutSince();
							// handed out for more than 30 minutes
							if(System.currentTimeMillis() - lastAccessTime > 1000L * 60L * 30L){
								logger.error("检查已使用：连接"+client.getHost()+":"+client.getPort()+":"+client.getClientID()+"长时间未活动");
								// freePack is called before the heartbeat, whichever branch
								// follows.
								client.freePack();
								if(client.sendHeartBeat()){
									client.closeInCheckUsedSocketListThread();
									
								}else{
									if(display == 0){
										logger.error("检测已使用："+this.getSmallPool().getServername()+"打印已使用连接池中所有的连接信息：");
										logger.error("检测已使用："+this.getSmallPool().getServername()+"已使用连接池的大小："+this.getSmallPool().getUsedSocketListSize());
										for(int j=0;j<this.getSmallPool().getUsedSocketListSize();j++){
											ASClient2 c = (ASClient2)this.getSmallPool().getUsedSocketList().get(j);
											logger.error("检测已使用："+c.getHost() + ":" + c.getPort()+":"+c.getClientID());
										}
										display = 1;
									}
									
									logger.error("检查已使用："+this.getSmallPool().getServername()+"--连接"+client.getHost()+"："+client.getPort()+":"+client.getClientID()+"发送侦测包失败，从已使用连接池中删除NewASClient对象");
									// Before and after this removal it logs the used list, so the
									// two listings show what changed.
									client.closeAndRemove2();
									
									logger.error("检测已使用："+this.getSmallPool().getServername()+"打印已使用连接池中所有的连接信息：");
									logger.error("检测已使用："+this.getSmallPool().getServername()+"已使用连接池的大小："+this.getSmallPool().getUsedSocketListSize());
									for(int j=0;j<this.getSmallPool().getUsedSocketListSize();j++){
										ASClient2 c = (ASClient2)this.getSmallPool().getUsedSocketList().get(j);
										logger.error("检测已使用："+this.getSmallPool().getServername() +c.getHost() + ":" + c.getPort()+":"+c.getClientID());
									}
								}
								i--;
							}
						}
					}					
				}catch(Exception ex){
					logger.error("", ex);
				}
			}
		}
		
		public SmallPool getSmallPool(){
			return smallp;
		}	
	}	
	
	/**
	 * Same probe as the check thread's: true only if a TCP connection to host and port opens, and
	 * a failure to close is ignored.
	 */
	protected boolean isServerCanConnect(){
		boolean canConnect = true;
		Socket socket = null;
		try{
			socket = new Socket(host, port);
		}catch(Exception e){
			canConnect = false;
		}finally{
			if(socket != null){
				try{
					socket.close();
				}catch(Exception ex){}
			}
		}
		
		return canConnect;		
	}
	
	protected String getServername() {
		return servername;
	}

	
	protected void setServername(String servername) {
		this.servername = servername;
	}


	/**
	 * The getter and setter lock the pool instance, the same monitor as createASClient, so its
	 * read-then-set of the ID happens under one lock.
	 */
	protected synchronized Long getMaxClientID() {
		return maxClientID;
	}


	protected synchronized void setMaxClientID(Long maxClientID) {
		this.maxClientID = maxClientID;
	}
}
