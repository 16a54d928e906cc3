/*
 * Runs a login screen that checks a user against a remote service and loads that user's menus and
 * buttons before opening MainControl. onCreate wires the exit and login image buttons and fills in
 * the saved login name. A login click starts a worker thread running StartLogonApp, which calls
 * the service in a fixed order: parameters, logon, menus with icons, buttons, then user-code
 * encoding. The worker never touches the views directly: it sends numbered messages through
 * SendMessage to objHandler, which updates the status text, enables or disables the inputs, opens
 * MainControl or exits. Results are shared with later screens through clsRun's static fields.
 */
package com.renvevan.fanrend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LogonApp extends Activity {
	private ImageView objExitApp=null;
	private ImageView objLogonApp=null;
	
	private TextView objMessage=null;
	/**
	 * Holds the spinner built by ShowWaitMessage; each call replaces the reference without
	 * dismissing the old dialog.
	 */
	private ProgressDialog objWait=null;
	
	//向画面发送消息
	private Handler objHandler=new Handler(){
		// objHandler is created with the activity on the main thread, so this runs there and is
		// where worker-thread requests become view changes; message IDs not listed here are
		// ignored.
		public void handleMessage(Message msg){
			// SendMessage always puts a String here, "" when there is no text, but only the
			// showTextMessage branch uses it.
			String strMessage=msg.obj.toString().trim();
			switch(msg.what){
			case clsMessage.showTextMessage://显示装载消息，或显示提示消息
				showLoadProgress(strMessage);
				break;
			case clsMessage.showMain://显示应用程序主控制
				ShowMainControl();
				break;
			case clsMessage.enabledTrue://登录输入控件控制
				LogonInputControl(true);
				break;
			case clsMessage.enabledFalse:
				LogonInputControl(false);
				break;
			case clsMessage.exitApp://退出应用程序
				ExitApp();
				break;
			}
		}
	};
	
	//显示应用程序主控制
	private void ShowMainControl(){
		Intent objIntent=new Intent();
		Bundle objBundle=new Bundle();
		// The bundle is empty, so MainControl gets no extras; the user data reaches it through
		// clsRun.objParameter instead.
		objIntent.putExtras(objBundle);
		objIntent.setClass(this,MainControl.class);
		startActivity(objIntent);
		// Finishing removes the login screen from the back stack, so Back in MainControl does not
		// return here.
		this.finish();
	}
	
	//显示装载消息
	private void showLoadProgress(String strMessage){
		objMessage.setText(strMessage);
	}
	
	//向画面发送消息
	private void SendMessage(int lngMessageID,String strMessage){
		// A fresh Message is queued on each call, so messages sent from one thread are handled in
		// send order, e.g. enabledFalse before a later showTextMessage.
		Message objMessage=new Message();
		objMessage.what=lngMessageID;
		objMessage.obj=strMessage;
		objHandler.sendMessage(objMessage);
	}
	
	//显示提示框
	private void ShowMessage(String strMessage,boolean CloseForm){
		// With CloseForm true, "退出" posts exitApp through clsMessageBoxCloseOK and "放弃" only
		// dismisses; otherwise the single "确定" button only dismisses.
		if(CloseForm){//表示，需要关闭窗体
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(clsRun.strTitle)
			.setMessage(strMessage)
			.setPositiveButton("退出",new clsMessageBoxCloseOK())
			.setNegativeButton("放弃",new clsMessageBoxCloseNO())
			.show();
		}else{//表示，不需要关闭窗体
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(clsRun.strTitle)
			.setMessage(strMessage)
			.setNegativeButton("确定",new clsMessageBoxCloseNO())
			.show();
		}
	}
	
	//控制登录输入控件是否可用
	private void LogonInputControl(boolean blnSet){
		// Only called from the handler, so both fields change together on the UI thread.
		EditText objName=(EditText)findViewById(R.id.axLogonNameText);
		EditText objPass=(EditText)findViewById(R.id.axLogonPassText);
		objName.setEnabled(blnSet);
		objPass.setEnabled(blnSet);
	}
	
	//显示正在处理动画
	private void ShowWaitMessage(String strTitle,String strText){
		objWait=new ProgressDialog(LogonApp.this);
		objWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		objWait.setIcon(R.drawable.ic_launcher);
		objWait.setTitle(strTitle);
	    objWait.setMessage(strText);
	    objWait.setIndeterminate(false);
	    // Not cancelable, so Back cannot close it; it stays until objWait is dismissed.
	    objWait.setCancelable(false);
	    objWait.show();
	}
	
	//获取网络图标
	private Bitmap returnBitMap(String url) throws IOException{
        URL myFileUrl=null;
        try{ //设置图片路径
            myFileUrl=new URL(url);
        }catch(MalformedURLException e){
            e.printStackTrace();
        }
        // Opens a plain GET on the given address and decodes the whole response body as an image.
        HttpURLConnection conn=(HttpURLConnection) myFileUrl.openConnection(); //Get访问
        conn.setDoInput(true); //打开输入流
        conn.connect();
        InputStream in=conn.getInputStream(); //开始获取
        // decodeStream returns null for bytes it cannot decode, so a menu can end up with a null
        // icon without any IOException.
        Bitmap bm=BitmapFactory.decodeStream(in);
        in.close(); //关闭输入流
        return bm;
    }
	
	//装载代理
	private boolean LoadProxy(clsValue objRst){
		// Succeeds only when InitComponent does; on failure the reason is left in
		// objRst.strMessage for onCreate.
		boolean blnResult=false;
		try{
			if(!InitComponent(objRst)){
				return blnResult;
			}
			blnResult=true;
		}catch(Exception ex){
			objRst.blnRst=false;
			// The text is the exception message followed by the stack trace in parentheses, e.g.
			// "null([...])" when the message is null.
			objRst.strMessage=ex.getMessage()+"("+Arrays.toString(ex.getStackTrace())+")";
		}
		return blnResult;
	}
	
	//初始化控件
	private boolean InitComponent(clsValue objRst){
		boolean blnResult=false;
		try{
			objMessage=(TextView)findViewById(R.id.axStatusText);
			
			objExitApp=(ImageView)findViewById(R.id.axCloseApp);
			objExitApp.setOnClickListener(new clsExitApp(LogonApp.this,objHandler));
			
			objLogonApp=(ImageView)findViewById(R.id.axLogonApp);
			objLogonApp.setOnClickListener(new clsLogonApp(LogonApp.this,objHandler));

			// Reads the name StartLogonApp saves under "strLoginName"; on first run the default ""
			// leaves the field empty.
			SharedPreferences opt=getSharedPreferences("loginUserDB",Context.MODE_PRIVATE);
			String strLoginName=opt.getString("strLoginName","");
			EditText objName=(EditText)findViewById(R.id.axLogonNameText);
			objName.setText(strLoginName);
			blnResult=true;
		}catch(Exception ex){
			objRst.blnRst=false;
			objRst.strMessage=ex.getMessage()+"("+Arrays.toString(ex.getStackTrace())+")";
			blnResult=false;
		}
		return blnResult;
	}
	
	//退出App端
	private void ExitApp(){
		// The home screen is brought forward before the process is killed, so the user lands on
		// the launcher; killProcess also ends any running login thread.
		Intent startMain=new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	//退出App端，对话框点“退出”事件
	private class clsMessageBoxCloseOK implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Exit goes through the handler, so it runs after the dialog dismissal has been
			// handled.
			SendMessage(clsMessage.exitApp,"");
		}
	}
	
	//退出App端，对话框点“放弃”事件
	private class clsMessageBoxCloseNO implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	
	//退出App端，单击事件
	private class clsExitApp implements View.OnClickListener{
		private Context objContext=null;
		private Handler objHandler=null;
		
		public clsExitApp(Context _objContext,Handler _objHandler){
			this.objContext=_objContext;
			this.objHandler=_objHandler;
		}
		
		@Override
		public void onClick(View v) {
			// Only asks for confirmation; the app exits only if "退出" is chosen.
			ShowMessage("确认退出App端？",true);
		}
	}
	
	//登录App端，单击事件
	private class clsLogonApp implements View.OnClickListener{
		private Context objContext=null;
		private Handler objHandler=null;
		
		public clsLogonApp(Context _objContext,Handler _objHandler){
			this.objContext=_objContext;
			this.objHandler=_objHandler;
		}
		
		@Override
		public void onClick(View v) {
			// The status text is queued before the thread starts, and the login runs on a worker
			// thread because it makes network calls; each click starts a new thread.
			SendMessage(clsMessage.showTextMessage,"请稍后，正在登录App... ...");
			Thread objThreadLogonApp=new Thread(new ThreadLogonApp());
			objThreadLogonApp.start();
		}
	}
	
	//登录App端
	private void StartLogonApp(){
		// Runs on the worker thread. Every failure path sends enabledTrue to unlock the inputs;
		// only success ends with showMain.
		EditText objName=(EditText)findViewById(R.id.axLogonNameText);
		EditText objPass=(EditText)findViewById(R.id.axLogonPassText);
		//控制登录输入控件不可用
		SendMessage(clsMessage.enabledFalse,"");
		String strName=objName.getText().toString().trim();
		String strPass=objPass.getText().toString().trim();
		// Only the name is required; an empty password is still sent to the service.
		if(strName.length()==0){
			SendMessage(clsMessage.showTextMessage,"请输入登录代码... ...");
			SendMessage(clsMessage.enabledTrue,"");
			objName.setFocusable(true);
			return;
		}
		//加载App运行参数（会替换 clsRun.objParameter，须在登录填写用户信息之前）
		clsValue objParameterRst=new clsValue();
		if(!clsRun.getAppParameter(objParameterRst)){
			// On failure the status line shows whatever message getAppParameter left in
			// objParameterRst.
			SendMessage(clsMessage.showTextMessage,objParameterRst.strMessage);
			SendMessage(clsMessage.enabledTrue,"");
			return;
		}
		//第一步，进入登录引擎
		HashMap<String,Object> cllParams=new HashMap<String,Object>();
		cllParams.put("strCode",strName);
		cllParams.put("strPass",strPass);
		String strJson=clsRun.getServiceData("appLogonSystem",cllParams);
		// null means the service gave no answer.
		if(strJson==null){
			SendMessage(clsMessage.showTextMessage,"登录失败... ...");
			SendMessage(clsMessage.enabledTrue,"");
			return;
		}
		Type objBaseType=new TypeToken<clsAjaxJson>(){}.getType();
		Gson objGSon=new GsonBuilder().create();
		clsAjaxJson objJson=objGSon.fromJson(strJson,objBaseType);
		if(objJson==null){
			SendMessage(clsMessage.showTextMessage,"反序列化失败... ...");
			SendMessage(clsMessage.enabledTrue,"");
			return;
		}
		//如果登录失败，应在服务器组织好代码不用转码
		if(!objJson.blnRst){
			SendMessage(clsMessage.showTextMessage,objJson.strMessage);
			SendMessage(clsMessage.enabledTrue,"");
			return;
		}
		//第二步，成功登录后，处理后续事务
		clsRun.objParameter.lngUserID=objJson.lngRst;
		clsRun.objParameter.strUserName=objJson.strMessage;
		//记录SP系统信息
		SharedPreferences oSPEdit=getSharedPreferences("loginUserDB",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=oSPEdit.edit();
		//用SharedPreferences来保存数据
		editor.putString("strLoginName",strName);
		// Only the name is kept; any stored password entry is removed, and commit writes
		// synchronously on this worker thread.
		editor.remove("strLoginPass");
		editor.commit();
		//第三步，根据用户获取可用应用
		HashMap<String,Object> cllParams1=new HashMap<String,Object>();
		cllParams1.put("lngUserID",objJson.lngRst);
		// 服务无应答时 strJson 为 null，Gson 解析 null 得 null，由下面的判断处理
		strJson=clsRun.getServiceData("getAppMenu",cllParams1);
		Type objBaseType1=new TypeToken<List<clsMenu>>(){}.getType();
		Gson objGSon1=new GsonBuilder().create();
		// Stored straight into clsRun.lstMenus, so a missing or empty reply leaves it null and
		// stops the login below.
		clsRun.lstMenus=objGSon1.fromJson(strJson,objBaseType1);
		if(clsRun.lstMenus==null){
			SendMessage(clsMessage.showTextMessage,"读取["+objJson.strMessage+"]菜单失败... ...");
			SendMessage(clsMessage.enabledTrue,"");
			return;
		}
		//获取网络图标
		String strImagesURL=(clsRun.objParameter.strWebSite+"Images/");
		for(int im=0;im<clsRun.lstMenus.size();im++){
			try{
				clsRun.lstMenus.get(im).objIcon=returnBitMap(strImagesURL+clsRun.lstMenus.get(im).NIconFile);
			}catch(IOException ex){
				SendMessage(clsMessage.showTextMessage,"读取["+clsRun.lstMenus.get(im).NTitle+"]菜单图标文件失败... ...");
				SendMessage(clsMessage.enabledTrue,"");
				return;
			}
		}
		//第四步，获取可用控件列表
		HashMap<String,Object> cllParams2=new HashMap<String,Object>();
		cllParams2.put("lngUserID",objJson.lngRst);
		strJson=clsRun.getServiceData("getAppButton",cllParams2);
		Type objBaseType2=new TypeToken<List<clsButton>>(){}.getType();
		Gson objGSon2=new GsonBuilder().create();
		// Same null rule as the menus: no reply means no button list and the login stops.
		clsRun.lstButtons=objGSon2.fromJson(strJson,objBaseType2);
		if(clsRun.lstButtons==null){
			SendMessage(clsMessage.showTextMessage,"读取["+objJson.strMessage+"]按钮失败... ...");
			SendMessage(clsMessage.enabledTrue,"");
			return;
		}
		//第五步，显示主控制菜单
		clsValue objRst=new clsValue();
		// The user ID goes in as a decimal string, e.g. 42 becomes "42"; getStringEncode writes
		// its result back into objRst.strMessage.
		objRst.strMessage=String.valueOf(clsRun.objParameter.lngUserID);
		if(!clsRun.getStringEncode(objRst)){
			SendMessage(clsMessage.showTextMessage,"处理用户账户安全信息失败... ...");
			SendMessage(clsMessage.enabledTrue,"");
		}else{
			// Set before showMain is sent, so MainControl can read strUserCode.
			clsRun.objParameter.strUserCode=objRst.strMessage;
			SendMessage(clsMessage.showTextMessage,"登录成功，正在加载主控台... ...");
			SendMessage(clsMessage.showMain,"");
		}
	}
	
	//登录App端，多线程
	private class ThreadLogonApp implements Runnable {
		@Override
		public void run() {
			StartLogonApp();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applogon);
		
		//安全解决方案
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectDiskReads()
        .detectDiskWrites()
        .detectNetwork()
        .penaltyLog()
        .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectLeakedSqlLiteObjects()
        .penaltyLog()
        .penaltyDeath()
        .build());
		
		//初始化客户端
		clsValue objRst=new clsValue();
		if(!LoadProxy(objRst)){
			// The exitApp branch ignores the text, so the process is killed without showing the
			// failure reason.
			SendMessage(clsMessage.exitApp,objRst.strMessage);
		}else{
			// Focus goes to the password field because the name may already be filled in from the
			// saved preferences.
			findViewById(R.id.axLogonPassText).setFocusable(true);
			findViewById(R.id.axLogonPassText).setFocusableInTouchMode(true);
			findViewById(R.id.axLogonPassText).requestFocus();
		}
	}
}
