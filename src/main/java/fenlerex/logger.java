/*
 * Writes log lines to standard output, each prefixed with the current date in locale format, and
 * filters them by ASClientFactory2's debug level: error needs at least 1, info 2 and debug 3.
 */
package fenlerex;

import java.util.Date;

public class logger {
	public static void debug(String info){
		if(ASClientFactory2.getDebug_level()>=3)
		System.out.println(new Date().toLocaleString()+" "+info);
	}
	
	public static void info(String info){
		if(ASClientFactory2.getDebug_level()>=2)
		System.out.println(new Date().toLocaleString()+" "+info);
	}
	
	public static void error(String info){
		if(ASClientFactory2.getDebug_level()>=1)
		System.out.println(new Date().toLocaleString()+" "+info);
	}
	
	/**
	 * The overloads that take an exception print whatever the level is and then print the stack
	 * trace.
	 */
	public static void debug(String info, Exception e){
		System.out.println(new Date().toLocaleString()+" "+info);
		e.printStackTrace();
	}
	
	public static void info(String info, Exception e){
		System.out.println(new Date().toLocaleString()+" "+info);
		e.printStackTrace();
	}
	
	public static void error(String info, Exception e){
		System.out.println(new Date().toLocaleString()+" "+info);
		e.printStackTrace();
	}	
}
