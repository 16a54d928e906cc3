/*
 * Hosts the app's single WebView screen. On create it sets up the WebView and its JavaScript
 * bridge, then a background thread checks the network, loads parameters and compares versions
 * before loading the start page. UI work from the self-check thread, WebView callbacks and the
 * JavaScript bridge all goes through SendMessage, which posts a Message to objHandler, created on
 * the main thread with the activity. The handler drives one shared progress dialog, objWait.
 * ShowWaitMessage replaces that dialog, and other message cases update or dismiss it. Every exit
 * path ends in ExitApp, which brings up the home screen and kills the process.
 */
package com.renvevan.fanrend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.TimerTask;

public class LoginApp extends Activity {
	public static final String TAG = "DemoApp";
	private int lngExit = 10;
	private int lngWait = 0;
	private String strExitText ="";
	private WebView objMain = null;
	/**
	 * The one wait dialog shared by every handler case; it is null until ShowWaitMessage first
	 * runs.
	 */
	private ProgressDialog objWait = null;
	/**
	 * Becomes true after the first page load finishes; from then on, later page loads no longer
	 * raise the wait dialog.
	 */
	private boolean blnLoadMainWorkSpace = false;
	/**
	 * Navigation request state, written by the JavaScript bridge on the main thread just before it
	 * sends startBaiDuLocation: 1 opens the map, 2 navigates to the target fields below.
	 */
	private int lngLocationType = 1;
	private double dubTargetLongitude = 0;
	private double dubTargetLatitude = 0;
	private String strTargetAddress = "";
	TimerTask objTask = new TimerTask(){  
	        public void run() {  
	        if(lngExit - lngWait == 0){
	        	objWait.dismiss();
	        	Intent objHome=new Intent(Intent.ACTION_MAIN);
	        	objHome.addCategory(Intent.CATEGORY_HOME);
	        	objHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(objHome);	        	
	        	android.os.Process.killProcess(android.os.Process.myPid());
	        }
	        lngWait += 1;
	        SendMessage(clsMessage.changeWaitText , strExitText + "：App将在" + (lngExit - lngWait + 1) + "秒后退出... ...");
	    }
	};
	
	/**
	 * Runs on the main thread, so every dialog and WebView call for this screen is made here,
	 * whatever thread sent the message.
	 */
	private Handler objHandler = new Handler(){
		@Override
		public void handleMessage(Message objMessage){
			// Every sender passes a String, with "" for messages that only signal, so obj is never
			// null here.
			String strMessage = objMessage.obj.toString().trim();
			switch(objMessage.what){
			case clsMessage.showTextMessage:
			case clsMessage.pagealert:
				ShowMessage(strMessage , false);
				break;
			case clsMessage.errorExitApp:
				ExitApp(strMessage);
				break;
			// The payload is ignored; the dialog always shows this fixed loading text.
			case clsMessage.loadPageStart:
				strMessage = "请稍候，正在加载登录敞口";
				ShowWaitMessage(clsRun.objParameter.strTitle,strMessage);		
				break;
			case clsMessage.loadPageFinish:
				blnLoadMainWorkSpace = true;
				objWait.dismiss();
				break;
			// Closes the self-check dialog before loading the page; the load then raises its own
			// dialog through onPageStarted.
			case clsMessage.openpage:
				objWait.dismiss();
				OpenWebPage(strMessage);
				break;
			case clsMessage.showWaitText:
				ShowWaitMessage(clsRun.objParameter.strTitle,strMessage);
				break;
			case clsMessage.closeWaitText:
				objWait.dismiss();
				break;
			case clsMessage.changeWaitText:
				objWait.setMessage(strMessage);
				break;
			// Self-check failure dismisses the progress dialog and exits at once, without asking.
			case clsMessage.bootSelfCheckError:
				objWait.dismiss();
				ExitApp(strMessage);
				break;
			// Only asks for confirmation; the exit itself happens in clsMessageBoxCloseOK.
			case clsMessage.exitApp:
				ShowMessage(strMessage,true);
				break;
			case clsMessage.setLoginUserName:
				clsRun.objParameter.strUserName = strMessage;
				break;
			case clsMessage.startBaiDuLocation:
				startBaiDuLocation();
				break;
			}
		}
	};
	
