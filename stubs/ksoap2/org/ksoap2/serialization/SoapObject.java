/*
 * 替代品：ksoap2-android 在这里没有可用的仓库，此文件只保留 clsRun 用到的成员。
 * 一次 Web 服务方法调用：方法所在命名空间、方法名和按顺序的参数。
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {
	public final String namespace;
	public final String name;
	/**
	 * In this stub a repeated name overwrites the earlier value in place, whereas ksoap2 keeps
	 * every property that is added.
	 */
	public final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.put(name, value);
		return this;
	}
}
