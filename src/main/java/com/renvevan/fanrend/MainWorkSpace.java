/*
 * Shows one menu entry's web page in a WebView and, when the user confirms leaving, returns that
 * entry's index to the caller. The activity reads lngMenuID and strHtmlName from the launching
 * Intent, appends the page name to clsRun.objParameter.strWebSite and loads the result. Load
 * events from the WebView clients and calls from page script through the objAndroid bridge all
 * become Messages for objHandler. The handler shows or dismisses a wait dialog, updates the status
 * bar, shows alerts, or hands a URL to the system browser. The wait dialog depends on order: a
 * page-start message must create objWait before the page-finish message dismisses it.
 */
package com.renvevan.fanrend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Arrays;

public class MainWorkSpace extends Activity{
    //模块内的对象
    private WebView objMain = null;  
    /**
     * A new dialog is created for each page start and dismissed on page finish.
     */
    private ProgressDialog objWait = null;
    
    /**
     * Index into clsRun.lstMenus, taken from the Intent; it names the page in titles and is
     * returned so MainControl can name the menu.
     */
    private int lngMenuID = 0;
    private String strHtmlFile = "";
    private String strURL = "";
    
    //消息处理程序
    private Handler objHandler = new Handler(){
        // Every message here carries a String in obj, "" for the load events, so toString always
        // has an object to work on.
        public void handleMessage(Message msg){
            //获取消息文本
            String strMessage = msg.obj.toString().trim();
            
            //根据消息ID分类处理：17 确认返回，1 状态栏消息，8 开始加载页面，11 脚本消息，9 页面加载完成，12 打开浏览器
            switch (msg.what){
            // In this activity exitApp only asks for confirmation; the activity finishes only
            // through the dialog's return button.
            case clsMessage.exitApp:
                ShowMessage(strMessage,true);
                break;
            case clsMessage.showTextMessage:
                ShowStatusMessage(strMessage);
                break;
            case clsMessage.loadPageStart:
                // The incoming text is replaced by a wait line built from the current menu's
                // title.
                strMessage = "请稍后，正在加载：" + clsRun.lstMenus.get(lngMenuID).NTitle;
                ShowWaitMessage(clsRun.objParameter.strTitle,strMessage);
                break;
            case clsMessage.pagealert:
                ShowMessage(strMessage,false);
                break;
            case clsMessage.loadPageFinish:
                // Messages are handled in the order they were sent, so a page's start message,
                // which creates objWait, is processed before its finish.
                objWait.dismiss();
                break;
            case clsMessage.openpage:
                // This path leaves the app entirely; see OpenWebPage.
                OpenWebPage(strMessage);
                break;
            }
        }
    };