    /**
     * Builds the Message and queues it on objHandler. Callers on any thread can use it, because
     * handleMessage runs on the main thread.
     */
    private void SendMessage(int lngMessageID, String strMessage){
		Message objMessage = new Message();
		objMessage.what = lngMessageID;
		objMessage.obj = strMessage;
		objHandler.sendMessage(objMessage);    	
    }
    
    private void SendMessage(int lngMessageID,int lngAttach, String strMessage){
		Message objMessage = new Message();
		objMessage.what = lngMessageID;
		objMessage.arg1 = lngAttach;
		objMessage.obj = strMessage;
		objHandler.sendMessage(objMessage);    	
    }
    
	/**
	 * With CloseForm set, the dialog offers exit and cancel, and only exit leads to ExitApp.
	 * Otherwise it shows just an OK button that dismisses it.
	 */
	private void ShowMessage(String strMsg, boolean CloseForm) {
		if(CloseForm){
			new AlertDialog.Builder(LoginApp.this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(clsRun.strTitle)
			.setMessage(strMsg)
			.setPositiveButton("退出", new clsMessageBoxCloseOK())
			.setNegativeButton("放弃", new clsMessageBoxCloseNO())
			.show();
		}else{
			new AlertDialog.Builder(LoginApp.this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(clsRun.strTitle)
			.setMessage(strMsg)
			.setNegativeButton("确定", new clsMessageBoxCloseNO())
			.show();
		}		
	}
	
	private class clsMessageBoxCloseNO implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface objDialog, int whichButton){
			objDialog.dismiss();
		}           			
	}
	
