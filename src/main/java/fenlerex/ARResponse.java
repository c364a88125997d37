/*
 * Holds a reply table of field names and string rows, read through a row cursor. The cursor starts
 * at -1, so next() must be called before the first row can be read. A read outside the table
 * returns null rather than throwing. errorNo -2 with the default message means no reply was ever
 * stored.
 */
package fenlerex;

import java.util.ArrayList;

public class ARResponse {

	private String errorMsg = "空数据";

	private int errorNo = -2;
	
	private int row = -1;
	
	private int rowNum = 0, fieldNum = 0;

	private ArrayList<String> fields;

	private ArrayList<ArrayList<String>> datas;

	public int getRow() {
		return row;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getErroNo() {
		return errorNo;
	}

	public void setResponse(int errorNo, String errorMsg,
			ArrayList<String> fields, ArrayList<ArrayList<String>> datas) {

		try {
			this.errorMsg = errorMsg;
			this.errorNo = errorNo;
			this.fields = fields;
			// fieldNum and rowNum are cached here; a null list throws, leaving both counts and
			// datas unchanged after the error fields were already set.
			this.fieldNum = this.fields.size();
			this.datas = datas;
			this.rowNum = this.datas.size();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getValue(int col) {
		try {
			return this.datas.get(this.row).get(col);
		} catch (Exception e) {
			return null;
		}
	}

	public String getValue(String fieldName) {
		try {
			return this.datas.get(this.row).get(getFieldIndex(fieldName));
		} catch (Exception e) {
			return null;
		}
	}
	
	public String getFieldName(int fieldIndex){
		try{
			return this.fields.get(fieldIndex);
		} catch (Exception e) {
			return null;
		}
	}

	public int getFieldIndex(String fieldName) {
		for (int field = 0; field < this.fieldNum; field++) {
			try {
				if (fieldName.equals(this.fields.get(field))) {
					return field;
				}
			} catch (Exception e) {
				
			}
		}
		// An unknown or null name yields -1, so getValue(String) returns null.
		return -1;
	}

	public int getRowNum() {
		// Counts the stored list directly, unlike next(), which uses the cached rowNum.
		if (this.datas != null)
			return this.datas.size();
		else
			return 0;
	}

	public boolean next() {
		// With three rows the cursor goes -1, 0, 1, 2; at 2 next() returns false.
		if (this.row < this.rowNum-1 && this.rowNum>0) {
			this.row++;
			return true;
		} else {
			return false;
		}
	}

	public boolean pre() {
		// Stops at row 0 and never returns the cursor to -1.
		if (this.row > 0) {
			this.row--;
			return true;
		} else {
			return false;
		}
	}
	
	public void goFist(){
		this.row = 0;
	}
	
	public void goLast(){
		// With no rows this sets the cursor back to -1.
		this.row = this.rowNum - 1;
	}

	public void step(int rowNum) {
		// Only the upper bound is checked, so step(-1) puts the cursor before the first row.
		if (rowNum < this.rowNum) {
			this.row = rowNum;
		}
	}
	
	public int getFieldNum(){
		if(this.fields != null)
			return this.fields.size();
		else
			return 0;
	}
}
