/*
 * Flattens a one-level XML reply into name-to-value pairs and passes the map to the callback on
 * the calling thread, before doXMLParseM returns.
 */
package com.lanmerix.wxpay;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class XMLUtil {
  // <xml><name>value</name>...</xml> to a map of name to value; null when the text is no such XML
  public static void doXMLParseM(String strxml, PostSuccess.XMLback xmlback) {
    Map<String, String> map = new HashMap<String, String>();
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(new StringReader(strxml));
      parser.nextTag();
      parser.require(XmlPullParser.START_TAG, null, "xml");
      // Each nextTag after nextText moves to the next child, and the closing xml tag ends the
      // loop. A repeated name keeps its last value; a nested element makes nextText throw, so the
      // callback gets null rather than a partial map.
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        map.put(parser.getName(), parser.nextText());
      }
    } catch (Exception e) {
      map = null;
    }
    xmlback.xmlSuccess(map);
  }
}
