/*
 * Abstract base for a button-group widget whose choices come from a Dictionary and are sent to the
 * page as value/text pairs. createJSONConfig adds layout options (column count, adaptive sizing),
 * and createJSONData evaluates the dictionary under the request's parameters and dependence
 * values. readXML and writeXML save the same settings as mirrored tags, so a written widget reads
 * back with equal fields. clone copies the dictionary rather than sharing it.
 */
package com.fr.report.web.ui;

import com.fr.base.StringUtils;
import com.fr.base.core.ComparatorUtils;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLableReader;
import com.fr.data.Dictionary;
import com.fr.data.core.DataXMLUtils;
import com.fr.report.io.xml.ReportXMLUtils;
import com.fr.report.script.Calculator;
import com.fr.report.script.ParameterMapNameSpace;
import com.fr.web.Repository;
import com.fr.web.core.admin.WidgetDataUtils;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.core.WebUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A group button keep with html radio.
 */
public abstract class ButtonGroup extends WriteUnableRepeatEditor implements DictionaryContainer{

	public static final String STATECHANGE = "statechange";
	private Map depandenceMap = null;
	/**
	 * Zero or less means no column count was set; such values are left out of both the JSON config
	 * and the XML.
	 */
	private int columnsInRow;
	protected Dictionary model;
	/**
	 * Starts true, so the XML only records the opposite case, through an empty NotAdaptive tag.
	 */
	private boolean isAdaptive=true;
	
	public boolean isEditor() {
		return false;
	}
	
	/**
	 * Sets the dictionary.
	 */
	public void setDictionary(Dictionary model) {
		this.model = model;
	}
	
	/**
	 * Returns the dictionary.
	 */
	public Dictionary getDictionary() {
		return model;
	}

	/**
	 * Returns the column number the button group is in a row.
	 * @return column number of button group in a row
	 */
	public int getColumnsInRow() {
		return columnsInRow;
	}

	/**
	 * Sets how many column of button group in a row.
	 *
	 * @param columnsInRow column number of button group in a row
	 */
	public void setColumnsInRow(int columnsInRow) {
		this.columnsInRow = columnsInRow;
	}
	
	public String[] dependence(Calculator calculator){
		// With no dictionary there is nothing to depend on, so an empty array is returned instead
		// of null.
		return model == null ? new String[0] : model.getDependence(calculator);
	}
	
	public Map getDepandenceMap() {
		return depandenceMap;
	}
	
	public void setDepandenceMap(Map map) {
		this.depandenceMap = map;
	}
	
	public void setIsAdaptive(boolean is){
		isAdaptive = is;
	}
	
	public boolean getIsAdaptive(){
		return isAdaptive;
	}
	
	public String[] supportedEvents() {
		return new String[]{
                "afterinit",
                STATECHANGE
		};
	}

    /**
     * JSON-Config
     *
     * @throws com.fr.base.core.json.JSONException
     */
	public JSONObject createJSONConfig(Object ID,
			Repository repository, Calculator ca) throws JSONException{
		JSONObject jo = super.createJSONConfig(ID, repository, ca);
		// For example, columnsInRow 3 adds "columnsInRow":3, while 0 adds nothing and leaves the
		// client default.
		if(columnsInRow>0){
			jo.put("columnsInRow", columnsInRow);
		}
		if(getIsAdaptive()){
			jo.put("adaptive",true);
		}
		return jo;
	}

