/*
 * Turns the cells of an expanded report into the category, series-name and value arrays a chart
 * needs, then builds the chart painter from them. buildChartPainter points the shared calculator
 * at the chart's cell and evaluates the chart's formulas. When the filter definition is
 * report-based, it resolves the category, series-name and value definitions into arrays of
 * expanded cells. Helper methods sort those cells by row and column, lay them out as a
 * name-by-category matrix, and pad ragged rows. They lay out cells by grid position, by matching
 * spans, or by filling in order. Formulas are evaluated through the same calculator, and its
 * current column-row is restored before the painter is created.
 */
package com.fr.report.core.expand;
import com.fr.base.ColumnRow;
import com.fr.base.core.list.IntList;
import com.fr.base.core.util.ListSet;
import com.fr.chart.Chart;
import com.fr.chart.ChartCollection;
import com.fr.chart.ChartPainter;
import com.fr.chart.plot.GanttPlot;
import com.fr.chart.plot.XYPlot;
import com.fr.data.ChartData;
import com.fr.data.core.define.FilterDefinition;
import com.fr.data.core.define.ReportDataDefinition;
import com.fr.data.impl.ReportChartData;
import com.fr.data.impl.TopChartData;
import com.fr.report.CellElement;
import com.fr.report.cellElement.Formula;
import com.fr.report.script.Primitive;
import com.fr.report.script.core.FArray;
import com.fr.report.script.core.parser.UtilEvalError;
import com.fr.util.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Final expander whose chart helpers read cell values through the calculator it inherits from
 * BaseExpander.
 */
public final class CellExpander extends BaseExpander {
	
	private RowRangeProvider rowProvider = new RowRangeProvider();
	
	private int columnCount;

	/**
	 * A cell after expansion, which is also a block container. The chart code relies on its row,
	 * column, spans, value, template group and row and column parents.
	 */
	private interface ExpandedCell extends CellElement, BlockContainer {
	    
	    void setExpandIndex(int i);
	    
	    int getOrder();
	    
	    /**
	     * The chart code reads getTemplateElement() from this group to compare the expanded span
	     * of a cell with the span it had in the template.
	     */
	    CellGroup getBoxElement2();
	    void setContext(CellGroup cg);
        
	    Object getCachedValue();
	    boolean isExpanded();
	    
	    boolean isMerged();
	}
	
