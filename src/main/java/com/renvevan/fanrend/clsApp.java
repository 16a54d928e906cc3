/*
 * Holds the run-time parameters as plain public fields. clsRun.getAppParameter fills them all at
 * once by letting Gson deserialize the server's decoded JSON into a new instance.
 */
package com.renvevan.fanrend;

/**
 * Gson matches JSON keys to these exact field names, so a renamed field silently keeps its default
 * value.
 */
public class clsApp {
	public String strTitle = "";// 软件标题如：清纯站点管理系统
	public String strVersion = "";// 软件版本 如：Ver1.5
	public String strServerIP = "";// 服务器IP
	public int lngServerPort = 0;// 服务器端口
	public String strWebSite = "";// 地图服务网站地址
	public String strScrollText = "";// 滚动字幕信息
	public String strAppUpdateAPK = "";// 新生成APK文件地址
	public String strUserCode ="";// 当前用户编号
	public int lngUserID =0;// 当前用户id
	public String strUserName ="";// 当前用户姓名
	public long lngRootItemID =0;// 当前目录所属记录ID
	public String strMoveWebSite = "";// 查询设备信息网站地址
	public int lngListMaxQty=0;// 列表最大数量
	public String strVideoMonitorIP  = "";// 视频监控地址
	public int lngVideoMonitorPort = 0;// 视频监控端口
	public String strVideoMonitorUser = "";// 视频监控用户名
	public String strVideoMonitorPass = "";// 视频监控密码
	public int lngVideoMonitorChannel = 0;// 视频监控通道
	public String strVideoMonitorTelphone = "";// 视频监控电话
	public String strVideoMonitorAddress = "";// 视频监控地址
}
