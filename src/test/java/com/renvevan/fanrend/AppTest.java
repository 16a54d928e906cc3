/*
 * Base for the app's Robolectric tests: before each test it starts the local web service on a free
 * port, points clsRun.strApp at it and clears the static clsRun state, and after each test it
 * stops the service. Helpers start activities the way the home launcher does, and pump the main
 * looper while background threads post their results. assertLeft checks both signs that the app
 * left: a home Intent, then either a killed process or an exit code recorded by AppTestRunner.
 */
package com.renvevan.fanrend;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import webapp.WebAppServer;

// 各测试的共同部分：服务替身、像桌面启动器那样启动 Activity、等待后台线程
@RunWith(AppTestRunner.class)
public abstract class AppTest {
	protected WebAppServer objServer;

	@Before
	public void startService() throws Exception {
		// Port 0 lets the system pick a free port, so getServiceUrl must be read after the start,
		// never hard-coded.
		objServer = WebAppServer.start(0, WebAppServer.DATA);
		clsRun.strApp = objServer.getServiceUrl();
		// clsRun holds this state in static fields, so values from an earlier test would otherwise
		// leak into the next one.
		clsRun.objParameter = new clsApp();
		clsRun.lstMenus = new ArrayList<clsMenu>();
		clsRun.lstButtons = new ArrayList<clsButton>();
		// A status left over from an earlier test would let assertLeft and the EXIT checks pass
		// without a new exit.
		System.clearProperty(AppTestRunner.EXIT);
	}

	// 也用来让服务不可达：替身停下，端口随之关闭
	@After
	public void stopService() {
		objServer.stop();
	}

	// 桌面启动器列出的入口 Intent
	protected static <T extends Activity> T launch(Class<T> clsActivity) {
		Intent objLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo objInfo : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(objLauncher, 0)) {
			if (objInfo.activityInfo.name.equals(clsActivity.getName())) {
				objLauncher.setClassName(objInfo.activityInfo.packageName, objInfo.activityInfo.name);
				// setup() drives the activity through create, start, post-create, resume and
				// visible, and the returned instance is already showing.
				return Robolectric.buildActivity(clsActivity, objLauncher).setup().get();
			}
		}
		throw new AssertionError(clsActivity.getName() + " is no launcher activity");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 后台线程向主线程发消息：一边处理消息一边等条件成立
	protected static void waitUntil(BooleanSupplier objCondition) throws InterruptedException {
		// At most 1000 rounds of a 10 ms sleep, which is about ten seconds plus the time spent
		// running queued messages, before the test fails.
		for (int i = 0; i < 1000; i++) {
			// Idle first, so a condition that is already met after the queued messages run returns
			// without sleeping.
			idle();
			if (objCondition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	// 桌面启动器记录的 Intent，最近启动的先出
	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	// 像页面脚本那样调用 WebView 持有的桥接对象 objAndroid
	protected static void call(Object objBridge, String strMethod, String... aryArgs) throws Exception {
		// Only bridge methods taking no arguments or exactly one String can be reached this way;
		// other signatures need their own reflection, as with BootBaiduNavigation.
		Method objMethod = aryArgs.length == 0 ? objBridge.getClass().getMethod(strMethod)
				: objBridge.getClass().getMethod(strMethod, String.class);
		objMethod.setAccessible(true);
		objMethod.invoke(objBridge, (Object[]) aryArgs);
		// Bridge methods post their UI work to the main thread, so the queue is drained before the
		// caller checks dialogs or URLs.
		idle();
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String dialogMessage() {
		// String.valueOf turns a missing message into the text "null", so an assertEquals on it
		// fails with a readable message instead of a NullPointerException.
		return String.valueOf(shadowOf(latestDialog()).getMessage());
	}

	protected static void assertLeft() {
		Intent objHome = nextStarted();
		// This drains every Intent started after the home one, such as an installer or browser
		// Intent, so a test reads those with nextStarted only after calling assertLeft.
		while (objHome != null && !objHome.hasCategory(Intent.CATEGORY_HOME)) {
			objHome = nextStarted();
		}
		assertTrue("home shown", objHome != null && Intent.ACTION_MAIN.equals(objHome.getAction()));
		// Either way of ending counts: Process.killProcess is recorded by ShadowProcess, and
		// System.exit is recorded as the EXIT property by AppTestRunner.
		assertTrue("process ended", ShadowProcess.wasKilled(android.os.Process.myPid()) || System.getProperty(AppTestRunner.EXIT) != null);
	}
}
