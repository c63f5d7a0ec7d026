/*
 * Builds an ObjData from plan XML as a SAX parser calls these methods. startDocument creates the
 * result, each plan element opens an ObjDataItem, and nested package and limit elements open their
 * own objects until they close. Text is gathered per element and, when the element ends, stored by
 * tag name into the open package, limit or plan; a closing plan is added under its type. getData
 * is read after parsing.
 */
package gr.com.selmetix.broadbandcontrol;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParseDData extends DefaultHandler {

    /**
     * Text of the current element. It is reset at every start tag, so only leaf elements carry
     * usable content.
     */
    StringBuffer buff = null;
    boolean buffering = false;

    ObjDataItem curItem = null;
    ObjData curData = null;
    ObjPackage curPackage = null;
    ObjLimit curLimit = null;
    
    public void startDocument() throws SAXException {
    	curData = new ObjData();
    }

    public void endDocument() throws SAXException {
    	
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Element started
        buff = new StringBuffer("");
        buffering = true;
        
        if (  localName.equals("plan") ){
        	if ( atts != null && atts.getValue("type") != null){
        		// "pre" maps to PRE and any other type value to POST; no type gives UNDEFINED.
        		if ( atts.getValue("type").equals("pre") )
        			curItem = new ObjDataItem(ObjData.Type.PRE);
        		else
        			curItem = new ObjDataItem(ObjData.Type.POST);
        	}else{
        		curItem = new ObjDataItem(ObjData.Type.UNDEFINED);
        	}
        }else if (localName.equals("package") ){
        	curPackage = new ObjPackage();
        }else if (localName.equals("limit") ){
        	curLimit = new ObjLimit();
        }
    }

    /**
     * The parser may split one text node over several calls, hence appending.
     */
    public void characters(char[] ch, int start, int length) {
        // Append the string to the buffer
        if (buffering) buff.append(ch, start, length);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Element done
        buffering = false;
        String content = buff.toString();
        
        if ( localName.equals("offer") ){
        	curItem.offers.add(content);
        }else if ( localName.equals("package") ){
        	if (  curPackage != null)
        		curItem.packages.add(curPackage);
        	curPackage = null;
        }else if ( localName.equals("limit") ){
        	if (  curLimit != null)
            	curItem.limits.add(curLimit);
        	curLimit = null;
        }else if ( localName.equals("title") ){
        	// A title goes to the open package first, else to the open limit; with neither open it
        	// is dropped.
        	if (  curPackage != null)
        		curPackage.title = content;
        	else if (  curLimit != null)
        		curLimit.title = content;
        }else if ( localName.equals("price") ){
        	curPackage.price = content;
        }else if ( localName.equals("duration") ){
        	curPackage.duration = content;
        }else if ( localName.equals("sms") ){
        	curPackage.sms = content;
        }else if ( localName.equals("value") ){
        	curLimit.limit = content;
        }else if ( localName.equals("plan") ){
        	curData.addDataItem(curItem, curItem.plantype );
        	curItem = null;
        }
    }
    
    public ObjData getData(){
    	return curData;
    }

}
