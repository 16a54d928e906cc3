/*
 * Prints, rather than checks, what LoginApp and LogonApp show once each is started through its
 * launcher entry against the local service started by AppTest. For each screen, show lists every
 * dialog that was opened, then clears that list so the next screen reports only its own dialogs.
 * LoginApp must be printed first, because its parameter fields are filled only after its
 * background load has finished.
 */
package com.renvevan.fanrend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/*
 * 启动示例（不是测试，mvn test 不运行它）：服务替身已在 127.0.0.1 启动并设到 clsRun.strApp，
 * 像手机桌面那样从入口 Intent 启动 LoginApp 和 LogonApp，打印每个画面显示的内容。
 * 运行：mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		System.out.println("服务替身：" + clsRun.strApp);

		LoginApp objLogin = launch(LoginApp.class);
		WebView objWeb = (WebView) objLogin.findViewById(R.id.nsFanRenMain);
		// LoginApp loads the WebView only after its parameters have arrived, so a non-null URL
		// means that the strWebSite and strVersion printed below are already set.
		waitUntil(() -> shadowOf(objWeb).getLastLoadedUrl() != null);
		show(objLogin);
		System.out.println("  网站：" + clsRun.objParameter.strWebSite + "，版本：" + clsRun.objParameter.strVersion);
		System.out.println("  WebView 加载：" + shadowOf(objWeb).getLastLoadedUrl());

		LogonApp objLogon = launch(LogonApp.class);
		show(objLogon);
		EditText objName = (EditText) objLogon.findViewById(R.id.axLogonNameText);
		EditText objPass = (EditText) objLogon.findViewById(R.id.axLogonPassText);
		System.out.println("  [" + objName.getHint() + "] " + objName.getText() + "  [" + objPass.getHint() + "] " + objPass.getText());
		System.out.println("  图标：" + objLogon.findViewById(R.id.axLogonApp).getContentDescription()
				+ " " + objLogon.findViewById(R.id.axCloseApp).getContentDescription());
		System.out.println("  状态栏：" + ((TextView) objLogon.findViewById(R.id.axStatusText)).getText());
	}

	private static void show(Activity objActivity) {
		System.out.println("== " + objActivity.getClass().getSimpleName() + "：" + objActivity.getTitle());
		// getShownDialogs also keeps dialogs that are already closed, such as the wait box from
		// page loading, so each is marked by isShowing.
		for (Dialog objDialog : ShadowDialog.getShownDialogs()) {
			// The cast works for ProgressDialog too, since it extends AlertDialog; any other kind
			// of Dialog would throw here.
			System.out.println("  对话框" + (objDialog.isShowing() ? "" : "（已关闭）") + "：" + shadowOf((AlertDialog) objDialog).getMessage());
		}
		// Without this reset, the LogonApp report would list LoginApp's dialogs again.
		ShadowDialog.reset();
	}
}
