/*
 * Records which files one scheduled export produced for each set of parameter values, and writes
 * or reads that record as XML. Files are grouped under a copy of their parameter map, kept in
 * insertion order, so files with equal values end up in one list.
 */
package com.fr.schedule;

import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLReadable;
import com.fr.base.xml.XMLable;
import com.fr.base.xml.XMLableReader;
import com.fr.report.parameter.Parameter;
import com.fr.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次定时导出的说明 (存为结果目录下的 info.xml): 取多个值的参数, 每组参数值各导出了哪些文件.
 * XML: &lt;Parameter name=".."/&gt; 为取多个值的参数; &lt;TemplateFile name=".."&gt; 为一个文件,
 * 内含它那组参数值 &lt;P name=".." value=".."/&gt;.
 */
public class ViewScheduleSavedInfo implements XMLable {

	private Parameter[] fArrayParameters = new Parameter[0];
	// 参数值 (Map) -> 文件名的列表
	private final Map mapTemplateFileNames = new LinkedHashMap();

	public void setFArrayParameters(Parameter[] parameters) {
		this.fArrayParameters = parameters == null ? new Parameter[0] : parameters;
	}

	/**
	 * The map is copied, so later changes by the caller do not alter a stored key. Maps with the
	 * same entries match, so {area=north} with a.xls and then b.xls gives one key holding two
	 * names.
	 */
	public void addMapTemplateFileName(Map parameterMap, String fileName) {
		Map key = new LinkedHashMap(parameterMap);
		List names = (List) mapTemplateFileNames.get(key);
		if (names == null) {
			names = new ArrayList();
			mapTemplateFileNames.put(key, names);
		}
		names.add(fileName);
	}

	public void writeXML(XMLPrintWriter writer) {
		for (int i = 0; i < fArrayParameters.length; i++) {
			writer.startTAG("Parameter").attr("name", fArrayParameters[i].getName()).end();
		}
		for (Iterator it = mapTemplateFileNames.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			List names = (List) entry.getValue();
			// Each file name gets its own TemplateFile element that repeats the full set of P
			// entries, so the example above writes two elements, each holding area=north.
			for (int i = 0; i < names.size(); i++) {
				writer.startTAG("TemplateFile").attr("name", (String) names.get(i));
				for (Iterator pt = ((Map) entry.getKey()).entrySet().iterator(); pt.hasNext();) {
					Map.Entry p = (Map.Entry) pt.next();
					writer.startTAG("P").attr("name", Utils.objectToString(p.getKey()))
							.attr("value", Utils.objectToString(p.getValue())).end();
				}
				writer.end();
			}
		}
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			return;
		}
		// Each Parameter node appends one name by copying into a larger array; its value is null.
		if ("Parameter".equals(reader.getTagName())) {
			List list = new ArrayList();
			for (int i = 0; i < fArrayParameters.length; i++) {
				list.add(fArrayParameters[i]);
			}
			list.add(new Parameter(reader.getAttr("name"), null));
			fArrayParameters = (Parameter[]) list.toArray(new Parameter[list.size()]);
		} else if ("TemplateFile".equals(reader.getTagName())) {
			String fileName = reader.getAttr("name");
			final Map parameterMap = new LinkedHashMap();
			// The nested P nodes are read inside the TemplateFile node before the file is grouped;
			// values come back as attribute strings, whatever their type was when written.
			reader.readXMLObject(new XMLReadable() {
				public void readXML(XMLableReader r) {
					if (r.isChildNode() && "P".equals(r.getTagName())) {
						parameterMap.put(r.getAttr("name"), r.getAttr("value"));
					}
				}
			});
			addMapTemplateFileName(parameterMap, fileName);
		}
	}
}
