/*
 * Holds shared app state and calls the SOAP web service. getServiceData posts a method name with
 * string parameters to strApp and returns the result text, or null on any failure. getAppParameter
 * unwraps its reply through two Base64 layers. The outer layer decodes to a clsAjaxJson envelope,
 * whose strMessage decodes to clsApp JSON that replaces objParameter. getStringEncode reads a
 * plain envelope with no Base64 step. Each helper reads its input from, and reports through, one
 * clsValue.
 */
package com.renvevan.fanrend;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class clsRun {

	public final static String strLog = "FanRenApp";

	// 系统变量初始化
	public static String strTitle="示例科技有限公司";//软件商信息
	public static String strVersion="1.0.04";//软件版本信息

	/**
	 * Every getServiceData call posts to this endpoint, so changing it redirects all service
	 * calls.
	 */
	public static String strApp="http://service.example/webapp.asmx";//服务数据接口

	public static String strPackageName = "";//应用程序包名

	/**
	 * Sent as lngUserID by getAppParameter; it is a long here, while clsApp keeps an int.
	 */
	public static long lngUserID=0;//用户登录编号

	/**
	 * getAppParameter replaces this reference, so code holding the old instance keeps stale
	 * values.
	 */
	public static clsApp  objParameter=new clsApp();// 系统运行基本参数
	public static clsDeviceSize objDev = new clsDeviceSize();          
    public static List<clsMenu> lstMenus=new ArrayList<clsMenu>();//菜单列表
    public static List<clsButton> lstButtons=new ArrayList<clsButton>();//菜单对应的按钮或进库（出库）的设备列表
	public static final int lngButtonGroupID = 1;//菜单按钮选择分组号

	// 调用Web服务方法，返回结果的文本
	public static String getServiceData(String strMethodName, HashMap<String, Object> cllParams) {
		// The SOAP action is this namespace with the method name appended, e.g. the namespace
		// followed by getStringEncode.
		String strNameSpace = "http://tempuri.org/";

		String SOAP_ACTION = strNameSpace+strMethodName;

		SoapObject objRequest = new SoapObject(strNameSpace, strMethodName);

		SoapSerializationEnvelope objEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		objEnvelope.dotNet = true;

		if (cllParams != null) {
			if (cllParams.size() > 0){
				for (Map.Entry<String, Object> objEntry : cllParams.entrySet()) {
					// Each value is sent as its toString text, e.g. a long 5 goes as "5", so
					// values must be non-null.
					objRequest.addProperty(objEntry.getKey(), objEntry.getValue().toString());
				}
			}
		}

		objEnvelope.bodyOut = objRequest;
		

		AndroidHttpTransport objAndroidHttpTransport = new AndroidHttpTransport(strApp);
		// Transport and parse failures are logged and both become null, the same result as an
		// empty reply.
		try {
			objAndroidHttpTransport.call(SOAP_ACTION, objEnvelope);
		} catch (IOException ex) {
			Log.e(strLog,Log.getStackTraceString(ex));
			ex.printStackTrace();
			return null;//调用失败，没有应答
		} catch (XmlPullParserException ex) {
			Log.e(strLog,Log.getStackTraceString(ex));			
			ex.printStackTrace();
			return null;//应答无法解析
		}
		Object objTemp = objEnvelope.getResult();
		if (objTemp == null) {
			return null;//没有应答
		}
		return objTemp.toString();

	}


	/**
	 * Decodes objRst.strMessage from Base64 in place with the default charset and trims it, e.g.
	 * "aGk=" becomes "hi". On an exception, strMessage becomes the error text plus stack trace and
	 * the method returns false, with blnRst untouched.
	 */
	public static boolean getDeBase64(clsValue objRst) {
		try {
			//BASE64解密
	        byte[] aryEnBytes = objRst.strMessage.getBytes();
	        byte[] aryDeBytes = Base64.decodeBase64(aryEnBytes);
			String strText = new String(aryDeBytes).trim();

			objRst.strMessage = strText;
			return true;
		}catch (Exception ex) {
			objRst.strMessage = ex.getMessage() + "(" + Arrays.toString(ex.getStackTrace()) + ")" ;   
			return false;
		}
	}

	// 从服务端加载App运行参数到 objParameter
	public static boolean getAppParameter(clsValue objRst) {
		// The outcome is blnOk, not objRst.blnRst. On success, blnRst is never set true and
		// strMessage ends up holding the decoded clsApp JSON.
		boolean blnOk = false;
		String strJson = "";
		Type objBaseType = null;
		HashMap<String , Object> cllParams = null;
		try {
			cllParams = new HashMap<String , Object>();
			// The current clsRun.lngUserID is sent, so it must be set before this call.
			cllParams.put("lngUserID", clsRun.lngUserID);			
			
			strJson = clsRun.getServiceData("getAppParameter" , cllParams);
			if(strJson == null){
				objRst.blnRst = false;
				objRst.strMessage = "1.数据加载错误";
			}else{
				objRst.strMessage = strJson;
			    // On a decode failure, getDeBase64 has already written the error text, and false
			    // falls through to the return.
			    if(!clsRun.getDeBase64(objRst)){
				
			    }else{
			    	strJson = objRst.strMessage;
					// The first decoded layer is the clsAjaxJson envelope. When its blnRst is
					// false, its strMessage is passed back as the error.
					objBaseType = new TypeToken<clsAjaxJson>() {}.getType();
					GsonBuilder objGSonb = new GsonBuilder();
					Gson objGSon = objGSonb.create();
					clsAjaxJson objJson = objGSon.fromJson(strJson, objBaseType);
					if(objJson == null){
						objRst.blnRst = false;
						objRst.strMessage = "2.反序列化错误";
					}else if(!objJson.blnRst){
						objRst.blnRst = false;
						objRst.strMessage = objJson.strMessage;
					}else{
						 // The envelope's strMessage is itself Base64 and is decoded a second
						 // time.
						 objRst.strMessage = objJson.strMessage;
						 if(!clsRun.getDeBase64(objRst)){
								
						 }else{
						   	   strJson = objRst.strMessage;
							  objBaseType = new TypeToken<clsApp>() {}.getType();
							  GsonBuilder objGSonb1 = new GsonBuilder();	
							  Gson objGSon1 = objGSonb1.create();
							  // objParameter is replaced before the check. Gson gives null for
							  // empty input, which then reports message 3.
							  clsRun.objParameter = objGSon1.fromJson(strJson, objBaseType);
							  if(clsRun.objParameter == null){
								 objRst.blnRst = false;
								 objRst.strMessage = "3.反序列化错误";
							  }else{								
								 blnOk = true;								 
							  }
						 }
					}					
				}
			}
		} catch (Exception ex) {
			objRst.blnRst = false;
			objRst.strMessage = ex.getMessage() + "(" + Arrays.toString(ex.getStackTrace()) + ")";
		}
		return blnOk;
	}

	/**
	 * Asks the server to encode objRst.strMessage and writes the envelope's strMessage back in its
	 * place. Returns true on success, leaving blnRst as it was. A null reply or a server failure
	 * sets blnRst false.
	 */
	public static boolean getStringEncode(clsValue objRst) {
		try {
			//请求服务端加密字符串
			String strServiceName="getStringEncode";

			HashMap<String, Object> cllParams = new HashMap<String, Object>();
			cllParams.put("strSource",objRst.strMessage);

			String strJson = getServiceData(strServiceName, cllParams);
			if(strJson == null ) {
				objRst.blnRst=false;
				objRst.strMessage="数据加密错误";
				return false;
			}
			

			Type objBaseType = new TypeToken<clsAjaxJson>(){}.getType();
			GsonBuilder objGSonb = new GsonBuilder();
			Gson objGSon = objGSonb.create();
			clsAjaxJson objJson=objGSon.fromJson(strJson, objBaseType);
			if (objJson == null){	
				objRst.blnRst=false;
				objRst.strMessage="数据加密成功后解析错误";
				return false;	
			}

			if (!objJson.blnRst){
				objRst.blnRst=false;
				objRst.strMessage=objJson.strMessage;
				return false;	
			}

			objRst.strMessage=objJson.strMessage;
			return true;
		}catch (Exception ex) {
			// Malformed JSON or other exceptions overwrite strMessage with the error and stack
			// trace but leave blnRst unchanged.
			objRst.strMessage = ex.getMessage() + "(" + Arrays.toString(ex.getStackTrace()) + ")" ;   
			return false;
		}
	}

}
