/*
 * 替身：Web 服务 webapp.asmx 和它的网站，本机 127.0.0.1 上的 JDK HTTP 服务器。
 * POST /webapp.asmx 按 SOAP 1.1 回答 App 调用的五个方法，答案由 webapp.json 查得；
 * 其余 GET 路径返回 site/ 下的文件（菜单图标 Images/、菜单页面、升级 APK）。
 */
package webapp;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebAppServer {
	public static final File DATA = new File("stubs/service/webapp/webapp.json");
	public static final File SITE = new File("stubs/service/webapp/site");
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final HttpServer objServer;
	private final JsonObject objData;
	private final Gson objGson = new Gson();

	private WebAppServer(int lngPort, File objDataFile) throws IOException {
		objData = JsonParser.parseString(new String(Files.readAllBytes(objDataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		objServer = HttpServer.create(new InetSocketAddress("127.0.0.1", lngPort), 0);
		objServer.createContext("/", this::handle);
		objServer.start();
	}

	// 端口为 0 时取一个空闲端口
	public static WebAppServer start(int lngPort, File objDataFile) throws IOException {
		return new WebAppServer(lngPort, objDataFile);
	}

	public String getSite() {
		return "http://127.0.0.1:" + objServer.getAddress().getPort() + "/";
	}

	public String getServiceUrl() {
		return getSite() + "webapp.asmx";
	}

	public void stop() {
		objServer.stop(0);
	}

	private void handle(HttpExchange objExchange) throws IOException {
		try {
			if ("POST".equals(objExchange.getRequestMethod()) && objExchange.getRequestURI().getPath().endsWith("/webapp.asmx")) {
				answerSoap(objExchange);
			} else {
				File objFile = new File(SITE, objExchange.getRequestURI().getPath());
				if (objFile.isFile()) {
					send(objExchange, 200, Files.readAllBytes(objFile.toPath()));
				} else {
					send(objExchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		} finally {
			objExchange.close();
		}
	}

	private void answerSoap(HttpExchange objExchange) throws IOException {
		String strMethod;
		Map<String, String> cllParams = new HashMap<>();
		try {
			DocumentBuilderFactory objFactory = DocumentBuilderFactory.newInstance();
			objFactory.setNamespaceAware(true);
			Element objBody = (Element) objFactory.newDocumentBuilder().parse(objExchange.getRequestBody())
					.getElementsByTagNameNS(ENV, "Body").item(0);
			Element objCall = firstElement(objBody);
			strMethod = objCall.getLocalName();
			for (Element objParam = firstElement(objCall); objParam != null; objParam = nextElement(objParam)) {
				cllParams.put(objParam.getLocalName(), objParam.getTextContent());
			}
		} catch (Exception ex) {
			sendFault(objExchange, "bad request: " + ex);
			return;
		}
		String strResult = answer(strMethod, cllParams);
		if (strResult == null) {
			sendFault(objExchange, "unknown method " + strMethod);
			return;
		}
		String strXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
				+ "<" + strMethod + "Response xmlns=\"http://tempuri.org/\"><" + strMethod + "Result>" + escape(strResult)
				+ "</" + strMethod + "Result></" + strMethod + "Response></soap:Body></soap:Envelope>";
		objExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		send(objExchange, 200, strXml.getBytes(StandardCharsets.UTF_8));
	}

	// 各方法的答案，方法不存在时为 null
	private String answer(String strMethod, Map<String, String> cllParams) {
		switch (strMethod) {
		case "getAppParameter": {
			JsonObject objApp = objData.getAsJsonObject("app").deepCopy();
			objApp.addProperty("strWebSite", getSite());
			objApp.addProperty("strAppUpdateAPK", getSite() + objApp.get("strAppUpdateAPK").getAsString());
			return base64(ajax(true, base64(objApp.toString()), 0));
		}
		case "appLogonSystem": {
			JsonObject objUser = findUser("strCode", cllParams.get("strCode"));
			if (objUser == null) {
				return ajax(false, "登录代码不存在", 0);
			}
			if (!objUser.get("strPass").getAsString().equals(cllParams.get("strPass"))) {
				return ajax(false, "登录密码错误", 0);
			}
			return ajax(true, objUser.get("strName").getAsString(), objUser.get("lngUserID").getAsInt());
		}
		case "getAppMenu":
			return records("menus", "NMenuID", cllParams.get("lngUserID"));
		case "getAppButton":
			return records("buttons", "FMemberID", cllParams.get("lngUserID"));
		case "getStringEncode":
			return ajax(true, base64(String.valueOf(cllParams.get("strSource"))), 0);
		default:
			return null;
		}
	}

	private JsonObject findUser(String strKey, String strValue) {
		for (JsonElement objUser : objData.getAsJsonArray("users")) {
			if (objUser.getAsJsonObject().get(strKey).getAsString().equals(strValue)) {
				return objUser.getAsJsonObject();
			}
		}
		return null;
	}

	// 用户名下的菜单或按钮记录（JSON 数组），按用户记录里的编号顺序
	private String records(String strTable, String strIdKey, String strUserID) {
		JsonArray aryRst = new JsonArray();
		JsonObject objUser = findUser("lngUserID", strUserID);
		if (objUser != null) {
			for (JsonElement objId : objUser.getAsJsonArray(strTable)) {
				for (JsonElement objRecord : objData.getAsJsonArray(strTable)) {
					if (objRecord.getAsJsonObject().get(strIdKey).equals(objId)) {
						aryRst.add(objRecord);
					}
				}
			}
		}
		return aryRst.toString();
	}

	private String ajax(boolean blnRst, String strMessage, int lngRst) {
		JsonObject objJson = new JsonObject();
		objJson.addProperty("blnRst", blnRst);
		objJson.addProperty("strMessage", strMessage);
		objJson.addProperty("lngRst", lngRst);
		return objGson.toJson(objJson);
	}

	private static String base64(String strText) {
		return Base64.getEncoder().encodeToString(strText.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String strText) {
		return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Element firstElement(Node objParent) {
		Node objNode = objParent.getFirstChild();
		while (objNode != null && objNode.getNodeType() != Node.ELEMENT_NODE) {
			objNode = objNode.getNextSibling();
		}
		return (Element) objNode;
	}

	private static Element nextElement(Node objNode) {
		do {
			objNode = objNode.getNextSibling();
		} while (objNode != null && objNode.getNodeType() != Node.ELEMENT_NODE);
		return (Element) objNode;
	}

	private void sendFault(HttpExchange objExchange, String strText) throws IOException {
		String strXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><soap:Fault>"
				+ "<faultcode>soap:Client</faultcode><faultstring>" + escape(strText) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
		objExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		send(objExchange, 500, strXml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange objExchange, int lngCode, byte[] aryBody) throws IOException {
		objExchange.sendResponseHeaders(lngCode, aryBody.length);
		try (OutputStream objOut = objExchange.getResponseBody()) {
			objOut.write(aryBody);
		}
	}
}
