package com.alrotia.engine;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class XMLfunctions {
	
	public static final Document XMLfromString(String xml){
		 
        Document doc = null;
         
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        try {
 
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is); 
 
        } catch (ParserConfigurationException e) {
            System.out.println("XML parse error: " + e.getMessage());
            return null;
        } catch (SAXException e) {
            System.out.println("Wrong XML file structure: " + e.getMessage());
            return null;
        } catch (IOException e) {
            System.out.println("I/O exeption: " + e.getMessage());
            return null;
        }
 
        return doc;
         
    }
     
    public final static String getElementValue( Node elem ) {
          Node child;
          if( elem != null){
              if (elem.hasChildNodes()){
                  for( child = elem.getFirstChild(); child != null; child = child.getNextSibling() ){
                      if( child.getNodeType() == Node.TEXT_NODE  ){
                          return child.getNodeValue();
                      }
                  }
              }
          }
          return "";
    }
    
    /*
     * Returns the "count" attribute of the document element, or -1 if it is missing
     */
    public static int numResults(Document doc){
        Node results = doc.getDocumentElement();
        int res = -1;
 
        try{
            res = Integer.valueOf(results.getAttributes().getNamedItem("count").getNodeValue());
        }catch(Exception e){
             
        }
         
        return res;
    }
     
    /*
     * Returns the text of the first child tag with the given name
     */
    public static String getValue(Element item,String str) {        
        NodeList n = item.getElementsByTagName(str);
        return XMLfunctions.getElementValue(n.item(0));
    } 
    
    /*
    * Parses data and fills respective fields from the XML file
    */ 
	public static String[] ParseData(String xmlStr,String tag, String subTag){
				
		Document doc = XMLfromString(xmlStr);
		if (doc == null) return new String[0]; // not XML (e.g. an error reply): no rows
				
		NodeList nodes = doc.getElementsByTagName(subTag);
	/*	
	  for each node in the XML file corresponding to the tags 		
	 			get the value of the tag and store it in the respective field */
		
		String[] data = new String[nodes.getLength()];
		
		for (int i = 0; i < nodes.getLength(); i++) {
		      data[i]=getValue((Element)nodes.item(i),tag);
		}  
		
		return data;
	}
	
    
    /*
    * Returns one map of tag values per subTag element
    */ 
	public static ArrayList<HashMap<String, String>> ParseData(String xmlStr,String[] tag,String subTag){
		
		Document doc=XMLfromString(xmlStr);
		
		int noTags=tag.length;		
		ArrayList<HashMap<String, String>> data=new ArrayList<HashMap<String,String>>();
		if (doc == null) return data; // not XML (e.g. an error reply): no rows
		
		NodeList nodes = doc.getElementsByTagName(subTag);
		

		for (int i = 0; i < nodes.getLength(); i++) {
		      Element e=(Element)nodes.item(i);
		      HashMap<String, String> map = new HashMap<String, String>();
		      for(int j=0;j<noTags;j++)
		    	  map.put(tag[j], getValue(e,tag[j]));	 
		      data.add(map);        
		}  

		return data;
	}
	
	
	
	/**
	 * Serializes the rows as Row elements into an XML string; returns "erR" on failure.
	 */
	public static String getXmlString(String[] columns,
			List<String[]> rows) {
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			
			serializer.setOutput(writer);

			for (String[] str : rows) {
				serializer.startTag("", "Row");
				for (int i = 0; i < columns.length; i++) {
					serializer.startTag("", columns[i]);
					serializer.text(str[i]);
					serializer.endTag("", columns[i]);
				}
				serializer.endTag("", "Row");
			}

			serializer.endDocument();			
			Log.e("writeXml", writer.toString());
			
			return writer.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "erR";
	}
	
}
