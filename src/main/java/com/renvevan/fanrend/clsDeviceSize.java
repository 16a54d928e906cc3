/*
 * Screen and display sizes, kept in the shared instance clsRun.objDev.
 */
package com.renvevan.fanrend;

public class clsDeviceSize {
	public int lngWidth = 0;// 屏幕宽
	public int lngHeight = 0;// 屏幕高

	public int lngDisplayWidth = 0;// 显示宽度
	public int lngDisplayHeight = 0;// 显示高度
}