        // Creates a ChartPainter for chart.
        private ChartPainter buildChartPainter(ExpandedCell cell, ChartCollection cc, int width, int height){
        	// A missing collection, or one holding no charts, yields no painter before the
        	// calculator is touched.
        	if(cc == null || cc.getChartSize() == 0) {
        		return null;
        	}
        	// Saves the calculator's position so it can be restored at the end. Formulas below are
        	// evaluated relative to the chart's own cell, or to no cell when none is given.
        	ColumnRow columnRow = calculator.getCurrentColumnRow();
        	if(cell != null){
	        	calculator.setCurrentColumnRow(ColumnRow.valueOf(cell.getColumn(), cell.getRow()));
        	}else{
        		calculator.setCurrentColumnRow(null);
        	}
        	// Chart formulas must be resolved against the position set above before the selected
        	// chart and its data are read.
        	cc.dealFormula(calculator);
        	Chart chart = cc.getSelectedChart();
        	// These stay -1 and pass through to TopChartData when the definition is not
        	// report-based.
        	int topCate = -1;
        	int topValue = -1;
        	ChartData chartData = null;
    		FilterDefinition fd = cc.getFilterDefinition();
        	// XY and Gantt plots are passed to dealChartTableData as not new; every other plot
        	// type counts as new.
        	boolean newChart = !(chart.getPlot() instanceof XYPlot || chart.getPlot() instanceof GanttPlot);
            // This table-data result is kept unless the definition is report-based, in which case
            // it is replaced below.
            chartData = cc.dealChartTableData(calculator, newChart);
    		// Report-based data is rebuilt from cell values. Categories come first, then one pass
    		// per series definition adds names to nameList and value rows to valueList at matching
    		// indexes.
    		if(fd instanceof ReportDataDefinition){            	
    	        // Stays false in this method, so categories keep their duplicates and their order.
    	        boolean isDistinctCategory = false;
		    	ReportDataDefinition rdd = (ReportDataDefinition)fd;		    	
		    	topCate = rdd.getTopCate();
		    	topValue = rdd.getTopValue();
		    	
		        java.util.List<Object> valueList = new ArrayList<Object>();
		        java.util.List<Object> nameList = new ArrayList<Object>();
		        java.util.List<Object> categoryList = new ArrayList<Object>();
		        java.util.List<ReportDataDefinition.SeriesDefinition> seriesList = rdd.getSeriesList();
		        		        
		        FArray reportValue = ReportDataDefinition.calculateChartDataDefinition(rdd.getCategoryName(), calculator);
		        // Duplicates are kept here; the cells come back sorted by row, then column.
		        ExpandedCell[] categoryCells = collectCells(reportValue, false);
		        
		        // When every element is a cell array, each non-primitive category cell is repeated
		        // once per extra row or column it spans beyond its template.
		        if (isCellArray(reportValue)) {
			        for (int i = 0; i < categoryCells.length; i++){
				        if (!(categoryCells[i].getValue() instanceof Primitive)){
					    	// For example, a cell spanning 3 columns and 1 row whose template
					    	// spans 1 by 1 gives 3 - 1 + 1 - 1 + 1 = 3 copies; an unexpanded cell
					    	// gives 1.
					    	int times = categoryCells[i].getColumnSpan() 
									 - categoryCells[i].getBoxElement2().getTemplateElement().getColumnSpan() 
									 + categoryCells[i].getRowSpan()  
									 - categoryCells[i].getBoxElement2().getTemplateElement().getRowSpan() + 1; 
					        for (int t = 0; t < times; t++){
					        	categoryList.add(Utils.objectToString(evaluateValue(categoryCells[i].getValue())));
					        }
					    }
			        }
		        } else {
		    		// In a mixed result, cell arrays contribute every evaluated cell value and
		    		// other non-primitive elements their string form; primitives are skipped.
		    		FArray fArray = reportValue;
			    	for (int i = 0; i < fArray.length(); i++){
					    	if(fArray.elementAt(i) instanceof ExpandedCell[]){
				    		ExpandedCell[] cells = (ExpandedCell[])fArray.elementAt(i);
					    		for (int j = 0; j < cells.length; j++){
					    			categoryList.add(Utils.objectToString(evaluateValue(cells[j].getValue())));
					    		}
				    	} else if(!(fArray.elementAt(i) instanceof Primitive)){
				    		categoryList.add(Utils.objectToString(fArray.elementAt(i)));
				    	}
			    	}
		    	}
		        
		        // Each series definition adds one or more rows to valueList. A name already in
		        // nameList reuses its row, so values of a repeated series name extend the same
		        // list.
		        for (int i = 0; i < seriesList.size(); i++){
		        		ReportDataDefinition.SeriesDefinition def = (ReportDataDefinition.SeriesDefinition)(seriesList.get(i));
				        FArray seriesName = ReportDataDefinition.calculateChartDataDefinition(def.getSeriesName(), calculator);
				        
				        // Series names are kept once each in first-seen order; position j in this
				        // set names row j of the value matrix below.
				        ListSet set = new ListSet();
				        // Duplicate cells are dropped through a HashSet before sorting by row and
				        // column.
				        ExpandedCell[] nameCells = collectCells(seriesName, true);
		
				        //系列名是矩阵
				        boolean seriesNameIsArray = isCellArray(seriesName);
				        if (seriesNameIsArray) {
				        		for (int j = 0; j < nameCells.length; j++){
				        			if (!(nameCells[j].getValue() instanceof Primitive)){
				 					    set.add(Utils.objectToString(evaluateValue(nameCells[j].getValue())));
		    					    }
		    				}		    		
		    				} else {
		    					FArray fArray = seriesName;
		    					for (int j = 0; j < fArray.length(); j++){
		    						if(fArray.elementAt(j) instanceof ExpandedCell[]){
		    				    		ExpandedCell[] cells = (ExpandedCell[])fArray.elementAt(j);
		    				    		for (int k = 0; k < cells.length; k++){
		    				    			set.add(Utils.objectToString(evaluateValue(cells[k].getValue())));
		    				    		}
		    		    	} else if(!(fArray.elementAt(j) instanceof Primitive)){
		    		    		set.add(Utils.objectToString(evaluateValue(fArray.elementAt(j))));
		    		    	}
					    }
				        }
				        
				        //值是表格
				        FArray reportVal = ReportDataDefinition.calculateChartDataDefinition(def.getValue(), calculator);
				        // When the values form a grid, data holds one row and one column per
				        // distinct cell position; it is then reshaped so that each row belongs to
				        // one series.
				        if (isCellArray(reportVal)){
				            Object[][] data = toCellMatrix(reportVal);
				            if (seriesNameIsArray) {
				                ExpandedCell[] valueCells = collectCells(reportVal, true);
				                ExpandedCell[] seriesNames = nameCells;
				                // A true two-dimensional grid may be transposed. A single row or
				                // column whose category, name and value cells line up is rebuilt
				                // by span matching, and every other layout goes to buildMatrix.
				                if(data.length != 1 && (data.length <= 0 || data[0].length != 1)){
				                	boolean reverse = false;
				                	// Transpose when the category or series cells lead the values, or the matrix shape is the other way round
				                	if(categoryCells.length > 0 && seriesNames.length > 0 && valueCells.length > 0
				                			&& (categoryCells[0].equals(valueCells[0].getRowParent()) || seriesNames[0].equals(valueCells[0].getColumnParent()))
				                			|| categoryCells.length > 0 && valueCells.length > 0
				                			&& categoryCells[0].getColumn() == valueCells[0].getColumn() - 1
				                			&& categoryCells[0].getRow() == valueCells[0].getRow()
				                			|| seriesNames.length > 0 && valueCells.length > 0
				                			&& seriesNames[0].getRow() == valueCells[0].getRow() - 1
				                			&& seriesNames[0].getColumn() == valueCells[0].getColumn()
				                			|| data.length > 0 && categoryCells.length != seriesNames.length
				                			&& categoryCells.length == data.length
				                			&& seriesNames.length == data[0].length){
				                		reverse = true;
				                	}
				                	// Transposes so rows follow series names; for example, a 3x2
				                	// grid becomes 2x3.
				                	if(reverse){
				                		int n = data.length;
				                		int m = (n == 0) ? 0 : data[0].length;
				                		Object newdata[][] = new Object[m][n];
				                		for (int j = 0; j < n; j++) {
				                			for (int k = 0; k < m; k++) {
				                				newdata[k][j] = data[j][k];
				                			}
				                		}
				                		data = newdata;
				                	}
				                }else if(data.length == 1 && categoryCells.length > 0 && seriesNames.length > 0
				                		&& categoryCells[0].getColumn() == seriesNames[0].getColumn() 
				                		&& seriesNames[0].getColumn() == valueCells[0].getColumn()
				                		&& categoryCells[categoryCells.length - 1].getColumn() + categoryCells[categoryCells.length - 1].getColumnSpan() 
				                		== seriesNames[seriesNames.length - 1].getColumn() + seriesNames[seriesNames.length - 1].getColumnSpan()
				                		&& seriesNames[seriesNames.length - 1].getColumn() + seriesNames[seriesNames.length - 1].getColumnSpan()
				                		== valueCells[valueCells.length - 1].getColumn() + valueCells[valueCells.length - 1].getColumnSpan()){
				                	// Single row case: category, name and value cells start in the
				                	// same column and end on the same column, so each value is
				                	// paired with the cells covering it.
				                	data = buildLabeledMatrix(categoryCells, seriesNames, valueCells, isDistinctCategory, categoryList);
				                }else if(data.length > 0 && data[0].length == 1 && categoryCells.length > 0 && seriesNames.length > 0
				                		&& categoryCells[0].getRow() == seriesNames[0].getRow() 
				                		&& seriesNames[0].getRow() == valueCells[0].getRow()
				                		&& categoryCells[categoryCells.length - 1].getRow() + categoryCells[categoryCells.length - 1].getRowSpan() 
				                		== seriesNames[seriesNames.length - 1].getRow() + seriesNames[seriesNames.length - 1].getRowSpan()
				                		&& seriesNames[seriesNames.length - 1].getRow() + seriesNames[seriesNames.length - 1].getRowSpan()
				                		== valueCells[valueCells.length - 1].getRow() + valueCells[valueCells.length - 1].getRowSpan()){    
				                	// Single column case: the same pairing, with the cells aligned
				                	// by row instead of by column.
				                	data = buildLabeledMatrix(categoryCells, seriesNames, valueCells, isDistinctCategory, categoryList);    
				                } else {
				                	// Any other layout is filled by buildMatrix from the cell
				                	// counts and parent links.
				                	data = buildMatrix(categoryCells, seriesNames, valueCells, isDistinctCategory);
				                }
				            } else if (set.size() <= 1 && data.length >= 1 && data[0].length == 1) {
				                // A single column with at most one series name becomes one row, so
				                // the whole column forms a single series; for example, 4x1 becomes
				                // 1x4.
				                Object newdata[][] = new Object[1][data.length];
				                for (int j = 0; j < data.length; j++) {
				                    newdata[0][j] = data[j][0];
				                }
				                data = newdata;
		            		}
				            
				            //规整矩阵，并且把矩阵加入datalist
				            {
				                //j是行
				                int n = data.length;
				                //k是列
				                int m = (n == 0) ? 0 : data[0].length;
				
				                // Row j takes the j-th series name. Rows beyond the names each get
				                // a null name and a fresh list.
				                for (int j = 0; j < n; j++) {
				                    List col = null;
				                    if (j < set.size()){
				                        // Reuses the list of a name seen in an earlier series
				                        // definition, so its values continue that row.
				                        int idx = nameList.indexOf(set.get(j));
				                        if (idx != -1){
				                        	col = (ArrayList)valueList.get(idx);
				                        } else {
				                        	col = new ArrayList();
				                	        	nameList.add(set.get(j));
				                	        	valueList.add(col);
				                        }
				                    } else {
				                	    	col = new ArrayList();
				                	    	nameList.add(null);
				                        valueList.add(col);
				                    }
				                    
				                    for (int k = 0; k < m; k++) {
				                        col.add(evaluateValue(data[j][k]));
				                    }
				                }
				            }
				        } else {
				        		// Values that are not a grid all go to the first series name; with
				        		// no name they are not collected.
				        		FArray fArray1 = reportVal;
				        		if (set.size() > 0){
				        			int first = 0;
				                int idx = nameList.indexOf(set.get(first));
				                List list = null;
				                if (idx != -1){
				                	list = (ArrayList)valueList.get(idx);
				                } else {
				                	list = new ArrayList();
				        	    	nameList.add(set.get(first));
				        	    	valueList.add(list);
				                }
				                
				                // Cell arrays contribute every cell value, and other non-primitive
				                // elements contribute their evaluated value.
				                for (int j = 0; j < fArray1.length(); j++){
						        	if(fArray1.elementAt(j) instanceof ExpandedCell[]){
						    		ExpandedCell[] cells = (ExpandedCell[])fArray1.elementAt(j);
						        		for (int k = 0; k < cells.length; k++){
						        			list.add(evaluateValue(cells[k].getValue()));
						        		}
						    	} else if(!(fArray1.elementAt(j) instanceof Primitive)){
						    		list.add(evaluateValue(fArray1.elementAt(j)));
						    	}
						    }
		        			}
				        	
				        }
				    }		    		        
	
			    	// Removes repeated categories while keeping first-seen order.
			    	if (isDistinctCategory) {
				    	ListSet lset = new ListSet();
				    	for (int i = 0; i < categoryList.size(); i++){
				    		    lset.add(categoryList.get(i));
				    	}
				    	categoryList = new ArrayList(lset);
			    	}
				        
				    // Rows of unequal length are padded with nulls to the longest row.
				    Object[][] result = padToMatrix(valueList);
				    // nameList and valueList always grow together, so this array holds exactly one
				    // name per matrix row.
				    Object[] sereisName = nameList.toArray(new Object[result.length]);
			
				    Object[] categoryName;
				    if (result.length > 0) {
				    		// Extra categories are trimmed to the matrix width. If there are
				    		// fewer, toArray leaves the remaining slots null.
				    		while (categoryList.size() > result[0].length) {
				    			categoryList.remove(categoryList.size() - 1);
				    		}
				    		categoryName = categoryList.toArray(new Object[result[0].length]);
			        } else {
				        // With no series rows there is no width to match, so the categories are
				        // dropped.
				        categoryList.clear();
			            categoryName = new Object[0];
				    }
				        
				    ReportChartData rcd = new ReportChartData(categoryName, sereisName, result);
				    // The wrapper applies the top-category and top-value limits read from the
				    // definition.
				    chartData = new TopChartData(rcd, topCate, topValue);
		    }
            // Reached only when dealChartTableData returned null and the definition was not
            // report-based; the plot's default data is used instead.
            if(chartData == null) {
            	 ChartData defaultData = chart.getPlot().defaultChartData();
                 chartData = new TopChartData(defaultData, topCate, topValue);
            }
            // Restores the position saved at the start, so the calculator is left as it was found.
            calculator.setCurrentColumnRow(columnRow);
            
    		return chartData != null ? cc.createChartPainter(chartData, width, height) : null;
    }  
        
