/*
 * Parses a menu XML stream with a pull parser into a list of MenuClass objects, one for each Menu
 * element, filling each from its image and text child elements.
 */
package net.torverex.android.singlezone.library.util;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.torverex.android.singlezone.library.entity.MenuClass;

import org.xmlpull.v1.XmlPullParser;

public class XMLReader {

	/**
	 * The list is created at START_DOCUMENT, so a document with no Menu elements gives an empty
	 * list. image and text tags outside a Menu are ignored. nextText reads an element's text and
	 * leaves the parser at its end tag, so the following next() moves past that tag.
	 */
	public static List<MenuClass> readMenuXML(InputStream inputStream)
			throws Exception {
		// 创建XML解析器
		MenuClass currentMenuClass = null;
		List<MenuClass> MenuClasss = null;
		XmlPullParser parser = Xml.newPullParser();

		parser.setInput(inputStream, "UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				MenuClasss = new ArrayList<MenuClass>();
				break;
			case XmlPullParser.START_TAG:
				if ("Menu".equals(parser.getName())) {
					currentMenuClass = new MenuClass();
				}

				if (currentMenuClass != null) {
					if ("image".equals(parser.getName())) {
						currentMenuClass.setImage(parser.nextText());
					}
					if ("text".equals(parser.getName())) {
						currentMenuClass.setText(parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if ("Menu".equals(parser.getName())) {
					MenuClasss.add(currentMenuClass);
					currentMenuClass = null;
				}
				break;
			}
			eventType = parser.next();
		}

		return MenuClasss;
	}

}
