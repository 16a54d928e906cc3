/*
 * 替代品：ksoap2-android 在这里没有可用的仓库，此文件只保留 clsRun 用到的成员。
 * dotNet 为 true 时参数元素写在方法的命名空间里（.NET asmx 的要求）。
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet = false;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	// 应答中结果元素（XResponse/XResult）的文本，没有应答时为 null
	public Object getResult() {
		// Returns bodyIn unchanged, whereas ksoap2 returns the first property of the parsed body.
		return bodyIn;
	}
}
