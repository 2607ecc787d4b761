/*
 * Parses an XML string into a DOM Document and offers case-insensitive lookups of a node's direct
 * children or following siblings, plus reads of a child's text as a string, int or double. A
 * failed parse leaves doc null; RootNode and GetAllNodes then return null, and the lookups fall
 * back to null or their defaults.
 */
package com.obrivio.structures;

import com.obrivio.utilities.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLParser {
	 private Document doc;

	 /**
	  * Returns the document's first child, which is the root element unless a comment or similar
	  * node comes before it.
	  */
	 public Node RootNode(){
		 if(doc != null)
			 return doc.getFirstChild();
		 else
			 return null;
	 }
	 /**
	  * The string is turned into bytes in the default charset, and parse errors are only printed.
	  */
	 public XMLParser(String XML){
		 try {
			 InputStream is = new ByteArrayInputStream(XML.getBytes());
			 DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			 // Refuse external entities where the parser supports it
			 try {
				 // Turns off external entity loading where the parser supports it; a parser that
				 // refuses these features still parses, with its own defaults.
				 docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				 docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 } catch (ParserConfigurationException e) {
			 }
			 DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			 docBuilder.isValidating();
			 doc = docBuilder.parse (is);
			 // normalize merges adjacent text nodes, so a value element has a single text child
			 // for GetTreeString to read.
			 doc.getDocumentElement().normalize();

		 } catch (Exception e) {
			System.out.println("Error parsing xml:  " + e.toString());
		 }
	 }
	 
	 public NodeList GetAllNodes(String NodeName) {
		
		if(doc != null)
			return doc.getElementsByTagName(NodeName);
		else
			return null;
	}
	
	public Node FindChild(String ChildName) {
		try {
			return FindChild(RootNode(), ChildName);
		} catch (Exception e) {
			System.out.println("Error finding child:  " + e.toString());
		}
		return null;
	}

	/**
	 * Scans only Root's direct children and returns the first whose name matches when both sides
	 * are lowercased; a null root or a null or empty name gives null.
	 */
	public static Node FindChild(Node Root, String ChildName) throws Exception {
		if (Root == null || ChildName == null || ChildName.length() == 0)
			return null;
		try {
			Node traverser = Root.getFirstChild();
			while (traverser != null) {
				if (traverser.getNodeName().toLowerCase().compareTo(ChildName.toLowerCase()) == 0)
					return traverser;
				traverser = traverser.getNextSibling();
			}
		} catch (Exception e) {
			throw (e);
		}
		return null;
	}
	
	public Node FindNextSibling(String SiblingName) {
		try {
			return FindNextSibling(RootNode(), SiblingName);
		} catch (Exception e) {
			System.out.println("Error finding sibling: " + e.toString());
		}
		return null;
	}

	/**
	 * Starts at Root's next sibling, so Root itself never matches.
	 */
	public Node FindNextSibling(Node Root, String SiblingName) throws Exception {
		if (Root == null || SiblingName == null || SiblingName.length() == 0)
			return null;
		try {
			Node traverser = Root.getNextSibling();
			while (traverser != null) {
				if (traverser.getNodeName().toLowerCase().compareTo(SiblingName.toLowerCase()) == 0)
					return traverser;
				traverser = traverser.getNextSibling();
			}									
		} catch (Exception e) {
			throw (e);
		}
		return null;
	}

	public static String GetTreeString(Node node, String Name) {
		return GetTreeString(node, Name, "");
	}

	/**
	 * Returns the value of the named child's first node, so <baud_rate>9600</baud_rate> gives
	 * "9600". A missing child or an empty element gives Default, and any exception is swallowed.
	 */
	public static String GetTreeString(Node node, String Name, String Default) {
		Node traverser;
		try {
			traverser = FindChild(node, Name);
			if (traverser != null && traverser.getFirstChild() != null)
				return traverser.getFirstChild().getNodeValue();
		} catch (Exception e) {
		}
		return Default;
	}
	

	/**
	 * Falls back to DefaultValue when the text is empty or Utils.isInteger rejects it.
	 */
	public static int GetTreeInt(Node tn, String Name, int DefaultValue) {
		String s = GetTreeString(tn, Name);
		if (s.length() > 0 && Utils.isInteger(s))
			return Integer.parseInt(s);
		return DefaultValue;
	}

	/**
	 * Same rule as GetTreeInt, but uses Utils.isFloat and Double.parseDouble.
	 */
	public static double GetTreeDouble(Node tn, String Name, double DefaultValue) {
		String s = GetTreeString(tn, Name);
		if (s.length() > 0 && Utils.isFloat(s))
			return Double.parseDouble(s);
		return DefaultValue;
	}

	
}
