/*
 * Describes one menu entry for the shared clsRun.lstMenus list; NType selects how NPageName is
 * treated.
 */
package com.renvevan.fanrend;

import android.graphics.Bitmap;

public class clsMenu { 
	public int NMenuID =0;//菜单ID
	public String NName ="";//菜单名称
	public String NTitle ="";//菜单标题
	public String NIconFile ="";//图标文件上传的地址只要名称
	public String NPageName ="";// 菜单采用的动态页或者网站地址
	public int NType =0;//1动态页2网站3站内查询4动作反馈接口
	public String NDescribe ="";//菜单说明

	// 非SQL参数 
	public Bitmap objIcon=null;// 菜单按钮显示的图标
}