    /**
     * Returns true only when every element is a cell array and together they hold at least one
     * cell. An empty FArray gives false.
     */
    private boolean isCellArray(FArray fArray) {
    	int total = 0;
    	
    	for (int i = 0; i < fArray.length(); i++) {
    		if (!(fArray.elementAt(i) instanceof ExpandedCell[])){
    			return false;
    		}
    		total += ((ExpandedCell[])fArray.elementAt(i)).length;
    	}
    	if(total == 0){
    		return false;
    	} else {
    		return true;
    	}
    }

    /**
     * Every element must be a cell array, as isCellArray checks, or the cast fails. Distinct rows
     * and columns are numbered in first-seen order, so cells at rows 5 and 7 and columns 2 and 3
     * give a 2x2 matrix. Gaps and primitive-valued cells leave null.
     */
    private Object[][] toCellMatrix(FArray fArray) {
    	java.util.List<ExpandedCell[]> list = new ArrayList<ExpandedCell[]>();
    	IntList rowList = new IntList();
    	IntList colList = new IntList();
    	
    	for (int i = 0; i < fArray.length(); i++) {
    		ExpandedCell[] cells = (ExpandedCell[])fArray.elementAt(i);
    		list.add(cells);
    		for (int j = 0; j < cells.length; j++){
    			ExpandedCell cell = cells[j];
    			if (!rowList.contain(cell.getRow())){
    				rowList.add(cell.getRow());
    			}
    			if (!colList.contain(cell.getColumn())){
    				colList.add(cell.getColumn());
    			}
    		}
    	}
    	
    	Object[][] result = new Object[rowList.size()][colList.size()];
    	for (int i = 0; i < list.size(); i++) {
    		ExpandedCell[] cells = list.get(i);
    		for (int j = 0; j < cells.length; j++){
	        	if (!(cells[j].getValue() instanceof Primitive)){
	                int r = 0;
	                int c = 0;
	                int row = cells[j].getRow();
	                int col = cells[j].getColumn();
	                // A linear search for the compact index; every position is found, since all
	                // were collected in the first pass.
	                for (int k = 0; k < rowList.size(); k++){
	                	if (rowList.get(k) == row){
	                		r = k;
	                		break;
	                	}
	                }
	                for (int k = 0; k < colList.size(); k++){
	                	if (colList.get(k) == col){
	                		c = k;
	                		break;
	                	}
	                }
	                result[r][c] = evaluateValue(cells[j].getValue());
	            }
    		}
    	}
    	
    	return result;
    }
        
