/*
 * Tests LogonApp, the launcher logon screen, and the two activities it leads to: MainControl, a
 * console with a menu grid and an options menu, and MainWorkSpace, a WebView page opened from a
 * menu item. Robolectric only records started Intents, so the helpers build each next activity
 * from the recorded Intent: logon then console then workspace. Results are fed back by hand with
 * receiveResult. User, menu and button data come from the local service's data file, which is why
 * codes like "admin" and "123456" appear here.
 */
package com.renvevan.fanrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class LogonAppTest extends AppTest {

	/**
	 * Works for any TextView, including EditText fields, and returns the text as a String.
	 */
	private static String text(Activity objActivity, int lngId) {
		return ((TextView) objActivity.findViewById(lngId)).getText().toString();
	}


	// 从桌面启动登录画面，输入代码和密码后点登录
	private static LogonApp logon(String strCode, String strPass) {
		LogonApp objActivity = launch(LogonApp.class);
		((EditText) objActivity.findViewById(R.id.axLogonNameText)).setText(strCode);
		((EditText) objActivity.findViewById(R.id.axLogonPassText)).setText(strPass);
		// Clicking the logon icon runs the logon, which finishes in the background, so the caller
		// has to wait for its result.
		objActivity.findViewById(R.id.axLogonApp).performClick();
		return objActivity;
	}

	private static void waitForFields(LogonApp objActivity, String strExpect) throws Exception {
		// The fields are disabled while a logon runs, so waiting only for the status text could
		// return before they come back on.
		waitUntil(() -> text(objActivity, R.id.axStatusText).equals(strExpect)
				&& objActivity.findViewById(R.id.axLogonNameText).isEnabled());
		assertTrue(objActivity.findViewById(R.id.axLogonPassText).isEnabled());
	}

	private MainControl console() throws Exception {
		LogonApp objLogon = logon("admin", "123456");
		// A successful logon finishes LogonApp, so isFinishing marks the end of the background
		// work.
		waitUntil(objLogon::isFinishing);
		Intent objIntent = nextStarted();
		assertEquals(MainControl.class.getName(), objIntent.getComponent().getClassName());
		// The recorded Intent is used as it is, so any extras LogonApp put in it reach
		// MainControl.
		return Robolectric.buildActivity(MainControl.class, objIntent).setup().get();
	}

	// 在主控台点第 lngPosition 个菜单，打开它请求的工作区
	private static MainWorkSpace workspace(MainControl objControl, int lngPosition) {
		GridView objGrid = (GridView) objControl.findViewById(R.id.axMenuList);
		// The item view comes from the grid's own adapter, and position and id are both
		// lngPosition, as the click listener receives them.
		objGrid.performItemClick(objGrid.getAdapter().getView(lngPosition, null, objGrid), lngPosition, lngPosition);
		idle();
		Intent objWork = shadowOf(objControl).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(MainWorkSpace.class, objWork).setup().get();
	}

	@Test
	public void emptyNameIsRefused() throws Exception {
		waitForFields(logon("", ""), "请输入登录代码... ...");
	}

	@Test
	public void lastNameIsFilledAndFailuresEnableTheFields() throws Exception {
		// The last logon name saved in "loginUserDB" must show up in the name field when the
		// screen opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("loginUserDB", Context.MODE_PRIVATE)
				.edit().putString("strLoginName", "clerk").commit();
		assertEquals("clerk", text(launch(LogonApp.class), R.id.axLogonNameText));

		// Each failed logon must show the reason and enable the fields again, so the next attempt
		// on a new screen works.
		waitForFields(logon("admin", "wrong"), "登录密码错误");
		waitForFields(logon("nobody", "123456"), "登录代码不存在");
		stopService();
		// With the service down, the status shows "1.数据加载错误" instead of a logon reason.
		waitForFields(logon("admin", "123456"), "1.数据加载错误");
	}

	@Test
	public void logonLoadsTheUserAndOpensTheConsole() throws Exception {
		console();
		SharedPreferences objPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("loginUserDB", Context.MODE_PRIVATE);
		// The name is saved for the next start, but the password never is.
		assertEquals("admin", objPrefs.getString("strLoginName", ""));
		assertFalse(objPrefs.contains("strLoginPass"));
		assertEquals(objServer.getSite(), clsRun.objParameter.strWebSite);
		assertEquals("张店长", clsRun.objParameter.strUserName);
		assertEquals(1, clsRun.objParameter.lngUserID);
		// The code is checked as the service returns it.
		assertEquals("MQ==", clsRun.objParameter.strUserCode);
		assertEquals(3, clsRun.lstMenus.size());
		for (clsMenu objMenu : clsRun.lstMenus) {
			// NTitle is only the failure message, so a missing icon fails with that menu's title.
			assertNotNull(objMenu.NTitle, objMenu.objIcon);
		}
		assertEquals(2, clsRun.lstButtons.size());
	}

	@Test
	public void consoleListsMenusAndButtonsAndOpensTheWorkspace() throws Exception {
		MainControl objControl = console();
		GridView objGrid = (GridView) objControl.findViewById(R.id.axMenuList);
		assertEquals(3, objGrid.getAdapter().getCount());
		View objItem = objGrid.getAdapter().getView(1, null, objGrid);
		// Position 1 is the second of the three menus from the service, in the order the user's
		// record lists them.
		assertEquals("商品管理", ((TextView) objItem.findViewById(R.id.menuitemtitle)).getText().toString());
		assertNotNull(((ImageView) objItem.findViewById(R.id.menuitemicon)).getDrawable());

		Menu objMenu = shadowOf(objControl).getOptionsMenu();
		// The two buttons from the service become the options menu items, in the same order.
		assertEquals(2, objMenu.size());
		assertEquals("刷新", objMenu.getItem(0).getTitle().toString());
		assertEquals("设置", objMenu.getItem(1).getTitle().toString());

		MainWorkSpace objSpace = workspace(objControl, 1);
		Intent objWork = shadowOf(objControl).getNextStartedActivityForResult().intent;
		assertEquals(MainWorkSpace.class.getName(), objWork.getComponent().getClassName());
		// The extra adds the user code after "?" to the menu's page name.
		assertEquals("goods.html?MQ==", objWork.getStringExtra("strHtmlName"));

		// 工作区按返回键后回到主控台
		objSpace.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("确认退出：商品管理 返回首页？", dialogMessage());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(objSpace.isFinishing());
		// Robolectric does not deliver results by itself, so the workspace's result is passed to
		// the console here.
		shadowOf(objControl).receiveResult(objWork, shadowOf(objSpace).getResultCode(), shadowOf(objSpace).getResultIntent());
		idle();
		// The console's status line names the workspace the user came back from.
		assertEquals("已经成功从：商品管理 返回", text(objControl, R.id.axstatustitle));
	}

	@Test
	public void workspaceShowsThePageAndItsMessages() throws Exception {
		MainWorkSpace objSpace = workspace(console(), 2);
		WebView objWeb = (WebView) objSpace.findViewById(R.id.axFanRenMain);
		ShadowWebView objShadow = shadowOf(objWeb);
		// The page name from the menu is resolved against the site address from the service.
		assertEquals(objServer.getSite() + "report.html?MQ==", objShadow.getLastLoadedUrl());
		assertEquals("销售报表", text(objSpace, R.id.mwmaintitle));

		// Same check as in LoginAppTest: one finish after two starts must close the wait box and
		// leave none open.
		objShadow.getWebViewClient().onPageStarted(objWeb, objShadow.getLastLoadedUrl(), null);
		idle();
		Dialog objWait = ShadowDialog.getLatestDialog();
		assertTrue(objWait.isShowing());
		// 重定向：再次开始加载，只完成一次
		objShadow.getWebViewClient().onPageStarted(objWeb, objServer.getSite() + "goods.html", null);
		idle();
		objShadow.getWebViewClient().onPageFinished(objWeb, objServer.getSite() + "goods.html");
		idle();
		assertFalse(objWait.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A JavaScript alert in the workspace goes to the status line, not to a dialog.
		objShadow.getWebChromeClient().onJsAlert(objWeb, objShadow.getLastLoadedUrl(), "页面提示", null);
		idle();
		assertEquals("页面提示", text(objSpace, R.id.mwstatustitle));
		Object objAndroid = objShadow.getJavascriptInterface("objAndroid");
		call(objAndroid, "ShowStatusMessage", "状态");
		assertEquals("状态", text(objSpace, R.id.mwstatustitle));
		call(objAndroid, "ShowJavascriptMessage", "脚本");
		assertEquals("脚本", dialogMessage());

		// The home button asks the same question as Back, naming the page title.
		objSpace.findViewById(R.id.mwmainhome).performClick();
		idle();
		assertEquals("确认退出：销售报表 返回首页？", dialogMessage());
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(objSpace.isFinishing());

		// 站内链接在工作区打开，站外链接交给浏览器
		objShadow.getWebViewClient().shouldOverrideUrlLoading(objWeb, objServer.getSite() + "goods.html");
		assertEquals(objServer.getSite() + "goods.html", objShadow.getLastLoadedUrl());
		// For an off-site link the loaded URL stays unchanged, and a VIEW Intent for the link is
		// started instead.
		objShadow.getWebViewClient().shouldOverrideUrlLoading(objWeb, "http://www.sample-store.example/item");
		assertEquals(objServer.getSite() + "goods.html", objShadow.getLastLoadedUrl());
		assertEquals(Uri.parse("http://www.sample-store.example/item"), nextStarted().getData());

		// OpenJavascriptPage in the workspace leaves the app and opens the page in a browser;
		// assertLeft consumes the home Intent, so the browser Intent is next.
		call(objAndroid, "OpenJavascriptPage", "http://www.sample-store.example/");
		assertLeft();
		Intent objBrowser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, objBrowser.getAction());
		assertEquals(Uri.parse("http://www.sample-store.example/"), objBrowser.getData());
	}


	@Test
	public void consoleBackAsksBeforeLeaving() throws Exception {
		MainControl objControl = console();
		objControl.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		// The question shows the title held in clsRun.strTitle.
		assertEquals("即将退出：" + clsRun.strTitle + " 确认？", dialogMessage());
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancelling must not reach System.exit, which would set the property through
		// AppTestRunner.
		assertNull(System.getProperty(AppTestRunner.EXIT));
		objControl.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming calls System.exit(0), and the interceptor records it as "0".
		assertEquals("0", System.getProperty(AppTestRunner.EXIT));
		assertLeft();
	}
}
