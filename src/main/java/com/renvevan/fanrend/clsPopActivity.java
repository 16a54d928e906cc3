/*
 * Request codes that pair opening the work-space screen (1) with its returned result (2).
 */
package com.renvevan.fanrend;

/*
 * 用于Activity定义
 * */
public class clsPopActivity { 

	public final static int mainWorkSpace =1;//监控界面
	public final static int mainWorkSpaceResult =2;//监控界面返回

	  public clsPopActivity() {  

	  }
}