    /**
     * For each value cell, both cursors advance to the first category and name cells whose spans
     * reach it. Cursors only move forward, so the cells must be in row-then-column order, as
     * collectCells returns them. catNames is cleared and refilled with one category per matched
     * value.
     */
    private Object[][] buildLabeledMatrix(ExpandedCell[] cats, ExpandedCell[] names, ExpandedCell[] data, boolean isDistinctCategory, java.util.List catNames) {
    	catNames.clear();
    	java.util.List tempCat = new ArrayList();
    	ListSet tempCatSet = new ListSet();
    	java.util.List tempNames = new ArrayList();
    	ListSet tempNameSet = new ListSet();

    	int c = 0; int n = 0;
    	for (int i = 0; i < data.length; i++){
    		for (; (c < cats.length)
				     && ((cats[c].getColumn() > data[i].getColumn() || cats[c].getColumn() + cats[c].getColumnSpan()
			    		     < data[i].getColumn() + data[i].getColumnSpan()) 
			    		     && (cats[c].getRow() > data[i].getRow() || cats[c].getRow() + cats[c].getRowSpan() 
			    		    		 < data[i].getRow() + data[i].getRowSpan())); c++){
		    }
    		for (; (n < names.length) 
				 && ((names[n].getColumn() > data[i].getColumn()) || names[n].getColumn() + names[n].getColumnSpan()
			    		         < data[i].getColumn() + data[i].getColumnSpan())
			    		&& (names[n].getRow() > data[i].getRow() || names[n].getRow() + names[n].getRowSpan() 
			    		    		 < data[i].getRow() + data[i].getRowSpan()); n++){
		    }
    		// A category and a name are recorded only for a value matched on both sides.
    		if (n < names.length && c < cats.length) {
    			String catName = Utils.objectToString(evaluateValue(cats[c].getValue()));
    			tempCat.add(catName);
    			tempCatSet.add(catName);    			
    			String name = Utils.objectToString(evaluateValue(names[n].getValue()));
    			tempNames.add(name);
    			tempNameSet.add(name);
    		}
    	}
    	
    	catNames.addAll(tempCat);
    	
    	//得到按照系列分组排序的名
    	java.util.List tempNamesDistinct = new ArrayList(tempNameSet);
    	
    	//得到按照分类分组排序的名；如果分类是唯一值，就应该分类分组；如果分类是重复值，就应该按照值排列，即直接添加
    	java.util.List tempCatsDistinct = new ArrayList();
    	if(isDistinctCategory){
    		tempCatsDistinct.addAll(tempCatSet);
    	} else {
    		tempCatsDistinct.addAll(tempCat);
    	}
    	
        // Rows are the distinct names in first-seen order. Columns are the distinct categories, or
        // every category when isDistinctCategory is false.
        Object[][] result = new Object[tempNamesDistinct.size()][tempCatsDistinct.size()];
        
    	for (int i = 0; i < data.length; i++){
    		int namesIndex = tempNamesDistinct.indexOf(tempNames.get(i));
    		int catsIndex;
    		if(isDistinctCategory){
	    		catsIndex = tempCatsDistinct.indexOf(tempCat.get(i));
    		} else {
    			// Without distinct categories, value i goes to column i.
    			catsIndex = i;
    		}
    		if(namesIndex >= 0 && catsIndex >= 0 && !(data[i].getValue() instanceof Primitive)){
    			Object evaluateValue= evaluateValue(data[i].getValue());
    			result[namesIndex][catsIndex] = evaluateValue;
    		}
    	}
    	
    	return result;
    }