    /**
     * JSON-Data
     *
     * @throws Exception
     */
	public JSONArray createJSONData(SessionIDInfor sessionIDInfo,
			Calculator calculator, HttpServletRequest req) throws Exception {
		JSONArray ja = super.createJSONData(sessionIDInfo, calculator, req);
		if (this.model == null){
			return ja;
		}
		
		// Request parameters are pushed first and dependence values second, so formulas inside the
		// dictionary can resolve both kinds of name while entries are produced.
		ParameterMapNameSpace param = ParameterMapNameSpace.create(sessionIDInfo.getParameterMap4Execute());
		WidgetDataUtils.DependenceNameSpace dependence =  new WidgetDataUtils.DependenceNameSpace(WebUtils.getHTTPRequestParameter(req, "dependence"));		
		
		calculator.pushNameSpace(param);
		calculator.pushNameSpace(dependence);
		
		try {
		// Resetting before iterating makes the dictionary compute its entries again under the
		// namespaces just pushed.
		model.reset();
		
		Iterator entrys = model.entrys(calculator);
		List mvList = new ArrayList();
		while(entrys.hasNext()){
			Dictionary.MV mv = (Dictionary.MV)entrys.next();
			String value = WidgetDataUtils.toValueString(mv.getModel(), req);
			String text = WidgetDataUtils.toValueString(mv.getView(), req);
			// Entries whose display text is empty are dropped even when they have a value.
			if(StringUtils.isNotEmpty(text)){
				if(this.isRemoveRepeat()){
					// Duplicates are found through the entries' equals on a list, so the first
					// occurrence wins and later equal entries are skipped.
					if(!mvList.contains(mv)){
						ja.put(new JSONObject().put("value", value).put("text", text));
						mvList.add(mv);
					}
				}else{
					ja.put(new JSONObject().put("value", value).put("text", text));
				}
			}
		}
		} finally {
		// Namespaces are removed in reverse order of pushing, which returns the calculator to its
		// state before the call.
		calculator.removeNameSpace(dependence);
		calculator.removeNameSpace(param);
		}
		return ja;
	}
	
	public void readXML(XMLableReader reader) {
    	super.readXML(reader);
    	
		if (reader.isChildNode()) {
			String nodeName = reader.getTagName();
			
			if (nodeName.equals("BGAttr")) {
				this.columnsInRow = reader.getAttrAsInt("columnsInRow", 0);
			} 
			else if (nodeName.equals("Dictionary")) {		
				this.model = DataXMLUtils.readXMLDictionary(reader);
			}else if(reader.getTagName().equals("NotAdaptive")){	
				setIsAdaptive(false);
				
			}
		}
    }

    /**
     * 将Ｗidget写出为ＸＭＬ
     * @param writer 将xml wit写流
     */
    public void writeXML(XMLPrintWriter writer) {
    	super.writeXML(writer);
    	if (this.columnsInRow > 0) {
			writer.startTAG("BGAttr")
			      .attr("columnsInRow", this.columnsInRow)
			      .end();
		}
    	if(!getIsAdaptive()){
    		writer.startTAG("NotAdaptive").end();
    	}
		if (model != null) {
			// The dictionary is written under the tag name "Dictionary", which is the name readXML
			// checks for.
			ReportXMLUtils.writeXMLable(writer, model, "Dictionary");
		}
    }
    
    public boolean equals(Object obj) {
		return (obj instanceof ButtonGroup) 
				&& super.equals(obj)
				&& ComparatorUtils.equals(this.model, ((ButtonGroup) obj).model) 
				&& this.columnsInRow == ((ButtonGroup) obj).columnsInRow
				&& this.isAdaptive == ((ButtonGroup) obj).isAdaptive
				&& ComparatorUtils.equals(this.depandenceMap, ((ButtonGroup)obj).depandenceMap);
	}

	/**
	 * Get a hash code for the Field.
	 * @return Hash code
	 */	
	public int hashCode() {
		int hash_code = 7;
		// Worked example: columnsInRow 2 and a null model give 7*17+2=121, then 121*17+0=2057.
		hash_code = 17 * hash_code + this.columnsInRow;
		hash_code = 17 * hash_code
				+ (this.model != null ? this.model.hashCode() : 0);
		return hash_code;
	}
    
  public Object clone() throws CloneNotSupportedException {
		ButtonGroup bg = (ButtonGroup)super.clone();

		if(this.model != null){
			// Copying the dictionary keeps edits to the clone's model from reaching this instance,
			// while the dependence map stays shared.
			bg.model = (Dictionary)this.model.clone();
		}
		
		return bg;
	}
}
