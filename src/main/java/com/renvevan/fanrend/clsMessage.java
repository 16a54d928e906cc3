/*
 * Distinct integer codes 1 to 20 that name app and screen events for use as message identifiers. A
 * new code needs a number not already taken.
 */
package com.renvevan.fanrend;

/*
 * 系统消息处理
 * */
public class clsMessage { 

	/**
	 * Codes 1 and 2 cover text display and error exit, 3 to 15 cover screen switches and wait
	 * states, and 16 to 20 cover boot checks, exit, user name and location features.
	 */
	public final static int showTextMessage=1;//显示文本信息
	public final static int errorExitApp=2;//出现错误退出应用程序
	
	public final static int showLogon=3;//显示登录界面
	public final static int showMain=4;//显示首页界面
	public final static int logonApp=5;//连接服务器登录到系统
	public final static int enabledTrue=6;//允许拨打操作
	public final static int enabledFalse=7;//禁止直拨操作
	public final static int loadPageStart=8;//启动加载网站
	public final static int loadPageFinish=9;//结束加载网站
	public final static int startMainWorkSpace=10;//显示工作界面
	public final static int pagealert=11;//页面提示信息
	public final static int openpage=12;//打开菜单页面
	public final static int showWaitText=13;//打开等待状态
	public final static int closeWaitText=14;//关闭等待状态
	public final static int changeWaitText=15;//更新等待状态

	public final static int bootSelfCheckError=16;//启动过程中服务器自检错误
	public final static int exitApp=17;//退出应用程序
	public final static int setLoginUserName=18;//显示登录用户名称
	public final static int startBaiDuLocation=19;//启动百度定位机制
	public final static int callBaiDuNavigation=20;//启动百度地图导航机制
	public clsMessage() {  

	}
	
}
