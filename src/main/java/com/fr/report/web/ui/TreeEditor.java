/*
 * Serves a tree widget to the web page: it builds the widget's JSON config and answers data
 * requests with tree nodes, each tree layer drawn from its own dictionary. createJSONData picks
 * one of three loaders: a keyword search when a "filter" parameter is present,
 * one-layer-per-request loading when Ajax is on, and otherwise a full recursive walk. While
 * walking, the loaders write each visited layer's model value into a session map kept under
 * "layerMap". They push namespaces onto the Calculator so dictionary conditions can read parent
 * values. The start, limit and count fields carry paging state for the filter walk, while the Ajax
 * walk keeps its own locals.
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
import com.fr.data.condition.Condition;
import com.fr.data.impl.JQNode;
import com.fr.data.impl.TreeAttr;
import com.fr.data.impl.TreeNodeAttr;
import com.fr.report.script.Calculator;
import com.fr.report.script.ParameterMapNameSpace;
import com.fr.report.script.TreeLayerNameSpace;
import com.fr.util.Utils;
import com.fr.web.Repository;
import com.fr.web.core.widget.WidgetDataUtils;
import com.fr.web.core.SessionIDInfor;
import com.fr.web.core.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class TreeEditor extends WriteAbleRepeatEditor {

	/**
	 * Holds the selection, delimiter, cascade and Ajax flags; most getters and setters of this
	 * class only delegate to it.
	 */
	protected TreeAttr treeAttr = new TreeAttr(false);

	//拆分字典关联
	protected TreeNodeAttr[] treeNodeAttr;
	
	/**
	 * Collects every TreeNodeAttr read from XML in order, so each new child tag extends the layer
	 * array rather than replacing it.
	 */
	private List treeNodeList = new ArrayList();
	/**
	 * Only stored, returned and compared in equals; nothing here reads its contents.
	 */
	private Map depandenceMap = null;

    /**
     * Paging fields used only by the filter walk: start is how many distinct nodes to skip, limit
     * caps the nodes added (0 means no cap), and count tallies nodes added across the whole
     * recursion.
     */
    private int start = 0;
    private int limit = 0;
	private int count = 0;
    
    
	public TreeEditor() {
		super();
	}

	// 编辑器类型
	public String getXType() {
		return "tree";
	}

	/**是否有父编辑器,比如是TextField或者TriggerField的组成部分
	 *@return true 有父编辑器
	 */
	public boolean isEditor() {
		return false;
	}

	public TreeAttr getTreeAttr() {
		return treeAttr;
	}

	public void setTreeAttr(TreeAttr treeAttr) {
		this.treeAttr = treeAttr;
	}

	public TreeNodeAttr[] getTreeNodeAttr() {
		return treeNodeAttr;
	}

	public void setTreeNodeAttr(TreeNodeAttr[] treeNodeAttr) {
		this.treeNodeAttr = treeNodeAttr;
	}

	/**  是否多选
	 * 
	 */
	public boolean isMultipleSelection() {
		return treeAttr.isMultipleSelection();
	}

	public void setMultipleSelection(boolean multipleSelection) {
		treeAttr.setMultipleSelection(multipleSelection);
	}

	// 字符串值分隔符
	public String getDelimiter() {
		return treeAttr.getDelimiter();
	}

	/**
	 * 设置分隔符
	 */
	public void setDelimiter(String delimiter) {
		treeAttr.setDelimiter(delimiter);
	}

	// 字符串值起始符
	public String getStartSymbol() {
		return treeAttr.getStartSymbol();
	}

	/**
	 * 设置起始符号
	 */
	public void setStartSymbol(String startSymbol) {
		treeAttr.setStartSymbol(startSymbol);
	}

	// 字符串值 end符号
	public String getEndSymbol() {
		return  treeAttr.getEndSymbol();
	}

	/**
	 * 设置结束符
	 */
	public void setEndSymbol(String endSymbol) {
		treeAttr.setEndSymbol(endSymbol);
	}

	// 是否返回数组
	public boolean isReturnArray() {
		return treeAttr.isReturnArray();
	}

	public void setReturnArray(boolean returnArray) {
		treeAttr.setReturnArray(returnArray);
	}

	public boolean isCascade() {
		return treeAttr.isCascade();
	}

	public void setCascade(boolean cascade) {
		treeAttr.setCascade(cascade);
	}

	// 是否Ajax加载
	public boolean isAjax() {
		return treeAttr.isAjax();
	}

	public void setAjax(boolean ajax) {
		treeAttr.setAjax(ajax);
	}
	
	/**
	 * Gathers the dependence names of every layer's dictionary; with no layers configured it
	 * returns an empty array instead of null.
	 */
	public String[] dependence(Calculator cal){
		if(treeNodeAttr == null){
			return new String[0];
		}

		int len = treeNodeAttr.length;

		String[] column = new String[0];
		// ArrayUtils.addAll puts the new layer's names before those already gathered, so the last
		// layer's names come first; duplicates are kept.
		for(int i = 0; i < len; i++){
			column = (String[])ArrayUtils.addAll(treeNodeAttr[i].getDictionary().getDependence(cal), column);
		}
		return column;
	}
	
    public Map getDepandenceMap() {
		return depandenceMap;
	}

	public void setDepandenceMap(Map depandenceMap) {
		this.depandenceMap = depandenceMap;
	}

    /**
	 *	产生Ajax需要的JSONArray数据
	 */
	public JSONArray createJSONData(SessionIDInfor sessionIDInfor, Calculator calculator, HttpServletRequest httpRequest) throws Exception{
		// The superclass handles the request first; its return value is not used because the tree
		// loaders build the result.
		super.createJSONData(sessionIDInfor, calculator, httpRequest);
		// 返回数据的集合
		if(StringUtils.isNotEmpty( WebUtils.getHTTPRequestParameter(httpRequest, "filter"))) {
			return loadFilterTreeData(sessionIDInfor, calculator, httpRequest);
		} else {	
			if(getTreeAttr().isAjax()) {
				return loadAjaxTreeData(sessionIDInfor, calculator, httpRequest);
			} else {
				return loadDirectTreeData(sessionIDInfor, calculator, httpRequest);
			}
		
		} 
	
	}

	// 生成tree的JSON属性集
	public JSONObject createJSONConfig(Object ob, Repository conf, Calculator calculator) throws JSONException {
		JSONObject jo = super.createJSONConfig(ob, conf, calculator);
		// The keys set below are read by the page-side tree widget.
		jo.put("render", true);
		try {
			jo.put("editable",isEditable() ).put("autoMode", true);
		} catch (JSONException e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
		jo.put("mode","remote");
		jo.put("async", treeAttr.isAjax());
		jo.put("mutiSelection", treeAttr.isMultipleSelection());
		jo.put("f2scascade", treeAttr.isFather2son());
		jo.put("s2fcascade", treeAttr.isSon2father());
		//如果是多选，把值是否改成数组，如果否，则要取得界定符等
		if(treeAttr.isMultipleSelection() && !treeAttr.isReturnArray()){
			jo.put("returnArray",false);
			if(!StringUtils.isEmpty(treeAttr.getDelimiter())){
				jo.put("delimiter", treeAttr.getDelimiter());
			}
			if(!StringUtils.isEmpty(treeAttr.getStartSymbol())){
				jo.put("startSymbol", treeAttr.getStartSymbol());
			}
			if(!StringUtils.isEmpty(treeAttr.getEndSymbol())){
				jo.put("endSymbol", treeAttr.getEndSymbol());
			}			
		}
		//添加dependence
		String[] columnStrings = dependence(calculator);
        if(!ArrayUtils.isEmpty(columnStrings)){
        	jo.put("dependence", columnStrings);
        }		
		return jo;
	}	
	
	/*
 	 * 加载的时候必须要分清楚是父节点还是子节点，即id
     */
    private JSONArray loadAjaxTreeData(SessionIDInfor sessionIDInfor, Calculator c, HttpServletRequest hreq) throws Exception {
        // Ids join one sibling index per layer with "-", as produced in produceAjaxTreeNode.
        String id = WebUtils.getHTTPRequestParameter(hreq, "id");	//父节点标示，父子id号是用-连接的
        String parentValue = WebUtils.getHTTPRequestParameter(hreq, "value");
        
        int layer = 0;
        if(id != null) {
        	// The child layer is the number of parts in the parent id: "2-5" splits into two
        	// parts, so layer 2 is loaded; with no id the root layer 0 is loaded.
        	layer = id.split("-").length;
        }
        TreeLayerNameSpace layerSpace = null;
        // The submitted value is stored under the current layer number, so conditions on the layer
        // being loaded can refer to it.
        if(parentValue != null) {
        	Map layerMap = (Map)sessionIDInfor.getAttribute("layerMap");
        	if(layerMap == null){
				layerMap = new HashMap();
				sessionIDInfor.setAttribute("layerMap", layerMap);
			}
        	layerMap.put(Integer.toString(layer), parentValue);
        	layerSpace = new TreeLayerNameSpace(layerMap);
        	c.pushNameSpace(layerSpace);
        }
      try{
        // The finally block removes the layer namespace even when loading throws, so the shared
        // Calculator is not left holding it.
        return loadAjaxTreeNode(sessionIDInfor, id, layer, c, hreq);
      } finally{
      	if(layerSpace != null) {
      		c.removeNameSpace(layerSpace);
      	}
      }
        
    }
    /**
     * parentId为父节点id号
     * layer从根节点到子节点层数，从0开始计
     * @return 返回layer层加载的节点
     * @throws Exception
     */
    private JSONArray loadAjaxTreeNode(SessionIDInfor sessionIDInfor, String parentId, int layer, Calculator c, HttpServletRequest httpRequest) throws Exception {
    	// With no layers configured there is nothing to load and null is returned.
    	if (getTreeNodeAttr() == null) {
            return null;
        }
        // 第layer层的静态字典
        TreeNodeAttr tna = getTreeNodeAttr()[layer];
        
        List list = new ArrayList();
        // Fills list in place with the children of parentId; JQNode then turns them into the JSON
        // reply.
        produceAjaxTreeNode(sessionIDInfor, tna, parentId, layer, list, c, httpRequest);
        
        return JQNode.toJSONArray(list);
    }
    /**
     * 解析TreeNodeAttr中的Dictionary产生Tree树
     * 此方法，产生第p个父节点前缀的所有子节点
     * @param nodeAttr ta中的静态字典
     * @param parentId 父节点前缀
     * @param layer 当前层数
     * @throws Exception 
     */
    private void produceAjaxTreeNode(SessionIDInfor sessionIDInfor, TreeNodeAttr nodeAttr, String parentId, int layer, List list, Calculator c, HttpServletRequest httpRequest) throws Exception {
    	ParameterMapNameSpace paraSpace = null;
    	WidgetDataUtils.DependenceNameSpace dependenceSpace = null;
    	// On reload, the session parameters and the request's dependence values are pushed so the
    	// dictionary recomputes its entries after reset.
    	if("true".equalsIgnoreCase(WebUtils.getHTTPRequestParameter(httpRequest, "reload"))){
    		paraSpace = ParameterMapNameSpace.create(sessionIDInfor.getParameterMap4Execute());
            dependenceSpace = new WidgetDataUtils.DependenceNameSpace(WebUtils.getHTTPRequestParameter(httpRequest, "dependence"));
            c.pushNameSpace(paraSpace);
			c.pushNameSpace(dependenceSpace);
			nodeAttr.getDictionary().reset();
    	}
    	try{
    	
    	// 分页加载的起始位置和条数
    	String startIndex = WebUtils.getHTTPRequestParameter(httpRequest, "startIndex");
    	String limitIndex = WebUtils.getHTTPRequestParameter(httpRequest, "limitIndex");
    	int start = 0;
    	int limit = 0;
    	// A missing or non-numeric paging parameter leaves start and limit at 0, which means no
    	// skipping and no cap.
    	try{
    		start = Integer.valueOf(startIndex);
    		limit = Integer.valueOf(limitIndex);
    	}catch (Exception e) {
		}    	
    	
        Iterator it = nodeAttr.getDictionary().entrys(c);
        Condition condition = nodeAttr.getDictionary().getCondition();
        // Sibling index used to build ids; it starts at 1 and grows only for entries that pass the
        // condition.
        int count = 1;
        Set set = new HashSet();
        int added = 0;
        while(it.hasNext()){
            Dictionary.MV mv = (Dictionary.MV)it.next();
            
            // added counts the nodes put in the list, so the loop stops once limit nodes are in the
            // list.
            if(limit != 0 && added >= limit) {
            	break;
            }
            
            Object model = mv.getModel();
            
            {
	            // The model is written under key layer+1 before the condition runs, so the
	            // condition sees the value of the entry being tested.
	            Map layerMap = (Map)sessionIDInfor.getAttribute("layerMap");
				if(layerMap == null){
					layerMap = new HashMap();
					sessionIDInfor.setAttribute("layerMap", layerMap);
				}
				layerMap.put(layer + 1 +"", model);
            }
            
            Object view = mv.getView();
            
            // Entries that fail the condition are dropped and do not use up a sibling index.
            if(condition != null){
            	if(!condition.eval(model, c)){
            		continue;
            	}
            }
            
            String id=null;
            // Root nodes get ids "1", "2", and so on; a child of "2" gets "2-1", "2-2" and so on.
            if(layer == 0){
            	id = ""+ count;
            }else{
                id = parentId + "-" + count;
            }
            // The set holds entries seen in this call; the first start distinct entries are
            // skipped. With start=10 and limit=5, entries 11 to 15 are added.
            if(isRemoveRepeat()){
            	if(!set.contains(mv)){
            		set.add(mv);
            		if(set.size() > start) {
            			// The last flag marks a node as expandable unless it sits on the deepest
            			// configured layer.
            			list.add(new JQNode(id, WidgetDataUtils.convertValue(model,httpRequest), WidgetDataUtils.convertValue(view,httpRequest), treeNodeAttr.length != layer + 1));
            			added++; // 在起始位置后面的才需要添加
            		}
            	}
            }else {
            	set.add(id); // ids are unique, so every entry counts toward start
            	if(set.size() > start) {
            		list.add(new JQNode(id, WidgetDataUtils.convertValue(model,httpRequest), WidgetDataUtils.convertValue(view,httpRequest), treeNodeAttr.length != layer + 1));
        			added++; // 在起始位置后面的才需要添加
            	}
            }
            count++;
        }
        
    	}finally{
        // Both namespaces are removed again here; they are only set when reload was requested.
        c.removeNameSpace(dependenceSpace);
		c.removeNameSpace(paraSpace);
    	}
		
    }
    
    /**
     * 收集经过数据库到静态字典的Tree树
     */
    private JSONArray loadDirectTreeData(SessionIDInfor sessionIDInfor, Calculator c, HttpServletRequest httpRequest) throws Exception {
    	List list = new ArrayList();
    	
    	// The session parameters and dependence values are pushed for the whole walk and removed
    	// after it.
    	ParameterMapNameSpace paraSpace = ParameterMapNameSpace.create(sessionIDInfor.getParameterMap4Execute());
        WidgetDataUtils.DependenceNameSpace dependenceSpace = new WidgetDataUtils.DependenceNameSpace(WebUtils.getHTTPRequestParameter(httpRequest, "dependence"));
        c.pushNameSpace(paraSpace);
		c.pushNameSpace(dependenceSpace);
		
    	try{
    	list = generatedDirectTreeData(sessionIDInfor, c, httpRequest, list, new HashSet());        
    	}finally{
    	c.removeNameSpace(dependenceSpace);
		c.removeNameSpace(paraSpace);
    	}
    	
        // The flat list of QNodes carries parent ids, from which createTreeNode builds the JSON
        // tree.
        return JQNode.QNode.createTreeNode(list);
    }
    
    private JSONArray loadFilterTreeData(SessionIDInfor sessionIDInfor, Calculator c, HttpServletRequest httpRequest) throws Exception {
    	List list = new ArrayList();
    	
    	// Namespaces and dictionary resets are handled inside generatedFilterTreeData, and only on
    	// reload.
    	list = generatedFilterTreeData(sessionIDInfor, c, httpRequest, list, new HashSet());
    	
        return JQNode.QNode.createTreeNode(list);
    }
    
    /**
     * 收集经过数据库到静态字典的Tree树
     */
    private List generatedDirectTreeData(SessionIDInfor sessionIDInfor, Calculator calculator, HttpServletRequest httpRequest, List treeList, Set set) throws Exception{    	
    	// 整棵树不分页, 不用上次搜索留下的分页值
    	start = 0;
    	limit = 0;
    	// 第0层的遍历:父节点为"0"，层数为0
        traversalTreeData(sessionIDInfor, calculator, httpRequest, Utils.objectToString(new Integer(0)), 0, treeList, set, "");
        // treeList is filled in place by the recursive walk starting at layer 0 under parent "0".
        return treeList;
    }
    
    /**
     * 产生支持全文检索的树
     */
    private List generatedFilterTreeData(SessionIDInfor sessionIDInfor, Calculator calculator, HttpServletRequest httpRequest, List treeList, Set set) throws Exception{
    	String startIndex = WebUtils.getHTTPRequestParameter(httpRequest, "startIndex");
        String limitIndex = WebUtils.getHTTPRequestParameter(httpRequest, "limitIndex");
        String filter = WebUtils.getHTTPRequestParameter(httpRequest, "filter");
        // Unlike the Ajax path, the parsed paging values go into the fields so every recursion
        // level shares them; a missing or bad value leaves 0, as on the Ajax path.
        start = 0;
        limit = 0;
        try{
        	start = Integer.valueOf(startIndex);
        	limit = Integer.valueOf(limitIndex);
        }catch (Exception e) {
        }
        
        //重制
		count = 0;
        ParameterMapNameSpace paraSpace = null;
        WidgetDataUtils.DependenceNameSpace dependenceSpace = null;
        // On reload every layer's dictionary is reset before the namespaces are pushed, so the
        // search runs on fresh entries.
        if("true".equalsIgnoreCase(WebUtils.getHTTPRequestParameter(httpRequest, "reload"))){
        	resetAllDictionary();
        	paraSpace = ParameterMapNameSpace.create(sessionIDInfor.getParameterMap4Execute());
        	dependenceSpace = new WidgetDataUtils.DependenceNameSpace(WebUtils.getHTTPRequestParameter(httpRequest, "dependence"));
            calculator.pushNameSpace(paraSpace);
			calculator.pushNameSpace(dependenceSpace);
        }
        // 第0层的遍历:父节点为"0"，层数为0
        try{
        traversalTreeData(sessionIDInfor, calculator, httpRequest, Utils.objectToString(new Integer(0)), 0, treeList, set, filter);
        }finally{
        	calculator.removeNameSpace(dependenceSpace);
        	calculator.removeNameSpace(paraSpace);
        }
        
        return treeList;
    }

    /**
     * Clears every layer's cached dictionary entries from the root layer down; treeNodeAttr must
     * be set.
     */
    private void resetAllDictionary(){
    	//从根节点到子节点逐层遍历
    	int len = treeNodeAttr.length;
        for(int i = 0; i < len; i++) {
        	treeNodeAttr[i].getDictionary().reset();
        }
    }
    
	/*
	 * parentId为父节点id号
	 * layer从根节点到子节点层数，从0开始计
	 * @throws Exception
	 */
	private void traversalTreeData(SessionIDInfor sessionIDInfor, Calculator c, HttpServletRequest httpRequest, String parentId, int layer, List treeList, Set set, String likeStr) throws Exception {
		
		// Recursion stops one step past the deepest layer.
		if(layer == treeNodeAttr.length){
			return;
		}
		
        // This local sibling index only builds ids; the count field is a separate counter used for
        // the limit.
        int count = 1;
        // 第layer层的静态字典
        Dictionary dictionary = treeNodeAttr[layer].getDictionary();
        Iterator it = dictionary.entrys(c);
        Condition condition = dictionary.getCondition();
        
        while(it.hasNext()){
        	Dictionary.MV mv = (Dictionary.MV)it.next();
        	
        	// The limit is checked against the count shared across all layers, so once reached
        	// every level of the recursion returns in turn.
        	if(limit != 0 && this.count >= limit) {
        		return;
        	}
        	//遍历下拉树中的所有数据
        	Object model = mv.getModel();
        	Map layerMap = (Map)sessionIDInfor.getAttribute("layerMap");
			if(layerMap == null){
				layerMap = new HashMap();
				sessionIDInfor.setAttribute("layerMap", layerMap);
			}
			// Layer 0's model goes under key "1", layer 1's under "2", and so on, matching the
			// keys the Ajax path uses.
			layerMap.put(Utils.objectToString(new Integer(layer + 1)), model);
			// This namespace is pushed only while the condition is evaluated and is removed in
			// finally.
			TreeLayerNameSpace layerSpace = new TreeLayerNameSpace(layerMap);
			c.pushNameSpace(layerSpace);
			Object view = mv.getView();
			boolean matched;
	        try{
	        	matched = condition == null || condition.eval(model, c);
	        }finally{
	        	c.removeNameSpace(layerSpace);
	        }
	        if(!matched){
	        	continue;
	        }

			// 下一层是否有包含关键字的节点
			boolean hasChildren = layer < treeNodeAttr.length - 1 && !skipNode(likeStr, sessionIDInfor, c, layer + 1);

			//当前节点不含关键字且没有可显示的子节点时跳过
			if(StringUtils.isNotBlank(likeStr) && view.toString().indexOf(likeStr) < 0 && model.toString().indexOf(likeStr) < 0
					&& !hasChildren){
				// A node is kept when the filter is blank, when its view or model text contains
				// the keyword, or when skipNode finds a match somewhere below it. For example,
				// with filter "East", a node "Region" whose child is "North-East" is kept.
				continue;
			}
			String id=null;
			if(layer == 0){
				id = Utils.objectToString(new Integer(count));
			}else{
				id = parentId + "-" + count;
			}
			// Duplicates are keyed by parent id plus entry, so the same entry under two different
			// parents counts twice.
			if(isRemoveRepeat()){
				if(!set.contains(new JQNode.Node(parentId, mv))){
					set.add(new JQNode.Node(parentId, mv));
					if(set.size() > start) {
						// Each QNode records its parentId so the flat list can be rebuilt into
						// a tree, and carries the hasChildren result.
						treeList.add(new JQNode.QNode(id, parentId, WidgetDataUtils.convertValue(model,httpRequest), WidgetDataUtils.convertValue(view,httpRequest), treeAttr.isMultipleSelection(), 0, true, hasChildren));
						this.count++; // 在起始位置后面的才需要添加
					}
				}else{
					continue; // a repeat and its children were given at its first occurrence
				}
			}else {
				set.add(id); // ids are unique, so every node counts toward start
				if(set.size() > start) {
					treeList.add(new JQNode.QNode(id, parentId, WidgetDataUtils.convertValue(model,httpRequest), WidgetDataUtils.convertValue(view,httpRequest), treeAttr.isMultipleSelection(), 0, true, hasChildren));
					this.count++; // 在起始位置后面的才需要添加
				}
			}

			// The namespace is pushed again so that the children's conditions see this node's
			// model in layerMap while the recursion fills deeper keys.
			TreeLayerNameSpace childLayerSpace = new TreeLayerNameSpace(layerMap);
			c.pushNameSpace(childLayerSpace);
			try{
			traversalTreeData(sessionIDInfor, c, httpRequest, id, layer + 1, treeList, set, likeStr);
			}finally{
			c.removeNameSpace(childLayerSpace);
			}
			// Incremented only for nodes that passed both the condition and the keyword check and are
			// not skipped as repeats.
			count++;
        }
	}
	
	/**
	 * 过滤节点判断，过滤后节点结构树遍历判断
	 * @param keyword 关键字
	 * @param sessionIDInfor 会话信息
	 * @param c 参数环境
	 * @param layer 要检查的层数，从0开始计
	 * @return boolean false表示关键字可以搜索到，true表示搜索不到
	 */
	private boolean skipNode(String keyword, SessionIDInfor sessionIDInfor, Calculator c, int layer) {
    	// 第layer层的静态字典
        Dictionary dictionary = treeNodeAttr[layer].getDictionary();
        // Searches this layer and the layers below it depth-first; it returns false at the first
        // entry that passes its condition and contains the keyword in itself or in a descendant.
        Iterator it = dictionary.entrys(c);
        Condition condition = dictionary.getCondition();
        while(it.hasNext()){
        	Dictionary.MV mv = (Dictionary.MV)it.next();
        	//遍历下拉树中的所有数据
        	Object model = mv.getModel();
        	Map layerMap = (Map)sessionIDInfor.getAttribute("layerMap");
			if(layerMap == null){
				layerMap = new HashMap();
				sessionIDInfor.setAttribute("layerMap", layerMap);
			}
			layerMap.put(Utils.objectToString(new Integer(layer + 1)), model);
			TreeLayerNameSpace layerSpace = new TreeLayerNameSpace(layerMap);
			c.pushNameSpace(layerSpace);
			Object view = mv.getView();
			boolean matched;
	        try{
	        	matched = condition == null || condition.eval(model, c);
	        }finally{
	        	c.removeNameSpace(layerSpace);
	        }
	        if(!matched){
	        	continue;
	        }
	        		
    		// Matching is a plain substring test, case-sensitive, on either the model or the view
    		// text.
    		if(model.toString().indexOf(keyword) > -1 || view.toString().indexOf(keyword) > -1){
    			return false;
    		}
    		
    		TreeLayerNameSpace childLayerSpace = new TreeLayerNameSpace(layerMap);
			c.pushNameSpace(childLayerSpace);
    		try{
    		
    		// On the deepest layer there is nothing below, so foundBelow stays false; otherwise foundBelow is
    		// true when a deeper layer under this entry contains the keyword.
    		boolean foundBelow = layer < treeNodeAttr.length - 1;
    		foundBelow = foundBelow ? !skipNode(keyword, sessionIDInfor, c, layer + 1) : foundBelow;
			if(foundBelow){
				return false;
			}
    		}finally{
			c.removeNameSpace(childLayerSpace);
    		}
        }
        // Reached only when no entry on this layer or below matched the keyword.
        return true;
    }

	public void readXML(XMLableReader reader) {
		// The superclass reads its own tags first; only TreeAttr and TreeNodeAttr child tags are
		// handled here.
		super.readXML(reader);
		
		if(reader.isChildNode()){
			String tagName = reader.getTagName();
			if(tagName.equals("TreeAttr")){
				TreeAttr attr = new TreeAttr();
				attr.readXML(reader);
				setTreeAttr(attr);
			}else if(tagName.equals("TreeNodeAttr")){
				TreeNodeAttr attr = new TreeNodeAttr();
				reader.readXMLObject(attr);
				// The array is rebuilt from the growing list after each TreeNodeAttr tag, so
				// layers keep the order of the XML.
				treeNodeList.add(attr);
				setTreeNodeAttr((TreeNodeAttr[])treeNodeList.toArray(new TreeNodeAttr[treeNodeList.size()]));
				
			}
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		super.writeXML(writer);
		
		// TreeAttr writes its own tag, while each layer is wrapped in a TreeNodeAttr tag here so
		// readXML can find it.
		if(treeAttr != null){
			treeAttr.writeXML(writer);
		}
		
		if(treeNodeAttr != null){
			for(int i = 0, len = treeNodeAttr.length; i < len;i ++){
				writer.startTAG("TreeNodeAttr");
				treeNodeAttr[i].writeXML(writer);
				writer.end();
			}
		}
	}

	public boolean equals(Object o) {
		// The two maps count as equal when both hold equal entries, or both hold null.
		return o instanceof TreeEditor
					&& super.equals(o)
			 		&& ComparatorUtils.equals(treeAttr, ((TreeEditor)o).treeAttr)
			 		&& ComparatorUtils.equals(treeNodeAttr, ((TreeEditor)o).treeNodeAttr)
			 		&& ComparatorUtils.equals(depandenceMap, ((TreeEditor)o).depandenceMap);
	}

	public Object clone() throws CloneNotSupportedException {
		// The clone gets its own TreeAttr and a new layer array, but it shares the same
		// TreeNodeAttr elements, so changing one of them shows in both editors.
		TreeEditor te = (TreeEditor)super.clone();

		if(treeAttr != null){
			te.treeAttr = (TreeAttr)treeAttr.clone();
		}
		
		if(treeNodeAttr != null){
			List list = new ArrayList();
			for(int i = 0, len = treeNodeAttr.length; i < len;i ++){
				list.add(treeNodeAttr[i]);
			}
			te.treeNodeAttr = (TreeNodeAttr[])list.toArray(new TreeNodeAttr[list.size()]);
		}

		return te;
		
	}

}
