/*
 * Plain record of one button entry, collected in clsRun.lstButtons.
 */
package com.renvevan.fanrend;

public class clsButton {
	public long FMemberID = 0;
	public String FName = "";
	public String FMemberCode = "";
	public String FImageFileName = "";
}
