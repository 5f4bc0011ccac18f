/*
 * Reads an update descriptor from an XML stream with a pull parser. It returns an UpdateInfo
 * filled from the version, description and apkurl elements.
 */
package com.yk.ysqxxw.tools;

import android.util.Xml;

import com.yk.ysqxxw.domain.UpdateInfo;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * 解析更新信息的XML
 */
public class UpdateInfoParser {
	public static UpdateInfo getUpdateInfo(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(is, "utf-8"); // 设置输入流 并指明编码方式

		// Stays null, and is returned as null, if the stream has no update element.
		UpdateInfo info = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {

			case XmlPullParser.START_TAG:
				// A second update element replaces the earlier object, so only the last one's
				// children survive.
				if (parser.getName().equals("update")) {
					info = new UpdateInfo(); // 创建info
				} else if (parser.getName().equals("version")) {
					// nextText reads the element's text and leaves the parser on its end tag,
					// which next() then steps past.
					info.setVersion(parser.nextText()); // 设置版本
				} else if (parser.getName().equals("description")) {
					info.setDescription(parser.nextText());// 设置描述
				} else if (parser.getName().equals("apkurl")) {
					info.setUrl(parser.nextText()); // 设置下载地址
				}
				break;
			}
			eventType = parser.next();
		}
		return info;
	}
}
