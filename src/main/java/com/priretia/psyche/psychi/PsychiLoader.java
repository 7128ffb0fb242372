package com.priretia.psyche.psychi;

import com.priretia.psyche.exception.PsycheParseException;
import com.priretia.psyche.rule.Rule;
import com.priretia.psyche.rule.RuleDictionary;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Utility class that reads a Psychi.
 *
 */
public class PsychiLoader extends DefaultHandler {

	/**
	 * Whether this object is inside a psychi tag 
	 */
	private boolean inPsychi = false;

	/**
	 * The currently processed namespace.
	 */
	private String currentNamespace = null;

	/** The ruleDictionary that will be actually build. */
	private RuleDictionary dict;

	/**
	 * Parses the XML Psychi from the stream and returns the corresponding RuleDictionary.
	 *
	 * @param psychiStream
	 * @return the RuleDictionary corresponding to the psychi, or null if the stream is null.
	 * @throws PsycheParseException
	 */
	public final RuleDictionary loadPsychi(InputStream psychiStream) throws PsycheParseException {
		// A null stream gives null rather than an exception, so callers must check the result.
		if(psychiStream == null) return null;
		XMLReader reader = null;
		try {
			// Asks for this specific parser class. If it cannot be created, the SAXException
			// becomes a PsycheParseException.
			reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		} catch (SAXException e) {
			throw new PsycheParseException("Couldn't create a parser: "+e.getMessage());
		}
		try {
			// External entities and DTDs are not loaded, so parsing reads only the given stream
			// and never needs a referenced DTD file to be reachable.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://xml.org/sax/features/validation", false);
			// Namespaces are on, but the handler matches elements by qName, so a prefixed name
			// such as "p:rule" does not match "rule".
			reader.setFeature("http://xml.org/sax/features/namespaces", true);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXNotRecognizedException e) {
			throw new PsycheParseException("Unknown feature "+e.getMessage());
		} catch (SAXNotSupportedException e) {
			throw new PsycheParseException("Unsupported feature "+e.getMessage());
		}
		reader.setContentHandler(this);
		try {
			reader.parse(new InputSource(psychiStream));
		} catch (IOException e) {
			throw new PsycheParseException("Stream Error: "+e.getMessage());
		} catch (SAXException e) {
			throw new PsycheParseException("SAX Error: "+e.getMessage());
		}

		// This is the dictionary created by startDocument during this parse.
		return dict;
	}

	/**
	 * Parses with XML Psychi and returns the RuleDictionary corresponding.
	 *
	 * @param psychiFile
	 * @return the RuleDictionary corresponding to the psychi.
	 * @throws PsycheParseException
	 */
	public final RuleDictionary loadPsychi(String psychiFile) throws PsycheParseException {
		try {
			return loadPsychi(new FileInputStream(psychiFile));
		} catch (FileNotFoundException e) {
			throw new PsycheParseException("Invalid file "+psychiFile+": "+e.getMessage());
		}
	}

	// Implementation of the ContentHandler interface ---------------------------------------------

	/**
	 * Sets the relevant fields at the beginning of the document.
	 *
	 * @see DefaultHandler#startDocument()
	 */
	public final void startDocument() throws SAXException {
		// A new dictionary for each parse, so repeated loads through the same loader do not share
		// rules.
		dict = new RuleDictionary();
	}

	/**
	 * Processes the start tag.
	 *
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param attributes
	 * @throws SAXException
	 */
	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Only ns and rule elements inside a psychi element are read; elsewhere they are ignored.
		if("psychi".equals(qName)) {
			inPsychi = true;
			if(attributes.getValue("breakpoint") != null) {
				try {
					// A breakpoint that is not an integer is treated the same as a missing one:
					// NO_BREAKPOINT.
					dict.setBreakpoint(Integer.parseInt(attributes.getValue("breakpoint")));
				} catch (NumberFormatException e) {
					dict.setBreakpoint(RuleDictionary.NO_BREAKPOINT);
				}
			} else {
				dict.setBreakpoint(RuleDictionary.NO_BREAKPOINT);
			}
			if(attributes.getValue("first") != null) {
				dict.setFirstElement(attributes.getValue("first"));
			}
			// When both spellings are present, the lowercase css attribute wins.
			if(attributes.getValue("css") != null) {
				dict.setCssStylesheet(attributes.getValue("css"));
			} else if(attributes.getValue("CSS") != null) {
				dict.setCssStylesheet(attributes.getValue("CSS"));
			}
		} else if(inPsychi && "ns".equals(qName)) {
			// Each ns element replaces the namespace, so the last one wins. A missing uri sets it
			// to null.
			this.currentNamespace = attributes.getValue("uri");
			this.dict.setNamespace(this.currentNamespace);
		} else if(inPsychi && "rule".equals(qName)) {
			Rule newRule = new Rule(attributes.getValue("name"));
			newRule.setHtml(attributes.getValue("html"));
			newRule.setTag(attributes.getValue("tag"));
			// Case-insensitive: "TRUE" gives true; a missing value or anything else gives false.
			newRule.setNeverEmpty((attributes.getValue("neverEmpty") != null) && (attributes.getValue("neverEmpty").toLowerCase().equals("true")));
			newRule.setAtomic((attributes.getValue("atomic") != null) && (attributes.getValue("atomic").toLowerCase().equals("true")));
			newRule.setDefaultParent(attributes.getValue("defaultParent"));
			// Each consume or look-ahead setter recompiles the matcher from both fields, so the
			// order of these calls does not change the final matcher.
			newRule.setEndConsume(attributes.getValue("endConsume"));
			newRule.setStartConsume(attributes.getValue("startConsume"));
			newRule.setEndLookAhead(attributes.getValue("endLookAhead"));
			newRule.setStartLookAhead(attributes.getValue("startLookAhead"));
			try {
				// Integer.parseInt throws NumberFormatException for null as well, so a missing or
				// non-numeric value falls back to the default.
				newRule.setMaxLevel(Integer.parseInt(attributes.getValue("maxLevel")));
			} catch (NumberFormatException e) {
				newRule.setMaxLevel(Rule.DEFAULT_MAX_LEVEL);
			}
			try {
				newRule.setMinLevel(Integer.parseInt(attributes.getValue("minLevel")));
			} catch (NumberFormatException e) {
				newRule.setMinLevel(Rule.DEFAULT_MIN_LEVEL);
			}
			try {
				newRule.setMaxPos(Integer.parseInt(attributes.getValue("maxPos")));
			} catch (NumberFormatException e) {
				newRule.setMaxPos(Rule.DEFAULT_MAX_POS);
			}
			try {
				newRule.setMinPos(Integer.parseInt(attributes.getValue("minPos")));
			} catch (NumberFormatException e) {
				newRule.setMinPos(Rule.DEFAULT_MIN_POS);
			}
			// addRule ignores a name that is already present, so the first rule with a given name
			// wins.
			dict.addRule(newRule);
		}
	}

	/**
	 * Processes the end tag.
	 *
	 * @param uri
	 * @param localName
	 * @param qName
	 * @throws SAXException
	 */
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		// After psychi closes, any later ns or rule elements are ignored.
		if("psychi".equals(qName)) this.inPsychi = false;
	}

}
