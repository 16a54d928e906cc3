/*
 * 替代品：ksoap2-android 在这里没有可用的仓库，此文件只保留 clsRun 用到的成员。
 * SOAP 信封：请求体 bodyOut，应答体 bodyIn。
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;// SOAP 1.1
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	public Object bodyOut;// 请求（SoapObject）
	/**
	 * Holds only the result text in this stub, whereas in ksoap2 bodyIn holds the parsed body
	 * object.
	 */
	public Object bodyIn;// 应答结果元素的文本，无应答时为 null

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
