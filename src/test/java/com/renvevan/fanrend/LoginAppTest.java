/*
 * Tests LoginApp, the launcher screen that fetches app parameters from the local service, then
 * either shows the store page in its WebView or leaves the app. The cases covered are: a normal
 * boot, no network, an unreachable service, a newer version that is downloaded and handed to the
 * installer, the page bridge objAndroid and link handling, and the exit question on Back.
 * WebViewClient callbacks are called by hand, because the shadow WebView only records the URL it
 * was told to load.
 */
package com.renvevan.fanrend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import webapp.WebAppServer;

public class LoginAppTest extends AppTest {
	/**
	 * The URL LoginApp loads once the boot succeeds; boot() waits for exactly this value.
	 */
	private static final String STORE = "http://www.sample-store.example";

	private static ShadowWebView web(LoginApp objActivity) {
		return shadowOf((WebView) objActivity.findViewById(R.id.nsFanRenMain));
	}

	private LoginApp boot() throws Exception {
		LoginApp objActivity = launch(LoginApp.class);
		// Waiting for this URL, not just any URL, also proves the boot did not leave through the
		// network or version checks first.
		waitUntil(() -> STORE.equals(web(objActivity).getLastLoadedUrl()));
		return objActivity;
	}


	@Test
	public void bootLoadsParametersThenTheStore() throws Exception {
		LoginApp objActivity = boot();
		assertEquals(objServer.getSite(), clsRun.objParameter.strWebSite);
		assertEquals("1.0.04", clsRun.objParameter.strVersion);
		// A dialog shown during boot must already be closed by the time the store is loaded.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// 页面加载期间显示等待框
		WebView objWeb = (WebView) objActivity.findViewById(R.id.nsFanRenMain);
		// Starting a page load must open a wait dialog, which is then the latest one shown.
		web(objActivity).getWebViewClient().onPageStarted(objWeb, STORE, null);
		idle();
		Dialog objWait = ShadowDialog.getLatestDialog();
		assertTrue(objWait.isShowing());
		// 重定向：再次开始加载，只完成一次
		web(objActivity).getWebViewClient().onPageStarted(objWeb, STORE + "/", null);
		idle();
		web(objActivity).getWebViewClient().onPageFinished(objWeb, STORE + "/");
		idle();
		assertFalse(objWait.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static void assertBootLeaves() throws Exception {
		LoginApp objActivity = launch(LoginApp.class);
		// A failed boot is detected by the process kill, because no URL is ever loaded in that
		// case.
		waitUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertLeft();
		// Leaving must happen before the store is loaded, never after.
		assertNull(web(objActivity).getLastLoadedUrl());
	}

	@Test
	public void bootWithoutNetworkLeaves() throws Exception {
		ConnectivityManager objManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network, LoginApp has to leave before it calls the service.
		shadowOf(objManager).setActiveNetworkInfo(null);
		assertBootLeaves();
	}

	@Test
	public void bootWithServiceUnreachableLeaves() throws Exception {
		// Stopping the server closes the port, so the parameter call fails with a connection
		// error.
		stopService();
		assertBootLeaves();
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		// The stub reports a version read from its data file, and bootLoadsParametersThenTheStore
		// shows that "1.0.04" is the one that lets the boot go on. A copy with "1.0.05" therefore
		// makes the service report a newer version.
		objServer.stop();
		File objData = File.createTempFile("webapp", ".json");
		Files.write(objData.toPath(), new String(Files.readAllBytes(WebAppServer.DATA.toPath()), "UTF-8")
				.replace("\"1.0.04\"", "\"1.0.05\"").getBytes("UTF-8"));
		objServer = WebAppServer.start(0, objData);
		// The new server has a new port, so clsRun.strApp must follow it before LoginApp is
		// launched.
		clsRun.strApp = objServer.getServiceUrl();

		launch(LoginApp.class);
		waitUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Intents come out newest first, and assertLeft consumes everything up to and including
		// the home Intent, so the next one is the installer's.
		assertLeft();// 最近启动的是桌面，之前是安装程序
		Intent objInstall = nextStarted();
		assertEquals(Intent.ACTION_VIEW, objInstall.getAction());
		assertEquals("application/vnd.android.package-archive", objInstall.getType());
		File objApk = new File(objInstall.getData().getPath());
		assertEquals("SampleStoreDownloads", objApk.getParentFile().getName());
		// The downloaded APK must match the site file byte for byte, not just exist.
		assertArrayEquals(Files.readAllBytes(new File(WebAppServer.SITE, "fanrend.apk").toPath()), Files.readAllBytes(objApk.toPath()));
		// 下载进度写在等待框里，不另开对话框
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith("请稍后，文件下载完成100%"));
	}

	@Test
	public void pageBridgeAndLinks() throws Exception {
		LoginApp objActivity = boot();
		// The page's scripts reach the app through this object, registered under the name
		// objAndroid.
		Object objAndroid = web(objActivity).getJavascriptInterface("objAndroid");

		call(objAndroid, "ShowStatusMessage", "状态");
		// Both message methods show their text in a dialog on this screen, unlike MainWorkSpace,
		// where ShowStatusMessage writes to the status line instead.
		assertEquals("状态", dialogMessage());
		call(objAndroid, "ShowJavascriptMessage", "脚本");
		assertEquals("脚本", dialogMessage());
		call(objAndroid, "SetLoginUser", "王老板");
		assertEquals("王老板", clsRun.objParameter.strUserName);
		call(objAndroid, "OpenJavascriptPage", "http://www.sample-store.example/cart");
		assertEquals("http://www.sample-store.example/cart", web(objActivity).getLastLoadedUrl());

		call(objAndroid, "CallNavigation");
		assertEquals(Uri.parse("baidumap://map"), nextStarted().getData());
		// The two double parameters do not fit AppTest.call, so the method is looked up and
		// invoked here directly.
		Method objNavi = objAndroid.getClass().getMethod("BootBaiduNavigation", double.class, double.class, String.class);
		objNavi.setAccessible(true);
		objNavi.invoke(objAndroid, 116.404, 39.915, "天安门");
		idle();
		Uri objUri = nextStarted().getData();
		assertEquals("baidumap://map/navi", objUri.getScheme() + "://" + objUri.getHost() + objUri.getPath());
		// The arguments go in as (116.404, 39.915) and come out as "39.915,116.404", so the second
		// argument comes first in location.
		assertEquals("39.915,116.404", objUri.getQueryParameter("location"));
		assertEquals("天安门", objUri.getQueryParameter("query"));

		WebView objWeb = (WebView) objActivity.findViewById(R.id.nsFanRenMain);
		// Returning true means the WebView does not load tel: links itself, and the app starts a
		// dial Intent instead.
		assertTrue(web(objActivity).getWebViewClient().shouldOverrideUrlLoading(objWeb, "tel:10086"));
		Intent objCall = nextStarted();
		assertEquals(Intent.ACTION_DIAL, objCall.getAction());
		assertEquals(Uri.parse("tel:10086"), objCall.getData());
		// A store link is loaded into this same WebView, not handed to another app.
		web(objActivity).getWebViewClient().shouldOverrideUrlLoading(objWeb, "http://www.sample-store.example/item");
		assertEquals("http://www.sample-store.example/item", web(objActivity).getLastLoadedUrl());
	}


	@Test
	public void backAsksBeforeLeaving() throws Exception {
		LoginApp objActivity = boot();
		objActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("你将要退出APP，确认？", dialogMessage());
		// The negative button only closes the question, and the process must still be alive.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(latestDialog().isShowing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		objActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		// The positive button leaves the app, with the same checks as a failed boot.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertLeft();
	}
}