    //初始化窗体
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainworkspace);

        //读取参数
        clsValue objRst = new clsValue();
        // On failure the error text goes to the status bar and no page is loaded.
        if (!LoadProxy(objRst)){
            SendMessage(clsMessage.showTextMessage, objRst.strMessage);
        }
    }
    
    //打开系统浏览器
    private void OpenWebPage(String strWebPage){
        Uri uri = Uri.parse(strWebPage);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
        
        //关闭最前面的程序
        Intent intent = new Intent(Intent.ACTION_MAIN);  
        intent.addCategory(Intent.CATEGORY_HOME);  
        startActivity(intent); 
        // After handing the URL to the browser and bringing the home screen forward, System.exit
        // ends this app's process.
        System.exit(0);  
    }


    
    //显示状态栏消息
    private void ShowStatusMessage(String strMessage){
        ((TextView)findViewById(R.id.mwstatustitle)).setText(strMessage);
    }
    
    //发送消息
    private void SendMessage(int lngMessageID, String strMessage){
        Message objMessage = new Message();
        objMessage.what = lngMessageID;
        objMessage.obj = strMessage;
        // The message is queued, so it is handled after the caller returns.
        objHandler.sendMessage(objMessage);
    }
    private void SendMessage(int lngMessageID, int lngAttach, String strMessage){
        Message objMessage = new Message();
        objMessage.what = lngMessageID;
        objMessage.arg1 = lngAttach;
        objMessage.obj = strMessage;
        objHandler.sendMessage(objMessage);
    }
    
    //显示消息弹出框
    private void ShowMessage(String strInfo, boolean CloseForm){
        // true gives the return/cancel pair used for leaving; false gives the single button used
        // for page alerts.
        if (CloseForm){
            new AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_launcher)
            .setTitle(clsRun.strTitle)
            .setMessage(strInfo)
            .setPositiveButton("返回",new clsMessageBoxCloseOK())
            .setNegativeButton("放弃",new clsMessageBoxCloseNO())
            .show(); 
        } else {
            new AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_launcher)
            .setTitle(clsRun.strTitle)
            .setMessage(strInfo)
            .setNegativeButton("确定",new clsMessageBoxCloseNO())
            .show(); 
        }
    }
    
    private class clsMessageBoxCloseNO implements DialogInterface.OnClickListener{
        public void onClick(DialogInterface dialog, int which){
            dialog.dismiss();
        }
    }
    private class clsMessageBoxCloseOK implements DialogInterface.OnClickListener{
        public void onClick(DialogInterface dialog, int which){
            dialog.dismiss();
            Intent objIntent = new Intent().setAction("");
            // MainControl.onActivityResult reads this extra and uses it as an index into
            // clsRun.lstMenus.
            objIntent.putExtra("lngMenuID", lngMenuID);
            setResult(clsPopActivity.mainWorkSpaceResult,objIntent);
            finish();
        }
    }
    
    //显示等待弹出框
    private void ShowWaitMessage(String strTitle, String strMessage){
        //重定向时页面会再次开始加载：先关闭前一个等待框
        if (objWait != null){
            objWait.dismiss();
        }

        //创建ProgressDialog对象
        objWait = new ProgressDialog(this);

        //设置进度条风格，风格为圆形，旋转的
        objWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        
        //设置图标
        objWait.setIcon(R.drawable.ic_launcher);

        //设置ProgressDialog 标题
        objWait.setTitle(strTitle);

        //设置ProgressDialog 提示信息
        objWait.setMessage(strMessage);

        //设置ProgressDialog 的进度条是否不明确
        objWait.setIndeterminate(false);

        //设置ProgressDialog 是否可以按退回键取消
        objWait.setCancelable(false);
        
        //让ProgressDialog显示
        objWait.show();
    }

    //读取系统参数
    private boolean LoadProxy(clsValue objRst){
        try {
            if (InitComponent(objRst)){
                return true;
            } else {
                return false;
            }
        } catch (Exception ex){
            objRst.blnRst = false;
            objRst.strMessage = ex.getMessage() + "(" + Arrays.toString(ex.getStackTrace()) + ")";
            return false;
        }
    }
    
    private boolean InitComponent(clsValue objRst){
        try {
            //连接窗体内部控件并进行初始化设置
            objMain = (WebView) findViewById(R.id.axFanRenMain);
            WebSettings webSettings = objMain.getSettings();  
            // JavaScript must be enabled for page scripts and for the objAndroid bridge to run.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");   
            // The WebViewClient keeps same-site links inside and reports load start and finish;
            // the chrome client catches alert().
            objMain.setWebViewClient(new clsWebViewClient());
            objMain.setWebChromeClient(new clsWebChromeClient());
            
            //加载javascript->android接口控制类
            objMain.addJavascriptInterface(new clsJavaScript(),"objAndroid");
            
            //获取需要加载的HTML页面名称
            Intent objIntent = this.getIntent();
            // A missing extra falls back to 0, the first menu.
            lngMenuID = objIntent.getIntExtra("lngMenuID",0);
            strHtmlFile = objIntent.getStringExtra("strHtmlName");
            // For example, a site address "S/" and strHtmlName "menu.html?U01" produce
            // "S/menu.html?U01".
            strURL = clsRun.objParameter.strWebSite + strHtmlFile;
            
            //设置底部栏
            ((TextView)findViewById(R.id.mwmaintitle)).setText(clsRun.lstMenus.get(lngMenuID).NTitle);
            // The home view asks the same leave question that Back does.
            findViewById(R.id.mwmainhome).setOnClickListener(new clsShowHome(this,objHandler));
            
            //加载指定的页面
            objMain.loadUrl(strURL);
            return true;
        } catch (Exception ex){
            objRst.blnRst = false;
            objRst.strMessage = ex.getMessage() + "(" + Arrays.toString(ex.getStackTrace()) + ")";
            return false;
        }
    }

    
    //处理返回和HOME键的替代方案
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back or Home posts a confirmation instead of leaving; the result is returned only from
        // the dialog.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)){            
            //发送确认退出消息
            SendMessage(clsMessage.exitApp,"确认退出：" + clsRun.lstMenus.get(lngMenuID).NTitle + " 返回首页？");
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // super.onKeyDown is skipped for these keys, so the default Back handling does not finish
        // the activity.
        return false;
    }

    //自定义类
    //javascript接口控制类
    private final class clsJavaScript {
        public void ShowStatusMessage(final String strMessage) {
            // Bridge methods are called on a WebView thread, not the main thread. post moves the
            // work onto the Handler's thread, and SendMessage then queues a second message, so the
            // screen changes two loop passes later.
            objHandler.post(new Runnable(){
                public void run(){
                    SendMessage(clsMessage.showTextMessage,strMessage);
                }
            });
        }
        
        public void ShowJavascriptMessage(final String strMessage){
            objHandler.post(new Runnable(){
                public void run(){
                    SendMessage(clsMessage.pagealert,strMessage);
                }
            });
        }
        
        /**
         * Page script can send a URL to the system browser this way, which also ends the app
         * through OpenWebPage.
         */
        public void OpenJavascriptPage(final String strMessage){
            objHandler.post(new Runnable(){
                public void run(){
                    SendMessage(clsMessage.openpage,strMessage);
                }
            });
        }
    }
    
    //激活网页脚本中的弹出窗口
    private final class clsWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            // The alert text also goes to the status bar; the default return of super lets the
            // WebView show its own alert dialog as well.
            SendMessage(clsMessage.showTextMessage,message);
            return super.onJsAlert(view, url, message, result);
        }        
    }
    
    //重写WebViewClient类
    private class clsWebViewClient extends WebViewClient {      
    	@Override      
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {      
    		// A plain prefix match decides: with site "S/", "S/a.html" stays in this WebView and
    		// "T/b.html" goes to the system browser.
    		if (url.startsWith(clsRun.objParameter.strWebSite)){
    			view.loadUrl(url);// 本站的网页在当前WebView中加载
    		} else {
    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));// 站外的网页交给系统浏览器，不带javascript接口
    		}
    		// Returning true stops the WebView from loading the URL itself; same-site pages load
    		// only through the loadUrl call above.
    		return true;// 表示当前WebView已处理打开新网页的请求
    	}
    	@Override 
    	public void onPageStarted(WebView view, String url, Bitmap favicon) { 
    		// This fires for every load that starts in this WebView, so one visit can produce
    		// several start messages.
    		SendMessage(clsMessage.loadPageStart,""); 
    		super.onPageStarted(view, url, favicon); 
        } 
        @Override 
        public void onPageFinished(WebView view, String url) { 
            SendMessage(clsMessage.loadPageFinish,""); 
            super.onPageFinished(view, url); 
        }  
    }                
    
    //显示主页面
    private class clsShowHome implements View.OnClickListener{
        //全局变量对象
        private Context objContext = null;
        private Handler objHandler = null;
        
        //初始化
        public clsShowHome(Context _objContext, Handler _objHandler){
            objContext = _objContext;
            objHandler = _objHandler;
        }
        
        /**
         * This calls the activity's SendMessage, so the confirmation goes through the activity's
         * own objHandler.
         */
        @Override
        public void onClick(View v){
            //发送退出消息
            SendMessage(clsMessage.exitApp,"确认退出：" + clsRun.lstMenus.get(lngMenuID).NTitle + " 返回首页？");
        }
    }
}
