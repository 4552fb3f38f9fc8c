package com.fenreria.sdk;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.util.ArrayDeque;

/**
 * Parses html with {@link Html#fromHtml(String, Html.ImageGetter, Html.TagHandler)} and shows its handler every
 * tag with its attributes. An unknown first tag lets it put itself between the parser and Html's own handler.
 */
public class HtmlTagParser implements Html.TagHandler, ContentHandler {

    private final TagHandler handler;
    private final ArrayDeque<Boolean> handled = new ArrayDeque<>();
    private ContentHandler wrapped;
    private Editable output;

    private HtmlTagParser(TagHandler handler) {
        this.handler = handler;
    }

    public static void parse(String html, TagHandler handler) {
        Html.fromHtml("<inject/>" + html, null, new HtmlTagParser(handler));
    }

    /**
     * @return the value of the attribute, or null
     */
    public static String getAttribute(Attributes attributes, String name) {
        for (int i = 0; i < attributes.getLength(); i++) {
            if (name.equalsIgnoreCase(attributes.getLocalName(i))) {
                return attributes.getValue(i);
            }
        }
        return null;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (wrapped == null) {
            this.output = output;
            wrapped = xmlReader.getContentHandler();
            xmlReader.setContentHandler(this);
            // the end of <inject/> goes to Html's handler
            handled.addLast(false);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        boolean done = handler.handleTag(true, localName, output, attributes);
        handled.addLast(done);
        if (!done) {
            wrapped.startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (!handled.removeLast()) {
            wrapped.endElement(uri, localName, qName);
        }
        handler.handleTag(false, localName, output, null);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        wrapped.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
        wrapped.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        wrapped.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        wrapped.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        wrapped.endPrefixMapping(prefix);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        wrapped.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        wrapped.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        wrapped.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        wrapped.skippedEntity(name);
    }

    public interface TagHandler {
        /**
         * @param attributes the tag's attributes when opening, else null
         * @return true when the tag is handled here and Html's own handler should not see it
         */
        boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
    }
}
