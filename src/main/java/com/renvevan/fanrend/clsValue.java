/*
 * In-out holder: strMessage carries input in and the result or error text out.
 */
package com.renvevan.fanrend;

public class clsValue {

	//执行结果 
	public boolean blnRst = false; 

	//程序输出的信息 
	public String strMessage = "";

}