    /**
     * Builds a name-by-category matrix when cells do not line up. Categories and names are
     * repeated by their extra span, as in buildChartPainter, and the placement is chosen by
     * comparing the value count with those counts.
     */
    private Object[][] buildMatrix(ExpandedCell[] cats, ExpandedCell[] names, ExpandedCell[] data, boolean isDistinctCategory) {
    	//分类值
    	java.util.List tempCat = new ArrayList();
    	java.util.List tempCatAll = new ArrayList();
    	for (int i = 0; i < cats.length; i++){
        	if (!(cats[i].getValue() instanceof Primitive)){
        		tempCat.add(cats[i].getValue());
    	        // The same span count as in buildChartPainter: expanded spans minus template
    	        // spans, plus one.
    	        int times = cats[i].getColumnSpan() ;
    	        times = times - cats[i].getBoxElement2().getTemplateElement().getColumnSpan();
    	        times += cats[i].getRowSpan() ;
    	        times = times - cats[i].getBoxElement2().getTemplateElement().getRowSpan()+1;
    	        for (int t = 0; t < times; t++){
    	        	tempCatAll.add(cats[i].getValue());
    	        }
    	    }
        }
    	
    	//系列名
    	java.util.List tempNamesAll = new ArrayList();
    	// Series names are kept once each in first-seen order, while tempNamesAll keeps every
    	// span-repeated copy.
    	ListSet tempNameSet = new ListSet();
        for (int i = 0; i < names.length; i++){
        	if (!(names[i].getValue() instanceof Primitive)){
        		tempNameSet.add(names[i].getValue());
    	        int times = names[i].getColumnSpan() ;
    	        times = times - names[i].getBoxElement2().getTemplateElement().getColumnSpan();
    	        times+= names[i].getRowSpan() ;
    	        times = times - names[i].getBoxElement2().getTemplateElement().getRowSpan()+1;
    	        for (int t = 0; t < times; t++){
    	        	tempNamesAll.add(names[i].getValue());
    	        }
    	    }
        }
        
    	//得到按照系列分组排序的名
    	java.util.List tempNamesDistinct = new ArrayList(tempNameSet);
    	
    	//得到按照分类分组排序的名；如果分类是唯一值，就应该分类分组；如果分类是重复值，就应该按照值排列，即直接添加
    	java.util.List tempCatsDistinct = new ArrayList();
    	if(isDistinctCategory){
	    	ListSet catSet = new ListSet();
	    	for(int i = 0; i < tempCat.size(); i++){
	    		    catSet.add(tempCat.get(i));
	    	}
    		tempCatsDistinct = new ArrayList(catSet);
    	} else {
    		tempCatsDistinct.addAll(tempCat);
    	}
    	
        Object[][] result = null;
        
        if(isDistinctCategory){
        	result = new Object[tempNamesDistinct.size()][tempCatsDistinct.size()];
        } else {
        	result = new Object[tempNamesDistinct.size()][tempCatAll.size()];
        }
        int len = tempNamesDistinct.size();
        int width =  isDistinctCategory ? tempCatsDistinct.size() : tempCatAll.size();
        // One value per series name with at most one category gives a single column; for example,
        // 3 names and 3 values give 3x1.
        if(len == data.length && width <= 1){
        	result = new Object[len][1];
        	for(int i = 0; i < data.length; i++){
        		result[i][0] = evaluateValue(data[i].getValue());
        	}
        } else if(width == data.length && len <= 1) {
        	result = new Object[1][width];
        	for(int i = 0; i < data.length; i++){
        		result[0][i] = evaluateValue(data[i].getValue());
        	}
        } else if(tempNamesAll.size() == data.length && tempCatAll.size() == data.length){
	    	for (int i = 0; i < data.length; i++){
	    		int namesIndex = tempNamesDistinct.indexOf(tempNamesAll.get(i));
	    		int catsIndex;
	    		if(isDistinctCategory){
		    		catsIndex = tempCatsDistinct.indexOf(tempCatAll.get(i));
	    		} else {
	    			catsIndex = i;
	    		}
	    		if(namesIndex >= 0 && catsIndex >= 0 && !(data[i].getValue() instanceof Primitive)){
	    			Object evaluateValue= evaluateValue(data[i].getValue());
	    			result[namesIndex][catsIndex] = evaluateValue;
	    		}
	    	}
	    } else if(cats.length > 0 && data.length > 0 && (cats[0].equals(data[0].getRowParent()) || cats[0].equals(data[0].getColumnParent()))){
	    	int index = 0;
	    	for(int i = 0; i < tempNamesDistinct.size(); i++){
		    	for(int j = 0; j < tempCatsDistinct.size(); j++){
		    		if(index < data.length && !(data[index].getValue() instanceof Primitive)){
		                result[i][j] = evaluateValue(data[index].getValue());
		            }
		            index++;
		    	}
	    	}
	    } else {
	    	int index = 0;
	    	for(int j = 0; j < tempCatsDistinct.size(); j++){
	    		for(int i = 0; i < tempNamesDistinct.size(); i++){
		    		if(index < data.length && !(data[index].getValue() instanceof Primitive)){
		                result[i][j] = evaluateValue(data[index].getValue());
		            }
		            index++;
		    	}
	    	}
	    }
    	
    	return result;
    }

