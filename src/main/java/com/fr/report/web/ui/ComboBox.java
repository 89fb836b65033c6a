/*
 * Combo box widget that draws its choices from a Dictionary and serves them to the page on
 * request, in remote mode. createJSONData reads paging and filter request parameters, can
 * re-evaluate the dictionary under request namespaces, and emits matching value/text pairs.
 * createJSONConfig advertises editability, remote mode and the dictionary's dependencies so the
 * client knows when to reload. The XML methods store the dictionary under "Dictionary" and accept
 * three tag names when reading it back.
 */
package com.fr.report.web.ui;

import com.fr.base.ArrayUtils;
import com.fr.base.FRContext;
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

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * A combo box to select a value item. knowing as html select.
 */
public class ComboBox extends WriteAbleRepeatEditor implements DictionaryContainer{
	
	private Map depandenceMap = null;
	protected Dictionary mvList;
	private boolean alwaysReload = false;
	private int filterIndex = 0;
	
	public ComboBox() {
	}
	
	public Map getDepandenceMap() {
		return depandenceMap;
	}
	
	
	public void setDepandenceMap(Map depandenceMap) {
		this.depandenceMap = depandenceMap;
	}
	
	public String getXType() {
		return "combo";
	}
	
	public void setDictionary(Dictionary mvList){
		this.mvList = mvList;
	}
	
	public Dictionary getDictionary(){
		return this.mvList;
	}
	
	public String[] dependence(Calculator calculator){
		return mvList == null ? new String[0] : mvList.getDependence(calculator);
	}
	
	public JSONArray createJSONData(SessionIDInfor sessionIDInfo, Calculator calculator, HttpServletRequest req) throws Exception { 
		String startIndex = WebUtils.getHTTPRequestParameter(req, "startIndex");
		String limitIndex = WebUtils.getHTTPRequestParameter(req, "limitIndex");
		String filter = WebUtils.getHTTPRequestParameter(req, "filter");
		int start = 0, limit = 0;
		// If startIndex is missing or not a number, both values stay 0. If only limitIndex fails,
		// start keeps its parsed value and limit 0 means no limit.
		try {
			start = Integer.valueOf(startIndex);
			limit = Integer.valueOf(limitIndex);
		} catch (Exception e) {
		}
		
		JSONArray ja = super.createJSONData(sessionIDInfo, calculator, req);
		if(this.mvList == null){
			return ja;
		}
		
		ParameterMapNameSpace param = null;
		WidgetDataUtils.DependenceNameSpace dependence = null;
		// The dictionary is re-evaluated only when the widget always reloads or the request sends
		// reload=true. Otherwise cached entries are iterated and no namespaces are pushed.
		if( alwaysReload || "true".equalsIgnoreCase(WebUtils.getHTTPRequestParameter(req, "reload")) ){
			this.mvList.reset();
			param = ParameterMapNameSpace.create(sessionIDInfo.getParameterMap4Execute());
			dependence = new WidgetDataUtils.DependenceNameSpace(WebUtils.getHTTPRequestParameter(req, "dependence"));
			calculator.pushNameSpace(param);
			calculator.pushNameSpace(dependence);
		}
		try {
		Iterator entries = this.mvList.entrys(calculator);
		Set mvSet = new HashSet();		
		int matched = 0;
		// 分页: 跳过前 start 项, limit 为 0 时不限制条数
		for(int i=0; entries.hasNext() && (i<limit || limit==0); ){
			Dictionary.MV mv = (Dictionary.MV)entries.next();
			String value = WidgetDataUtils.toValueString(mv.getModel(), req);
			String text = WidgetDataUtils.toValueString(mv.getView(), req);
			// The filter is a case-insensitive substring test against either the value or the
			// text. A null filter accepts everything, and empty text is always rejected.
			if((filter == null || value.toUpperCase().indexOf(filter.toUpperCase()) != -1 || text.toUpperCase().indexOf(filter.toUpperCase()) != -1) && StringUtils.isNotEmpty(text)){
				if(this.isRemoveRepeat()){ // 过滤掉重复的值。
					if(!mvSet.contains(mv)){
						mvSet.add(mv);
						// mvSet's size counts the distinct matched entries seen so far, and an
						// entry is emitted only once that count passes start. With start 2 and
						// limit 3 and distinct entries, the first two matches are skipped and the
						// next three are emitted, after which i reaches 3 and the loop stops.
						if(mvSet.size() > start) {
							ja.put(new JSONObject().put("value", value).put("text", text));
							i++;
						}
					}
				} else {
					// Every matched entry counts toward start, repeated ones too.
					if(++matched > start) {
						ja.put(new JSONObject().put("value", value).put("text", text));
						i++;
					}
				}
			}
		}
		} finally {
		// Removal runs in reverse order of pushing, and it runs on every call, including calls
		// where no namespaces were pushed and both references are still null.
		calculator.removeNameSpace(dependence);
		calculator.removeNameSpace(param);
		}
		return ja;
	}
	
	public JSONObject createJSONConfig(Object ID, Repository repository, Calculator ca) throws JSONException{
		JSONObject jo = super.createJSONConfig(ID, repository, ca);
		
		try {
			jo.put("editable", this.isEditable() )
			  .put("autoMode", true);							

		} catch (JSONException e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
		// Remote mode, together with the dependence names added below, tells the client to fetch
		// choices through createJSONData instead of embedding them.
		jo.put("mode", "remote");
		String[] dependence = this.dependence(ca);
		if(!ArrayUtils.isEmpty(dependence)){
			jo.put("dependence",dependence);
		}
		return jo;
	}
	
	public void readXML(XMLableReader reader) {
    	super.readXML(reader);
    	
		if (reader.isChildNode()) {
			String nodeName = reader.getTagName();
			// All three tag names load the same dictionary, so XML saved under any of them reads
			// back. writeXML only ever emits "Dictionary".
			if (nodeName.equals("Dictionary") || nodeName.equals("MVList")) {
				this.mvList = DataXMLUtils.readXMLDictionary(reader);
			} else if("Dict".equals(nodeName)) {
				this.mvList = DataXMLUtils.readXMLDictionary(reader);
			}
		}
    }

    /**
     * 将Ｗidget写出为ＸＭＬ
     * @param writer 将xml wit写流
     */
    public void writeXML(XMLPrintWriter writer) {
    	super.writeXML(writer);
    	
		if (mvList!= null) {
            ReportXMLUtils.writeXMLable(writer, mvList, "Dictionary");
		}
    }
    
    
    public boolean equals(Object obj) {
		return (obj instanceof ComboBox) 
			&& super.equals(obj)
			&& ComparatorUtils.equals(this.mvList,((ComboBox)obj).mvList)
			&& ComparatorUtils.equals(this.depandenceMap, ((ComboBox)obj).depandenceMap)
			;
	}
  
  public Object clone() throws CloneNotSupportedException{
		ComboBox combo = (ComboBox)super.clone();

		if(this.mvList!=null){
			// The copied dictionary keeps this box and its clone from sharing one model.
			combo.mvList = (Dictionary)this.mvList.clone();
		}
		return combo;
	}
}
