package com.qualaza.pronosoftconcours.data;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Base of the callback parsers. parse walks the document in order and calls onTagStarts when an
 * element opens and onTagEnds when it closes, with the element's name and its full path: the names
 * from the root down to it joined by "/", e.g. "ads/section/ad/type".
 */
public abstract class XMLHandler {

	/**
	 * An exception thrown by a callback stops the parse and is thrown from here as it was.
	 */
	public void parse(String xml) throws Exception {
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		try {
			parser.parse(new InputSource(new StringReader(xml)), new PathHandler());
		} catch ( SAXException e ) {
			if ( e.getException() != null ) {
				throw e.getException();
			}
			throw e;
		}
	}

	public abstract void onTagStarts(String name, String fullPath) throws Exception;

	/**
	 * content is the element's own text, trimmed; "" for an empty element or one holding only
	 * other elements.
	 */
	public abstract void onTagEnds(String name, String content, String fullPath) throws Exception;

	private class PathHandler extends DefaultHandler {
		private ArrayList<String> names = new ArrayList<String>();
		private ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			String name = ( qName != null && qName.length() > 0 ) ? qName : localName;
			names.add(name);
			texts.add(new StringBuilder());
			try {
				onTagStarts(name, getPath());
			} catch ( Exception e ) {
				throw new SAXException(e);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if ( texts.size() > 0 ) {
				texts.get(texts.size() - 1).append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String path = getPath();
			String name = names.remove(names.size() - 1);
			String content = texts.remove(texts.size() - 1).toString().trim();
			try {
				onTagEnds(name, content, path);
			} catch ( Exception e ) {
				throw new SAXException(e);
			}
		}

		private String getPath() {
			StringBuilder path = new StringBuilder();
			for ( int i = 0; i < names.size(); i++ ) {
				if ( i > 0 ) {
					path.append("/");
				}
				path.append(names.get(i));
			}
			return path.toString();
		}
	}
}