    /**
     * Each element must be a List, and the width is the longest list. Lists of sizes 2 and 4 give
     * a 2x4 matrix whose first row ends in two nulls; an empty list gives a 0x0 array.
     */
    private Object[][] padToMatrix(java.util.List list) {
    	int len = list.size();	    
	    int colLen = 0;
	    for (int  i = 0; i < len; i++) {
	    	java.util.List colList = (java.util.List)list.get(i);
	    	if (colList.size() > colLen) {
	    		colLen = colList.size();
	    	}
	    }
	    
	    Object[][] result = new Object[len][colLen];
	    for (int i = 0; i < len; i++) {
	    	java.util.List colList = (java.util.List)list.get(i);
	    	for (int j = 0; j < colLen; j++) {
	    		if (j < colList.size()) {
	        		result[i][j] = colList.get(j);
	    		} else {
	    			result[i][j] = null;
	    		}
	    	}
	    }
	    
	    return result;
    }

    /**
     * A formula returns its stored result when non-null; otherwise it is evaluated by the
     * calculator with cell values unwrapped. On an evaluation error the trace is printed and null
     * is returned. Any other value is returned as is.
     */
    private Object evaluateValue(Object value) {
    	Object result = null;
    	if (value instanceof Formula) {
    		Formula formula = (Formula)value;
    		try {
    			if(formula.getResult() != null){
    				result = formula.getResult();
    			} else {
    				result = calculator.evalWithCellUnwrapped(formula.getContent());
    			}
    	    } catch (UtilEvalError uee) {
    	    	uee.printStackTrace();
    	    }
    	} else {
    		result = value;
    	}
    	
    	return result;
    }
    
