/*
 * Builds one view from a LayoutInflater while posing as an XML parser that holds no XML. Every
 * query method returns zero, null or false. The only real work happens in next(): it asks the
 * stored inflater to create a view of class tagName from the stored attrs and writes that view
 * into views[0]. next() then always throws, so whatever drives the parser stops after one step and
 * the caller reads the view back from the shared array. The constructor arguments are the only
 * state, and next() is the only method that reads them.
 */
package com.dormelix.inflater;

import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlPullParserAdapter implements XmlPullParser {
	private LayoutInflater inflater;
	/**
	 * Output slot shared with the caller; next() writes only index 0, so the array needs at least
	 * one element and is read after the exception.
	 */
	private View[] views;
	private AttributeSet attrs;
	private String tagName;
	
	public XmlPullParserAdapter(LayoutInflater inflater, View[] views, AttributeSet attrs, String tagName) {
		this.inflater = inflater;
		this.views = views;
		this.attrs = attrs;
		this.tagName = tagName;
	}

	@Override
	public final void defineEntityReplacementText(String entityName, String replacementText) {

	}

	@Override
	public final int getAttributeCount() {
		return 0;
	}

	@Override
	public final String getAttributeName(int index) {
		return null;
	}

	@Override
	public final String getAttributeNamespace(int index) {
		return null;
	}

	@Override
	public final String getAttributePrefix(int index) {
		return null;
	}

	@Override
	public final String getAttributeType(int index) {
		return null;
	}

	@Override
	public final String getAttributeValue(int index) {
		return null;
	}

	@Override
	public final String getAttributeValue(String namespace, String name) {
		return null;
	}

	@Override
	public final int getColumnNumber() {
		return 0;
	}

	@Override
	public final int getDepth() {
		return 0;
	}

	@Override
	public final int getEventType() {
		// Zero equals XmlPullParser.START_DOCUMENT, the event type a parser reports before next()
		// is called.
		return 0;
	}

	@Override
	public final boolean getFeature(String name) {
		return false;
	}

	@Override
	public final String getInputEncoding() {
		return null;
	}

	@Override
	public final int getLineNumber() {
		return 0;
	}

	@Override
	public final String getName() {
		return null;
	}

	@Override
	public final String getNamespace() {
		return null;
	}

	@Override
	public final String getNamespace(String prefix) {
		return null;
	}

	@Override
	public final int getNamespaceCount(int depth) {
		return 0;
	}

	@Override
	public final String getNamespacePrefix(int pos) {
		return null;
	}

	@Override
	public final String getNamespaceUri(int pos) {
		return null;
	}

	@Override
	public final String getPositionDescription() {
		return null;
	}

	@Override
	public final String getPrefix() {
		return null;
	}

	@Override
	public final Object getProperty(String name) {
		return null;
	}

	@Override
	public final String getText() {
		return null;
	}

	@Override
	public final char[] getTextCharacters(int[] location) {
		return null;
	}

	@Override
	public final boolean isAttributeDefault(int index) {
		return false;
	}

	@Override
	public final boolean isEmptyElementTag() {
		return false;
	}

	@Override
	public final boolean isWhitespace() {
		return false;
	}

	@Override
	public final int next() throws XmlPullParserException {
		
		try {
			// The created view is cast to TextView, so tagName must name TextView or a subclass;
			// with a null prefix, createView uses tagName unchanged as the class name.
			views[0] =(TextView) this.inflater.createView(tagName, null, attrs);
		} catch (InflateException e) {
			// On an inflate or class-lookup failure the message is logged and views[0] keeps
			// whatever it held before.
			Log.e("XmlPullParserAdapter", e.getMessage());
		} catch (ClassNotFoundException e) {
			Log.e("XmlPullParserAdapter", e.getMessage());
		}
		// Thrown on success as well as failure, so next() never returns an event and the caller
		// must catch this to end parsing.
		throw new XmlPullParserException("exit");
	}

	@Override
	public final int nextTag() {
		return 0;
	}

	@Override
	public final String nextText() {
		return null;
	}

	@Override
	public final int nextToken() {
		return 0;
	}

	@Override
	public final void require(int type, String namespace, String name) {

	}

	@Override
	public final void setFeature(String name, boolean enabled) {

	}

	@Override
	public final void setInput(InputStream stream, String encoding) {

	}

	@Override
	public final void setInput(Reader reader) {

	}

	@Override
	public final void setProperty(String name, Object value) {

	}

}
