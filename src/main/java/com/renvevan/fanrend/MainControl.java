/*
 * Shows a grid of menu entries held in the shared clsRun.lstMenus list and opens the chosen
 * entry's page in MainWorkSpace. Grid taps, dialog buttons and startup errors are not acted on
 * directly: they post a Message to objHandler, whose switch on msg.what sends the work to the
 * status bar, the workspace launcher or exitApp. onCreate must run InitComponent (through
 * LoadProxy) before the adapter is attached, because that is where lstMenus gets its GridView. The
 * adapter keeps no data of its own; every read and write goes to clsRun.lstMenus, which other code
 * sees as well.
 */
package com.renvevan.fanrend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class MainControl extends Activity{
	//模块内对象
	private ProgressDialog objWait = null;
	/**
	 * Bound to the layout's GridView only in InitComponent, so it stays null until onCreate has
	 * run that method.
	 */
	private GridView lstMenus = null;
	/**
	 * Replaced in onCreate once initialisation succeeds; both instances read the same
	 * clsRun.lstMenus, so whichever one is attached shows the same entries.
	 */
	private clsMenuListAdapter objAdapter = new clsMenuListAdapter();

	//定义主窗体内的消息处理程序
	private Handler objHandler = new Handler(){
		// Every SendMessage call in this class stores a String in obj, the empty string included,
		// so the toString call always has an object to work on.
		public void handleMessage(Message msg){
		    //获取消息文本
		    String strMessage = msg.obj.toString().trim();

		    //根据消息ID分类处理：1 状态栏消息，10 加载工作区，17 退出程序
		    switch (msg.what){
		    case clsMessage.showTextMessage:
		        ShowStatusMessage(strMessage);
		        break;
		    case clsMessage.exitApp:
		        exitApp();
		        break;
		    case clsMessage.startMainWorkSpace:
		        // arg1 carries the grid position chosen in clsClickMenuItem and the string carries
		        // that entry's page name.
		        StartMainWorkSpace(msg.arg1, strMessage);
		        break;
		    default:
		        break;
		    }
		}
	};
	
	//加载工作区
	private void StartMainWorkSpace(int lngMenuID, String strFileName){
	    //构造需要加载的页面地址
	    String strHtmlName = strFileName + "?" + clsRun.objParameter.strUserCode; 
        
        //启动新的窗体来加载HTML页面
        Intent objIntent = new Intent();
        // MainWorkSpace reads both extras back under these exact keys, so a key renamed here must
        // be renamed there too. For example, page name "menu.html" and user code "U01" give
        // "menu.html?U01", which MainWorkSpace appends to the site address.
        objIntent.putExtra("lngMenuID", lngMenuID);
        objIntent.putExtra("strHtmlName", strHtmlName);
        objIntent.setClass(MainControl.this, MainWorkSpace.class);
        // The child's result arrives in onActivityResult, which handles every result the same way
        // without looking at this request code.
        startActivityForResult(objIntent, clsPopActivity.mainWorkSpace);
	}

    //窗体初始化
	@Override
	protected void onCreate(Bundle savedInstanceState){
	    //调用父类
		super.onCreate(savedInstanceState);
		// The layout must be set before InitComponent looks up views by id, otherwise findViewById
		// returns null and initialisation fails.
		setContentView(R.layout.maincontrol);
		// Disk and network access on the main thread is only logged under this policy, not
		// blocked.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
        // penaltyDeath makes a leaked SQLite object end the process instead of only being logged.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());

		//获取控制变量
	    clsValue objRst = new clsValue();
        // On failure, LoadProxy fills objRst.strMessage with the exception text and stack trace,
        // and that text is shown in place of the menu.
        if (LoadProxy(objRst)){
            //从全局变量中读取菜单列表
            objAdapter = new MainControl.clsMenuListAdapter();
            // The adapter is attached before it is filled, so the notifyDataSetChanged inside
            // addItems redraws a grid that already uses it.
            lstMenus.setAdapter(objAdapter);
            // Passing clsRun.lstMenus writes the list back onto itself; the visible effect is the
            // refresh that addItems triggers.
            objAdapter.addItems(clsRun.lstMenus);
        } else {  
            // The error is posted, not shown directly, so the status text is set only after
            // onCreate has returned.
            SendMessage(clsMessage.showTextMessage, objRst.strMessage);
        }
	}
	
	//加载菜单
	public boolean onCreateOptionsMenu(Menu menu){
	    // Each button becomes an options item whose id and sort order both come from FMemberID,
	    // all inside the group clsRun.lngButtonGroupID.
	    for (int i=0;i<clsRun.lstButtons.size(); i++){
	        //生成按钮菜单
	        menu.add(clsRun.lngButtonGroupID, (int)clsRun.lstButtons.get(i).FMemberID, (int)clsRun.lstButtons.get(i).FMemberID, 
	                clsRun.lstButtons.get(i).FName).setIcon(R.drawable.backgroundbutton);
	    }
	    //返回结果
	    return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item){
	    // Selections get no handling of their own here; the framework default decides the outcome.
	    item.getGroupId();
	    return super.onOptionsItemSelected(item);
	}	
	
	//处理返回和HOME键的替代方案
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back, and Home wherever it reaches the activity, opens the exit confirmation instead of
        // leaving at once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)){
            //发送确认退出消息
            ShowMessage("即将退出：" + clsRun.strTitle + " 确认？",true);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // super.onKeyDown is skipped for these keys, so the default Back handling does not finish
        // the activity; only the dialog's exit button leaves.
        return false;
    }
    
    //子窗体返回消息处理
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // data is the Intent that MainWorkSpace passes to setResult; a missing extra falls back to
        // 0, the first menu's index.
        int lngMenuID = data.getIntExtra("lngMenuID",0);
        // The returned id is used as an index into clsRun.lstMenus, matching the grid position
        // sent when the workspace was opened.
        SendMessage(clsMessage.showTextMessage, "已经成功从：" + clsRun.lstMenus.get(lngMenuID).NTitle + " 返回");
    }

    //自定义类，主窗体内的函数
    private class clsClickMenuItem implements AdapterView.OnItemClickListener{
        //定义上下文对象
        private Context objContext = null;
        private Handler objHandler = null;
        
        //初始化
        public clsClickMenuItem(Context _objContext, Handler _objHandler){
            objContext = _objContext;
            objHandler = _objHandler;
        }

        //用户点击了菜单项
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
        		long id){
            //首先获取需要加载的HTML页面名称
            String strFileName = clsRun.lstMenus.get(position).NPageName;
            // The grid position doubles as the menu id because getItemId returns the index. For
            // example, tapping the third cell sends arg1 = 2 and that entry's NPageName.
            SendMessage(clsMessage.startMainWorkSpace, position, strFileName);
        }
    }
    
    //菜单列表的邻接器
    public class clsMenuListAdapter extends BaseAdapter{
        //多项操作
        public List<clsMenu> getItemObjects(){
            // Returns the shared list itself, so the caller's changes reach the grid only after
            // notifyDataSetChanged.
            return clsRun.lstMenus;
        }
        
        public clsMenu getItemObject(int lngIndex){
            return clsRun.lstMenus.get(lngIndex); 
        }
        
        public void addItems(List<clsMenu> _lstItems)
        {
            // Replaces the shared reference instead of appending, so every other reader of
            // clsRun.lstMenus sees the new list.
            clsRun.lstMenus = _lstItems;
            notifyDataSetChanged();
        }
        
        public void addItem(clsMenu objItem){
            clsRun.lstMenus.add(objItem);
            notifyDataSetChanged();
        }
        
        //删除选定的项目
        public void remove(int lngIndex){
            // A negative index is ignored; an index past the end still reaches List.remove, which
            // throws IndexOutOfBoundsException.
            if (lngIndex >= 0){
                clsRun.lstMenus.remove(lngIndex);
                notifyDataSetChanged();
            }
        }
        
        //删除所有的项目
        public void removeAll(){
            // Clearing the shared list also empties it for every other reader of clsRun.lstMenus.
            clsRun.lstMenus.clear();
            notifyDataSetChanged();
        }

        //获取条目数
        @Override
        public int getCount() {
            // The size is read live from the shared list on each call, so outside changes count
            // once the grid is refreshed.
            return clsRun.lstMenus.size();
        }

        @Override
        public Object getItem(int lngIndex) {
        	return clsRun.lstMenus.get(lngIndex);
        }

        @Override
        public long getItemId(int lngIndex){
        	// Position and id are the same number, which lets the click handlers use the position
        	// directly as a menu index.
        	return lngIndex;
        }

        //显示每一项详细信息
        @Override
        public View getView(int lngIndex, View convertView, ViewGroup parent){
            String strWebSite = clsRun.objParameter.strWebSite +"Images/";
            
            //获取每一项菜单对象
        	View view = LayoutInflater.from(getApplicationContext()).
        		inflate(R.layout.mainmenuitem, null);
        	// A fresh row view is inflated on every call and convertView is not reused. Any
        	// exception while filling the row is swallowed, so the row is still returned showing
        	// the layout's default content.
        	try{
        		clsMenu objMenuItem = clsRun.lstMenus.get(lngIndex);
                TextView objMenuItemTitle = (TextView)view.findViewById(R.id.menuitemtitle);
                objMenuItemTitle.setText(objMenuItem.NTitle);
                ImageView objMenuItemMenu = (ImageView)view.findViewById(R.id.menuitemicon);
                // Only a bitmap already held by the menu entry is shown; nothing is downloaded
                // here.
                objMenuItemMenu.setImageBitmap(objMenuItem.objIcon);
        	} catch (Exception ex){
        	}
        	return view;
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
    	 * Clicks on the home view are received but cause no action.
    	 */
    	@Override
    	public void onClick(View v){
        }
    }
    
    //用户选择了一个菜单
    private class clsSelectMenuItem implements AdapterView.OnItemSelectedListener{
        //定义上下文对象
        private Context objContext = null;
        private Handler objHandler = null;
        
        //初始化
        public clsSelectMenuItem(Context _objContext, Handler _objHandler){
            objContext = _objContext;
            objHandler = _objHandler;
        }

        //用户选择了菜单项
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id){
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0){
        }
    }
    
    //用户滚动了菜单
    private class clsLoadMoreMenu implements AbsListView.OnScrollListener{
        //定义上下文对象
        private Context objContext = null;
        private Handler objHandler = null;
        
        //初始化
        public clsLoadMoreMenu(Context _objContext, Handler _objHandler){
            objContext = _objContext;
            objHandler = _objHandler;
        }

        //用户滚动了菜单项
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {     
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING://SCROLL_STATE_FLING:  滚动时手指放开 
                break;     
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE://SCROLL_STATE_IDLE: 滚动停止 
                break;     
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ://SCROLL_STATE_TOUCH_SCROLL: 手指拖到滚动 
                break; 
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount){
        }
    }
    
    //显示状态栏消息
    private void ShowStatusMessage(String strMessage){
        ((TextView)findViewById(R.id.axstatustitle)).setText(strMessage);
    }
    
    //发送消息
    private void SendMessage(int lngMessageID, String strMessage){
        Message objMessage = new Message();
        objMessage.what = lngMessageID;
        objMessage.obj = strMessage;
        // sendMessage queues the message, so it is handled on a later pass of the main loop, after
        // the caller returns, even when the caller is on the main thread.
        objHandler.sendMessage(objMessage);
    }
    /**
     * This overload carries an int in arg1 alongside the text; it is how the grid position reaches
     * StartMainWorkSpace.
     */
    private void SendMessage(int lngMessageID, int lngAttach, String strMessage){
        Message objMessage = new Message();
        objMessage.what = lngMessageID;
        objMessage.arg1 = lngAttach;
        objMessage.obj = strMessage;
        objHandler.sendMessage(objMessage);
    }
    
    //显示消息弹出框
    private void ShowMessage(String strInfo, boolean CloseForm){
        // true gives an exit/cancel pair that can end the app; false gives a single button that
        // only closes the dialog.
        if (CloseForm){
            new AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_launcher)
            .setTitle(clsRun.strTitle)
            .setMessage(strInfo)
            .setPositiveButton("退出",new clsMessageBoxCloseOK())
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
            // The exit goes through the handler, so exitApp runs on a later message, after the
            // dismissal has been processed.
            SendMessage(clsMessage.exitApp,"");
        }
    }
    
    //显示等待弹出框
    private void ShowWaitMessage(String strTitle, String strMessage){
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
    
    //获取网络图片
    private Bitmap returnBitMap(String url) throws IOException { 
        URL myFileUrl = null; 
   
        try { 
         myFileUrl = new URL(url); 
        } catch (MalformedURLException e) { 
         e.printStackTrace(); 
        } 
   
        HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection(); 
        conn.setDoInput(true); 
        // This is a blocking network call; the thread policy set in onCreate logs it when it runs
        // on the main thread.
        conn.connect(); 
        InputStream in = conn.getInputStream(); 
        // decodeStream returns null when the bytes are not a decodable image, so callers must
        // handle a null Bitmap.
        Bitmap bm = BitmapFactory.decodeStream(in); 
        in.close();
        return bm;
    } 
        
    //退出系统
    private void exitApp(){
        // The home screen is brought forward first; System.exit then ends the whole process,
        // including the state held in clsRun.
        Intent intent = new Intent(Intent.ACTION_MAIN);  
        intent.addCategory(Intent.CATEGORY_HOME);  
        startActivity(intent); 
        System.exit(0);
    }
    
    //读取参数
    private boolean LoadProxy(clsValue objRst){
        try {
            if (InitComponent(objRst)){
                return true;
            } else {
                return false;
            }
        } catch (Exception ex){
            objRst.blnRst = false;
            // For example, a NullPointerException with no message produces text beginning "null("
            // followed by the stack frames in square brackets.
            objRst.strMessage = ex.getMessage() + "(" + Arrays.toString(ex.getStackTrace()) + ")";
            return false;
        }
    }
    
    //初始化窗体控件
    private boolean InitComponent(clsValue objRst){
        try {
            //连接窗体内部控件并初始化
            lstMenus = (GridView)findViewById(R.id.axMenuList);
            // Every listener receives this activity and objHandler.
            lstMenus.setOnScrollListener(new clsLoadMoreMenu(this,objHandler));
            lstMenus.setOnItemClickListener(new clsClickMenuItem(this,objHandler));
            lstMenus.setOnItemSelectedListener(new clsSelectMenuItem(this,objHandler));
            
            // If the layout has no view with this id, findViewById returns null, and the resulting
            // exception is caught below and reported in the status bar.
            findViewById(R.id.axmainhome).setOnClickListener(new clsShowHome(this,objHandler));
            // objRst is left untouched on success, so blnRst keeps its initial value.
            return true;
        } catch (Exception ex){
            objRst.blnRst = false;
            objRst.strMessage = ex.getMessage() + "(" + Arrays.toString(ex.getStackTrace()) + ")";
            return false;
        }
    }
}
