package com.renvevan.fanrend;

//JSon的返回信息
public class clsAjaxJson {
	//执行结果 
	public boolean blnRst = false; 

	//数据包（目前用于存储返回的参） 
	public String strMessage = "";

	//数据包（目前用于存储返回的参） 
	public String strAttach = "";

	//数据包（目前用于存储返回的ID） 
	public int lngAttach = 0;

	//数据包（目前用于存储返回的Rst） 
	public int lngRst = 0;

	//数据包（目前用于存储返回的StrRst） 
	public String strRst = "";

}
