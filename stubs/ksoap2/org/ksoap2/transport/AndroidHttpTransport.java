/*
 * 替代品：ksoap2-android 在这里没有可用的仓库，此文件只保留 clsRun 用到的成员。
 * 以 HTTP POST 发送 SOAP 1.1 请求，用 Android 的 XmlPullParser 读取应答。
 */
package org.ksoap2.transport;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AndroidHttpTransport {
	private final String strUrl;

	public AndroidHttpTransport(String url) {
		this.strUrl = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		envelope.bodyIn = null;
		// This stub ignores the envelope version and always writes the SOAP 1.1 namespace, whereas
		// ksoap2 chooses the namespace by version.
		byte[] aryRequest = writeRequest((SoapObject) envelope.bodyOut,
				envelope instanceof SoapSerializationEnvelope && ((SoapSerializationEnvelope) envelope).dotNet);

		HttpURLConnection objConnection = (HttpURLConnection) new URL(strUrl).openConnection();
		try {
			objConnection.setDoOutput(true);
			objConnection.setRequestMethod("POST");
			objConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			objConnection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			objConnection.setFixedLengthStreamingMode(aryRequest.length);
			OutputStream objOut = objConnection.getOutputStream();
			objOut.write(aryRequest);
			objOut.close();

			InputStream objIn = objConnection.getInputStream();// 非 2xx 应答（如 SOAP Fault）时抛出 IOException
			try {
				envelope.bodyIn = readResult(objIn);
			} finally {
				objIn.close();
			}
		} finally {
			objConnection.disconnect();
		}
	}

	private static byte[] writeRequest(SoapObject objRequest, boolean blnDotNet) throws IOException {
		StringWriter objWriter = new StringWriter();
		XmlSerializer objXml = Xml.newSerializer();
		objXml.setOutput(objWriter);
		objXml.startDocument("utf-8", null);
		objXml.setPrefix("soap", SoapEnvelope.ENV);
		objXml.startTag(SoapEnvelope.ENV, "Envelope");
		objXml.startTag(SoapEnvelope.ENV, "Body");
		objXml.setPrefix("", objRequest.namespace);
		objXml.startTag(objRequest.namespace, objRequest.name);
		String strChildSpace = blnDotNet ? objRequest.namespace : "";
		for (Map.Entry<String, Object> objEntry : objRequest.properties.entrySet()) {
			objXml.startTag(strChildSpace, objEntry.getKey());
			if (objEntry.getValue() != null) {
				objXml.text(objEntry.getValue().toString());
			}
			objXml.endTag(strChildSpace, objEntry.getKey());
		}
		objXml.endTag(objRequest.namespace, objRequest.name);
		objXml.endTag(SoapEnvelope.ENV, "Body");
		objXml.endTag(SoapEnvelope.ENV, "Envelope");
		objXml.endDocument();
		return objWriter.toString().getBytes("UTF-8");
	}

	// Body 的第一个子元素是 XResponse，它的第一个子元素是 XResult
	private static String readResult(InputStream objIn) throws IOException, XmlPullParserException {
		XmlPullParser objParser = Xml.newPullParser();
		objParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		objParser.setInput(objIn, null);
		int lngBodyDepth = -1;
		for (int lngEvent = objParser.next(); lngEvent != XmlPullParser.END_DOCUMENT; lngEvent = objParser.next()) {
			if (lngEvent != XmlPullParser.START_TAG) {
				continue;
			}
			if (lngBodyDepth < 0) {
				if ("Body".equals(objParser.getName()) && SoapEnvelope.ENV.equals(objParser.getNamespace())) {
					lngBodyDepth = objParser.getDepth();
				}
			} else if (objParser.getDepth() == lngBodyDepth + 2) {
				// Only the result element's plain text is read here, whereas ksoap2 builds
				// SoapObject and SoapPrimitive values from the body.
				return objParser.nextText();
			}
		}
		return null;
	}
}
