/*
 * Helpers that fetch a feed's text over HTTP and read values from its DOM. getXMLGET or getXMLPOST
 * returns the body or the fixed error text, XMLfromString parses that text, and getValues and
 * getValue read one item's element attributes or text. Nothing here throws: a failure comes back
 * as the error text, as null or as an empty result, so each caller must check for these.
 */
package com.zalvenix.RandomPicturesFree;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the picture feeds: fetching their text and picking values out of their items.
 */
public class XMLfunctions {

	// The same text as R.string.error_connecting_to_internet, which the callers compare against
	private static final String errorConnectingToInternet="Error connecting to the internet";

	public static String getXMLPOST(String url) {
		return getXML(url, "POST");
	}

	public static String getXMLGET(String url) {
		return getXML(url, "GET");
	}

	// Returns the answer's text, or the connection error text on any failure
	private static String getXML(String url, String method) {
		try {
			HttpURLConnection connection=(HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			// The POST is sent with an empty body, because the output stream is opened and closed
			// without writing anything.
			if (method.equals("POST")) {
				connection.setDoOutput(true);
				connection.getOutputStream().close();
			}
			InputStream input=connection.getInputStream();
			ByteArrayOutputStream output=new ByteArrayOutputStream();
			byte[] buffer=new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n=input.read(buffer))>0;) output.write(buffer, 0, n);
			input.close();
			// The body is decoded as UTF-8 whatever charset the answer declares.
			return output.toString("UTF-8");
		}
		catch (Exception e) {
			return errorConnectingToInternet;
		}
	}

	// Returns the parsed document, or null when the text is no XML
	public static Document XMLfromString(String xml) {
		try {
			// DocumentBuilderFactory is not namespace-aware by default, so a tag such as
			// media:content is matched by its full prefixed name.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e) {
			// This also happens for the error text from getXML, since that text is not XML.
			return null;
		}
	}

	// The attributes of the item's first tag element, by name
	public static Hashtable<String, String> getValues(Element item, String tag) {
		Hashtable<String, String> values=new Hashtable<String, String>();
		NodeList nodes=item.getElementsByTagName(tag);
		// When the item has no such element, the table comes back empty, not null.
		if (nodes.getLength()>0) {
			NamedNodeMap attributes=nodes.item(0).getAttributes();
			for (int i=0; i<attributes.getLength(); i++) {
				Node attribute=attributes.item(i);
				// For example, <media:content url="u" width="640"/> gives {url=u, width=640}.
				values.put(attribute.getNodeName(), attribute.getNodeValue());
			}
		}
		return values;
	}

	// The text of the item's first tag element that contains part, or "" when none does
	public static String getValue(Element item, String tag, String part) {
		NodeList nodes=item.getElementsByTagName(tag);
		for (int i=0; i<nodes.getLength(); i++) {
			// getTextContent joins all the text beneath the element, CDATA included, so part
			// "src=" matches a description whose CDATA holds an img tag.
			String text=nodes.item(i).getTextContent();
			if (text.contains(part)) return text;
		}
		return "";
	}

}
