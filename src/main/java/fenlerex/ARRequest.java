/*
 * Holds one call: function number, branch number (default 10) and string parameters keyed by
 * trimmed name. functionNo starts at -1, so ARCorrespond rejects the request until a positive
 * number is set.
 */
package fenlerex;

import java.util.HashMap;
import java.util.Map;

public class ARRequest {

	private int functionNo = -1; // 功能号

	private int branchNo = 10; // 分行号

	private Map<String, String> paramMap = new HashMap<String, String>(); // 请求参数

	public int getFunctionNo() {
		return functionNo;
	}

	public void setFunctionNo(int functionNo) {
		this.functionNo = functionNo;
	}

	public int getBranchNo() {
		return branchNo;
	}

	public void setBranchNo(int branchNo) {
		this.branchNo = branchNo;
	}

	public void setParam(String key, String value) {
		// Trimming makes " acct" and "acct" the same key; a later put replaces the earlier value.
		key = key.trim();
		this.paramMap.put(key, value);
	}
	
	public void setParam(String key, int value){
		// Numbers are stored as text, so 7 becomes "7" and 1.5f becomes "1.5".
		setParam(key, String.valueOf(value));
	}
	
	public void setParam(String key, long value){
		setParam(key, String.valueOf(value));
	}
	
	public void setParam(String key, float value){
		setParam(key, String.valueOf(value));
	}
	
	public Map<String, String> getParam() {
		return paramMap;
	}
}
