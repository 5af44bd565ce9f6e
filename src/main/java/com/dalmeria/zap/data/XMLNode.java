/*
 * Builds and queries an in-memory tree of XML elements, in which each node holds its text, an
 * attribute record, a parent link and its children grouped by tag name in first-seen order. Either
 * inner parser (a SAX handler or a pull parser) walks a document: it appends a child on each start
 * tag, steps back to the parent on each end tag and stores text on the current node. Readers find
 * children by slash-separated paths resolved through xPath, and toRecord/toRecordSet turn a
 * subtree into nested Record and RecordSet values. The read methods log lookup and parse failures
 * and return "" or 0 instead of throwing.
 */
package com.dalmeria.zap.data;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLNode
{
	// attributes
	
	private String tagName = null;
	private String data = null;
	
	/**
	 * Only PullHandler fills this; the SAX Handler stores no attributes.
	 */
	public final Record attributes = new Record();
	
	private XMLNode parent = null;
	/**
	 * childrenTags and children are parallel lists: index i here names the tag shared by every
	 * node in children.get(i), and append keeps the two in step.
	 */
	private final ArrayList<String> childrenTags = new ArrayList<String>();
	private final ArrayList<ArrayList<XMLNode>> children = new ArrayList<ArrayList<XMLNode>>();
	
	// constructor
	
	public XMLNode()
	{
		
	}
	
	public XMLNode(XMLNode parent, String tagName)
	{
		this.parent = parent;
		this.tagName = tagName;
	}
	
	// methods
	
	public XMLNode append(XMLNode parent, String tagName)
	{
		// The child's parent link is the argument, not necessarily this node, though the child is
		// stored under this node; both parsers pass the node itself.
		XMLNode child = new XMLNode(parent, tagName);
		
		// A repeated tag joins its existing group, so two <item> children give one entry holding
		// two nodes.
		int position = getTagPosition(tagName);
		
		if( position == -1 )
		{
			ArrayList<XMLNode> element = new ArrayList<XMLNode>();
			element.add(child);
			
			children.add(element);
			childrenTags.add(tagName);
		}
		else children.get(position).add(child);
		
		return child;
	}
	
	// set/get methods
	
	public void setData(String data)
	{
		this.data = data; 
	}
	
	public String read()
	{
		return data;
	}
	
	public Integer readAsInt()
		throws NullPointerException
	{
		Integer integer;
		
		// Null data or non-numeric text makes parseInt fail and yields 0, so the result can't be
		// told apart from a real "0".
		try { integer = Integer.parseInt(data); }
		catch(Exception e)
		{
			Log.e("XMLNode", "Error parsing node as integer");
			e.printStackTrace();
			integer = 0;
		}
		
		return integer;
	}
	
	public String read(String tagName)
		throws NullPointerException
	{
		String s;
		
		// getChild returns null for an absent tag, and calling read on it throws; that is caught
		// here and turned into "".
		try { s = getChild(tagName).read(); }
		catch(Exception e)
		{
			Log.e("XMLNode", "Could not find child node <" + tagName + ">");
			e.printStackTrace();
			s = "";
		}
		
		return s;
	}
	
	public Integer readAsInt(String tagName)
		throws NullPointerException
	{
		Integer integer;
		
		try { integer = Integer.parseInt(getChild(tagName).read()); }
		catch(Exception e)
		{
			Log.e("XMLNode", "Error parsing child node <" + tagName + "> as integer");
			e.printStackTrace();
			integer = 0;
		}
		
		return integer;
	}
	
	public int childrenSize()
		throws NullPointerException
	{
		// Counts distinct child tags, not child nodes: three <item> children count as 1.
		return children.size();
	}
	
	public XMLNode getParent()
	{
		return parent;
	}
	
	public ArrayList<XMLNode> getChildren(String tagName)
	{
		XMLNode helper = this;
		
		// For "a/b/c", xPath walks to the first <a>, then its first <b>, and c is looked up there;
		// a missing step throws NullPointerException out of this method.
		int slashIndex = tagName.lastIndexOf('/');
		
		if( slashIndex != -1 )
		{
			helper = xPath(tagName);
			tagName = tagName.substring(slashIndex + 1);
		}
		
		ArrayList<XMLNode> value = new ArrayList<XMLNode>();
		int position = helper.getTagPosition(tagName);
		
		if( position != -1 )
		{
			// Returns the node's own internal list, so changes to it alter the tree.
			value = helper.children.get(position);
		}
		
		return value;
	}
	
	public XMLNode getChild(String tagName)
	{
		XMLNode helper = this;
		
		int slashIndex = tagName.lastIndexOf('/');
		
		if( slashIndex != -1 )
		{
			helper = xPath(tagName);
			tagName = tagName.substring(slashIndex + 1);
		}
		
		XMLNode value = null;
		int position = helper.getTagPosition(tagName);
		
		if( position != -1 )
		{
			// Takes the first node of the group, in document order.
			value = helper.children.get(position).get(0);
		}
		
		return value;
	}
	
	public int getTagPosition(String tagName)
	{
		int pointer = -1;
		
		int length = childrenTags.size();
		for( int i = 0; i < length; i ++ )
			if( childrenTags.get(i).equals(tagName) )
			{
				pointer = i;
				break;
			}
		
		return pointer;
	}
	
	public void debug()
	{
		Log.d("XMLNode", "XMLNode:");
		Log.d("XMLNode", "tagName: " + tagName);
		Log.d("XMLNode", "data: " + data);
		Log.d("XMLNode", "parent: " + parent);
		Log.d("XMLNode", "childrenTags: " + childrenTags);
		Log.d("XMLNode", "children: " + children);
		Log.d("XMLNode", "-------------------");
	}
	
	public String toString()
	{
		return toRecord().toString();
	}
	
	private XMLNode xPath(String xpath)
		throws NullPointerException
	{
		XMLNode helper = this;
		String[] tags = xpath.split("/");
		
		// The last segment is skipped because callers resolve it themselves: "a/b/c" splits into
		// three parts and the loop visits only a and b.
		int pathLength = tags.length - 1;
		for(int i = 0 ; i < pathLength ; i ++ )
		{
			helper = helper.getChild(tags[i]);
			
			if( helper == null )
			{
				throw new NullPointerException(
					"Could not find tag <" + tags[i] + ">. Used path = " + xpath);
			}
		}
		
		return helper;
	}
	
	// parse methods
	
	public Record toRecord(String tagName)
	{
		Record record = new Record();
		
		XMLNode helper = this;
		
		if( tagName != null )
		{
			int slashIndex = tagName.lastIndexOf('/');
			
			if( slashIndex != -1 )
			{
				helper = xPath(tagName);
				tagName = tagName.substring(slashIndex + 1);
			}
			
			helper = helper.getChild(tagName);
			// A tag that the node doesn't hold gives an empty record.
			if( helper == null ) return record;
		}
		
		// LinkedHashSet keeps the first-seen tag order for the record's keys.
		Set<String> childrenTags = new LinkedHashSet<String>(helper.childrenTags);
		
		for( String tag : childrenTags )
		{
			ArrayList<XMLNode> children = helper.getChildren(tag);
			
			// The shape depends on the count in the document: a tag seen once gives its text
			// (leaf) or a nested Record, while a tag seen more than once gives a RecordSet.
			// Attributes are not copied into the record.
			if( children.size() == 1 )
			{
				try
				{
					XMLNode child = helper.getChild(tag);
					
					// if the child is a leaf
					if( child.children.size() == 0 ) record.put(tag, child.read());
					else record.put(tag, child.toRecord()); // not leaf
				}
				catch(Exception e)
				{
					Log.e("XMLNode", "Error parsing child node <" + tagName + "> as Record");
					e.printStackTrace();
				}
			}
			else record.put(tag, helper.toRecordSet(tag));
		}
		
		return record;
	}
	
	public Record toRecord()
	{
		return toRecord(null);
	}
	
	public RecordSet toRecordSet(String tagName)
	{
		RecordSet recordSet = new RecordSet();
		
		XMLNode helper = this;
		
		int slashIndex = tagName.lastIndexOf('/');
		
		if( slashIndex != -1 )
		{
			helper = xPath(tagName);
			tagName = tagName.substring(slashIndex + 1);
		}
		
		try
		{
			// Each entry is built by toRecord from that child's own children.
			for( XMLNode child : helper.getChildren(tagName) )
				recordSet.add( child.toRecord() );
		}
		catch(Exception e)
		{
			Log.e("XMLNode", "Error parsing child node <" + tagName + "> as RecordSet");
			e.printStackTrace();
		}
		
		return recordSet;
	}
	
	// handler methods
	
	public class Handler extends DefaultHandler
	{
		// attributes
		
		private XMLNode root = null;
		private XMLNode pointer = null;
		
		// SAX methods
		
		@Override
		public void startDocument()
		{
			// The root is a tagless node, so the document element becomes its child and is reached
			// through getChild(name).
			root = new XMLNode(null, null);
			pointer = root;
		}
		
		@Override
		public void startElement(String uri, String tagName, String fullTagName, Attributes atts)
		{
			// Uses the qualified name, so namespace prefixes stay part of the stored tag.
			pointer = pointer.append(pointer, fullTagName);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
		{
			// Trims the text gathered by characters() once the element closes.
			if( pointer.read() != null ) pointer.setData(pointer.read().trim());
			pointer = pointer.getParent();
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
		{
			// SAX may deliver one text node in several chunks; they are joined as they come once a
			// piece that isn't blank arrives, and the whole is trimmed when the element ends.
			String string = new String(ch, start, length);
			
			String data = pointer.read();
			
			// Whitespace-only chunks that arrive before any text are dropped, so indentation
			// between tags leaves data null.
			if( string.trim().length() > 0 || data != null )
			{
				if( data == null ) data = "";
				
				pointer.setData(data + string);
			}
		}
		
		// set/get methods
		
		public XMLNode getRoot()
		{
			return root;
		}
	}
	
	public class PullHandler
	{
		// attributes
		
		private XMLNode root = null;
		private XMLNode pointer = null;
		
		private XmlPullParserFactory factory;
		private XmlPullParser pullParser;
		
		// methods
		
		public XMLNode parse(InputStream inputStream)
		{
			try
			{
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				pullParser = factory.newPullParser();
				// A null encoding lets the parser detect it from the stream.
				pullParser.setInput(inputStream, null);
				
				int eventType = pullParser.getEventType();
				
				while( eventType != XmlPullParser.END_DOCUMENT )
				{
					// START_DOCUMENT
					if( eventType == XmlPullParser.START_DOCUMENT )
					{
						pointer = new XMLNode(null, null);
						root = pointer;
					}
					
					// START_TAG
					else if( eventType == XmlPullParser.START_TAG )
					{
						// begin parsing tag
						pointer = pointer.append( pointer, pullParser.getName() );
						
						// begin parsing tag's attributes
						int count = pullParser.getAttributeCount();
						for( int i = 0; i < count; i ++ )
						{
							String name = pullParser.getAttributeName(i);
							// With namespace awareness on, the stored keys are attribute names
							// without prefixes.
							pointer.attributes.put(name, pullParser.getAttributeValue(i));
						}
					}
					
					// END_TAG
					else if( eventType == XmlPullParser.END_TAG )
					{
						pointer = pointer.getParent();
					}
					
					// TEXT
					else if( eventType == XmlPullParser.TEXT )
					{
						// Each TEXT event replaces the node's data untrimmed, so when text is
						// split around child elements, the last piece is what remains.
						pointer.setData(pullParser.getText());
					}
					
					eventType = pullParser.next();
				}
			}
			catch(Exception e)
			{
				// On failure, whatever tree was built so far is returned, or null if parsing
				// failed before START_DOCUMENT.
				e.printStackTrace();
			}
			
			return root;
		}
		
		// set/get methods
		
		public XMLNode getRoot()
		{
			return root;
		}
	}
}