	private class clsMessageBoxCloseOK implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface objDialog, int whichButton){
			objDialog.dismiss();
			// A null or blank user name is replaced by a default. ExitApp ignores its message, so
			// the value only matters as the payload of errorExitApp.
			if(clsRun.objParameter.strUserName == null || clsRun.objParameter.strUserName.trim().length() == 0){
				clsRun.objParameter.strUserName = "示例店铺";
			}
			SendMessage(clsMessage.errorExitApp , clsRun.objParameter.strUserName);
		}
	}
	
	// 交给百度地图App：1 显示地图（本机位置），2 导航到目标
	private void startBaiDuLocation() {
		String strUri = "baidumap://map";
		if(lngLocationType == 2){
			strUri = "baidumap://map/navi?location=" + dubTargetLatitude + "," + dubTargetLongitude
					+ "&query=" + Uri.encode(strTargetAddress);
		}
		Intent objBaidu = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
		startActivity(objBaidu);
	}
	
	private void OpenWebPage(String strWebPage){
		objMain.loadUrl(strWebPage);
	}
	
	/**
	 * strMessage is not used. The home screen is started before the process is killed, so the user
	 * lands on the launcher.
	 */
	private void ExitApp(String strMessage){
		Intent objHome=new Intent(Intent.ACTION_MAIN);
		objHome.addCategory(Intent.CATEGORY_HOME);
		objHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(objHome);	        	
		android.os.Process.killProcess(android.os.Process.myPid());		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        setContentView(R.layout.applogin);
        clsValue objRst = new clsValue();
		// LoadProxy failure shows the exit dialog with the error text; the self-check thread
		// starts only when the WebView setup succeeded.
		if(!LoadProxy(objRst)){
        	SendMessage(clsMessage.exitApp , objRst.strMessage);
        }else{
    		Thread objThreadSelfCheck = new Thread(new ThreadSelfCheck());
    		objThreadSelfCheck.start();
        }
    }
	
	/**
	 * Wraps InitComponent with a second catch. InitComponent already catches its own exceptions,
	 * so this one sees only errors that escape it.
	 */
	private boolean LoadProxy(clsValue objRst){
		boolean blnRst = false;
		try {
			if(InitComponent(objRst)){
				blnRst = true;
			}
		} catch (Exception ex) {
			objRst.blnRst = false;
			objRst.strMessage = ex.getMessage() + "(" + Arrays.toString(ex.getStackTrace()) + ")";
		}
		return blnRst;
	}

	private boolean InitComponent(clsValue objRst) {
		boolean blnRst = false;
		try {
			blnRst = false;
			// The WebView must exist in R.layout.applogin, which onCreate sets first; otherwise
			// the next line throws and the catch records the stack trace.
			objMain = (WebView)findViewById(R.id.nsFanRenMain);
		    WebSettings objWebSetting  = objMain.getSettings();
		    objWebSetting.setJavaScriptEnabled(true);
		    objWebSetting.setDefaultTextEncodingName("utf-8");
			objWebSetting.setDatabaseEnabled(true); 
			// Geolocation data is kept in an app-private "database" directory.
			String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath(); 
			objWebSetting.setGeolocationDatabasePath(dir); 
			objWebSetting.setGeolocationEnabled(true);
			objWebSetting.setDomStorageEnabled(true);
		    objMain.setWebViewClient(new clsWebViewClient());
		    objMain.setWebChromeClient(new clsWebChromeClient());
		    // Page scripts reach clsJavaScript through the name objAndroid.
		    objMain.addJavascriptInterface(new clsJavaScript() , "objAndroid");
		    blnRst = true;
		} catch (Exception ex) {
			objRst.blnRst = false;
			objRst.strMessage = ex.getMessage() + "(" + Arrays.toString(ex.getStackTrace()) + ")";
		}
		return blnRst;
	}
	
	private final class clsWebChromeClient extends WebChromeClient {  
        // android alert  
        @Override  
        public boolean onJsAlert(WebView objView, String strURL, String strMessage,  
                JsResult objRst) {  
  
            return super.onJsAlert(objView, strURL, strMessage, objRst);  
        }  
  
        @Override  
        public void onReceivedIcon(WebView objView, Bitmap icon) {  
            super.onReceivedIcon(objView, icon);  
        }  
        
        @Override
        public void onGeolocationPermissionsShowPrompt(
                String origin,
                GeolocationPermissions.Callback callback)
        {
            // Grants geolocation to the asking origin without showing a prompt; false means the
            // grant is not kept for later.
            callback.invoke(origin, true, false);  
            super.onGeolocationPermissionsShowPrompt(origin, callback); 
        }  
    } 
  
    private class clsWebViewClient extends WebViewClient {  
        @Override  
        public boolean shouldOverrideUrlLoading(WebView objWebView, String strURL) {
        	// Any URL starting with "tel" goes to the dialer with the number filled in; all other
        	// links load in this same WebView.
        	if(strURL.startsWith("tel")){
       		  Intent objTell = new Intent(Intent.ACTION_DIAL,Uri.parse(strURL));
       		  startActivity(objTell);
       	    }else{
       		  objWebView.loadUrl(strURL);
       	    }	
            // Returning true tells the WebView the navigation is handled here.
            return true;  
        }              

        // show the wait dialog until the first page has loaded
        @Override
        public void onPageStarted(WebView objWebView, String strURL, Bitmap objFavicon) {
        	// Before the first page finishes, each page start (redirects included) shows the wait
        	// dialog again.
        	if(!blnLoadMainWorkSpace){
        		SendMessage(clsMessage.loadPageStart, "");
        	}
        	super.onPageStarted(objWebView, strURL, objFavicon);
        }

        @Override
        public void onPageFinished(WebView objWebView, String strURL) {
        	if(!blnLoadMainWorkSpace){
        		SendMessage(clsMessage.loadPageFinish, "");
        	}
        	super.onPageFinished(objWebView, strURL);
        }
    }  
    
    /**
     * Bridge methods are called by page script off the main thread. Each one posts a Runnable to
     * objHandler, so the shared fields are written on the main thread and the Message is queued
     * from there.
     */
    private final class clsJavaScript{
    	
        public void ShowStatusMessage( final String strMessage){  
            objHandler.post(new Runnable(){  
                @Override  
                public void run() {
                	SendMessage(clsMessage.showTextMessage, strMessage);
                }  
            });  
        }
        
        public void ShowJavascriptMessage( final String strMessage){  
            objHandler.post(new Runnable(){  
                @Override  
                public void run() {
                	SendMessage(clsMessage.pagealert, strMessage);
                }  
            });  
        } 
        
        public void OpenJavascriptPage( final String strMessage){  
            objHandler.post(new Runnable(){  
                @Override  
                public void run() {
                	SendMessage(clsMessage.openpage, strMessage);
                }  
            });  
        } 
        
        public void SetLoginUser( final String strMessage){  
            objHandler.post(new Runnable(){  
                @Override  
                public void run() {
                	SendMessage(clsMessage.setLoginUserName, strMessage);
                }  
            });  
        } 
        
        public void CallNavigation(){
        	objHandler.post(new Runnable(){  
                @Override  
                public void run() {
                	// Choosing the plain map view leaves the earlier target values as they are.
                	lngLocationType = 1;
                	SendMessage(clsMessage.startBaiDuLocation, "");
                }  
            });
        }
        
        /**
         * Takes longitude first, but startBaiDuLocation writes latitude first into the URI.
         */
        public void BootBaiduNavigation( final double dubLongitude,  final double dubLatitude, final String strAddress){
        	objHandler.post(new Runnable(){  
                @Override  
                public void run() {
                	dubTargetLongitude = dubLongitude;
                	dubTargetLatitude = dubLatitude;
                	strTargetAddress = strAddress;
                	lngLocationType = 2;
                	SendMessage(clsMessage.startBaiDuLocation, "");
                }  
            });
        }
     }
    
   /**
    * A blank title falls back to clsRun.strTitle.
    */
   private void ShowWaitMessage(String strWaitTitle,String strWaitMessage) {
		if (strWaitTitle == null || strWaitTitle.trim().length() == 0) {
			strWaitTitle = clsRun.strTitle;
		}
		if (objWait != null) {
			objWait.dismiss();//重定向时页面会再次开始加载：先关闭前一个等待框
		}
		objWait = new ProgressDialog(this);
		objWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        objWait.setIcon(R.drawable.ic_launcher);
		objWait.setTitle(strWaitTitle);
		objWait.setMessage(strWaitMessage);
		objWait.setIndeterminate(false);
		// The dialog cannot be cancelled, so only the handler cases that call dismiss can close
		// it.
		objWait.setCancelable(false);
		objWait.show();
	}
   

   private class ThreadSelfCheck implements Runnable{
   	@Override
   	public void run() {
   		BootSelfCheck();
   	}
   }
   
   /**
    * Runs on the self-check thread. Checks go in order (network, parameters, version), and the
    * first failure sends bootSelfCheckError, which exits. Only when all pass is the start page
    * opened.
    */
   private void BootSelfCheck(){
           	clsValue objRst = new clsValue();        	
           	SendMessage(clsMessage.showWaitText,"请稍候，正在检测终端网络状态... ...");
            if(!TestNetwork(objRst)){
            	SendMessage(clsMessage.bootSelfCheckError , objRst.strMessage);
            }else{
            	SendMessage(clsMessage.changeWaitText,"请稍候，正在加载App运行环境... ...");
                if(!GetAppParameter(objRst)){
                	SendMessage(clsMessage.bootSelfCheckError , objRst.strMessage);
                }else{
                	SendMessage(clsMessage.changeWaitText,"请稍候，正在检测App版本... ...");
                	if(!TestVersion(objRst)){
                		SendMessage(clsMessage.bootSelfCheckError , objRst.strMessage);
                	}else{
                		// openpage dismisses the self-check dialog and loads this URL in objMain.
                		SendMessage(clsMessage.openpage , "http://www.sample-store.example");
                	}
                }
            }
   }
   
    private boolean TestNetwork(clsValue objRst){
    	boolean blnOk = false;
    	
    	try {
            // Any exception ends with the shutdown message, including a missing active network
            // (null NetworkInfo).
            ConnectivityManager objConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo objNetworkInfo = objConnectivityManager.getActiveNetworkInfo();
            if(!objNetworkInfo.isAvailable()){
            	objRst.strMessage = "1.网络失败";
            }else{             	
               blnOk = true;
            }
    	} catch (Exception e) {
    	   objRst.strMessage = "App检测到网络故障,即将关闭... ...";
    	}
    	
    	return blnOk;
    }
   
   private boolean GetAppParameter(clsValue objRst) {
		try {
			// The package name is stored in clsRun before clsRun.getAppParameter runs; that call's
			// result is this method's result.
			clsRun.strPackageName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName;
		} catch (Exception ex) {
			objRst.blnRst = false;
			objRst.strMessage = ex.getMessage() + "(" + Arrays.toString(ex.getStackTrace()) + ")";
			return false;
		}
		return clsRun.getAppParameter(objRst);
	}
   
   // downloads and opens the newer APK when the server reports a higher version
   private boolean TestVersion(clsValue objRst){
	   boolean blnRst = false;
	   try{
		   // Compares the server's strVersion string with the local one using String.compareTo,
		   // and downloads only when the server's string sorts after the local one.
		   if(clsRun.objParameter.strVersion.compareTo(clsRun.strVersion) > 0){
		      int lngReadLength = 0;
		      int lngDownedFileLength = 0;
		      URL objUrl = null;
		      // The file name is the last "/" segment of the update URL; for example
		      // ".../app/store.apk" is saved as store.apk under SampleStoreDownloads on external
		      // storage.
		      String[] strFileNames = clsRun.objParameter.strAppUpdateAPK.split("/");
		      String strFilesName = strFileNames[strFileNames.length -1];
		      String strPath = Environment.getExternalStorageDirectory() + "/SampleStoreDownloads";
		      File objFile = new File(strPath);
		      if(!objFile.exists()){
		          objFile.mkdir();
		      }
		      strFilesName = strPath + "/" + strFilesName;
		      objFile = new File(strFilesName);
		      // An old copy is deleted first. If the delete fails, the method returns false with
		      // an error, so the self-check exits.
		      if(objFile.exists()){
		    	  if(!objFile.delete()){
		    		  objRst.blnRst = false;
		    		  objRst.strMessage = "更新错误";
		    		  return blnRst;
		    	  }
		      }
		      objUrl = new URL(clsRun.objParameter.strAppUpdateAPK);
		      URLConnection connection = objUrl.openConnection();
		      InputStream objStream = connection.getInputStream();
		      OutputStream objOutputStream = new FileOutputStream(strFilesName);
		      // Reads in 51200-byte chunks.
		      byte[] bys = new byte[1024 * 50];
		      int FileLength = connection.getContentLength();
		      SendMessage(clsMessage.changeWaitText,"升级文件长度：" + FileLength + "... ..."); 
		      while(true){
		    	  lngReadLength = objStream.read(bys);
		    	  if(lngReadLength == -1){
		    		  break;
		    	  }
		    	  objOutputStream.write(bys,0,lngReadLength);
		    	  lngDownedFileLength += lngReadLength;
		    	  // Progress is downloaded over total; for example 102400 of 409600 bytes shows
		    	  // 25%.
		    	  SendMessage(clsMessage.changeWaitText,"请稍后，文件下载完成" + (int)(((double)lngDownedFileLength / FileLength) * 100) + "%... ...");
		    	  // The pause runs on the self-check thread, so it slows only the download, not
		    	  // the UI.
		    	  Thread.sleep(500);
		      }
		      objOutputStream.close();
		      objStream.close();
		      objFile = new File(strFilesName);		      
		      Intent objApp = new Intent();
		      objApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		      objApp.setAction(android.content.Intent.ACTION_VIEW);
		      objApp.setDataAndType(Uri.fromFile(objFile), "application/vnd.android.package-archive");
		      startActivity(objApp);	
		      
		      // After the installer is started this still returns false. BootSelfCheck then sends
		      // bootSelfCheckError, which dismisses the dialog and exits the app.
		      objRst.blnRst = false;
		      objRst.strMessage = "更新版本";
		      return blnRst;
		   }else{
			   blnRst = true;
		   }		   		   
	   }catch (Exception ex) {
			objRst.blnRst = false;
			objRst.strMessage = ex.getMessage() + "(" + Arrays.toString(ex.getStackTrace()) + ")";
	   }
	   return blnRst;
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event){ 
	   // Back and Home open the exit confirmation instead of the default handling; super is not
	   // called for these keys.
	   if((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)){
		   SendMessage(clsMessage.exitApp , "你将要退出APP，确认？");
		   return false;
	   }else{
		   return super.onKeyDown(keyCode, event); 
	   }	   
   }

}