    /**
     * Flattens the cell arrays in an FArray into one array sorted by row, then column, ignoring
     * other elements. With clearSame, equal cells are kept once. A null or empty array gives an
     * empty result.
     */
    private ExpandedCell[] collectCells(FArray array, boolean clearSame) {
    	if (array == null || array.length() == 0) return new ExpandedCell[0];
    	
    	Collection set = null;
    	if (clearSame) {
    		set = new HashSet();
    	} else {
    		set = new ArrayList();
    	}
    	for (int i = 0; i < array.length(); i++) {
    		if(array.elementAt(i) instanceof ExpandedCell[]){
	    		List list = Arrays.asList((ExpandedCell[])array.elementAt(i));
	    		if (list.size() > 0){
	    			set.addAll(list);
	    		}
    		}
    	}
    	
    	ExpandedCell[] cells = (ExpandedCell[])set.toArray(new ExpandedCell[set.size()]);
        Arrays.sort(cells, new Comparator() {
  			  public int compare(Object objA, Object objB) {
  				ExpandedCell cellA = (ExpandedCell)objA;
  				ExpandedCell cellB = (ExpandedCell)objB;
  				int dr = cellA.getRow() - cellB.getRow();
  				if (dr != 0) {
  					return dr;
  				} else {
  					return cellA.getColumn() - cellB.getColumn();
  				}
  			}
		});
        return cells;
    }
	
	
	/**
	 * Binds cells.
	 * Collects the groups linked to each cell and hands them to that cell's box.
	 *
	 * @param	group	the cell groups to bind.
	 */
	private void bindCells(CellGroup[] group) {
		// Filled by linkNodes for every group; each key is a cell and each value a list of its
		// groups.
		Map spanMap = new HashMap();
		for (int i = 0; i < group.length; i++) {
			linkNodes(group[i], spanMap);
		}
		Iterator it = spanMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry spanEntry = (Map.Entry)it.next();
			CellElement cell = (CellElement)spanEntry.getKey();
			List spanc = (List)spanEntry.getValue();
			// Cells with no box at their position are skipped.
			BoxExpandBEB c = groupAt(cell.getColumn(), cell.getRow(), true);
			if (c != null) {
				c.attachGroups((CellGroup[])spanc.toArray(new CellGroup[spanc.size()]));
			}
		}
	}
}
