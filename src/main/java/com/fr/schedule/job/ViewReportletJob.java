/*
 * Quartz job that runs a report template once for each combination of scheduled parameter values
 * and exports the results into a directory named for the task and fire time. It reads the task and
 * reportlet ids from the merged JobDataMap and loads both through the JDBC DAO manager. A
 * Calculator seeded with $date set to the fire time evaluates the task parameters into a list of
 * parameter maps. Each map drives one report run and export, and each map's file names are
 * recorded in a ViewScheduleSavedInfo written as info.xml. Finally, the output's file actions run
 * over the exported files, excluding .cpr files.
 */
package com.fr.schedule.job;

import com.fr.base.FRContext;
import com.fr.base.Inter;
import com.fr.base.xml.BaseXMLUtils;
import com.fr.report.PageWorkBook;
import com.fr.report.TemplateWorkBook;
import com.fr.report.core.SimpleCellValueNameSpace;
import com.fr.report.parameter.Parameter;
import com.fr.report.script.Calculator;
import com.fr.schedule.ScheduleContext;
import com.fr.schedule.ViewScheduleSavedInfo;
import com.fr.schedule.output.OutputFileAction;
import com.fr.schedule.output.ScheduledOutput;
import com.fr.schedule.task.ScheduleTask;
import com.fr.schedule.util.ScheduleUtils;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import com.fr.util.Utils;
import com.fr.web.Reportlet;
import com.fr.web.ReportletException;
import com.fr.web.ReportletRequest;
import com.fr.web.cache.WebletFactory;
import com.fr.web.platform.entry.ReportletEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @see Job
 */
public class ViewReportletJob implements Job {
	
	
	/**
	 * 传入上下文
     **/
	public void execute(JobExecutionContext context) throws JobExecutionException  {
        try{

		    // The scheduled time, not the actual start time, names the output directory and feeds
		    // $date, so a late run still files its output under its planned time.
		    Date scheduledFireTime = context.getScheduledFireTime();

		    JobDataMap dataMap = context.getMergedJobDataMap();
		    
		    long task = dataMap.getLong("__task__");
		    
		    ScheduleTask task4Job = (ScheduleTask) ScheduleContext.getJdbcDaoManager().load(ScheduleTask.class, task);
		    // One directory per task name and fire time, created on demand.
		    File taskTimeDir = task4Job.getScheduledOutput().getFileRepository().getTaskTimeDirFile(task4Job.getName(), scheduledFireTime);
		    if (!taskTimeDir.exists()){
		        Utils.mkdirs(taskTimeDir);
		    }
		    ScheduledOutput output = task4Job.getScheduledOutput();
		
		    long templateLong = dataMap.getLong("__reportlet__");
		    ReportletEntry entry = (ReportletEntry)ScheduleContext.getJdbcDaoManager().load(ReportletEntry.class, templateLong);
		 
		    String reportPath = entry.getReportletPath();
		    if (reportPath == null){
		        FRContext.getLogger().error("[Schedule] ViewReportletJob : Report path is Null...");
		        return;
		    }
		    FRContext.getLogger().info("[Schedule] The Task '" + task4Job.getName() + "' of " + entry.getDisplayName() + " starts! ReportPath : " + reportPath);
		    // Takes the text between the last "/" and the last ".", e.g. "/demo/sales.cpt" gives
		    // "sales", which becomes the base name of the exported files.
		    String reportName = reportPath.substring( reportPath.lastIndexOf("/") + 1, reportPath.lastIndexOf(".") );
		    
		    List actualFilesList = new ArrayList();
		      
		    /**
		     * 执行模板
		     **/
		    try{ 
	        	Reportlet reportlet = WebletFactory.initReportletFromPath(reportPath);
		        if (reportlet == null){
		        	   FRContext.getLogger().error("[Schedule] Not found reportlet: " + reportPath);
		        	   return;
		        }
		        
		        Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(scheduledFireTime.getTime());

                Calculator calculator = Calculator.createCalculator();
		        calculator.set("$date", calendar.getTime());
                // This parameterless workbook serves only as the calculator's current report and
                // table data source, so that parameter formulas can be evaluated.
                TemplateWorkBook tpWorkBook = reportlet.createReport(null);
                calculator.setCurrentReport(tpWorkBook.getReport(0));
                calculator.pushNameSpace(SimpleCellValueNameSpace.getInstance());
                calculator.setCurrentTableDataSource(tpWorkBook);
                
		        // objs[0] holds the list of parameter maps, one per combination; objs[1] holds the
		        // Parameter objects used.
		        Object[] objs = ScheduleUtils.createCartesianParameterMapList(task4Job.getParametersToArray(), calculator);
		        List parameterMapList = (List)objs[0];
		        ViewScheduleSavedInfo viewScheduleInfo = new ViewScheduleSavedInfo();
		        
		        List parameters = (List)objs[1];
		        if (parameters.size() > 0){
		        	viewScheduleInfo.setFArrayParameters((Parameter[])parameters.toArray(new Parameter[parameters.size()]));
		        }
		        
		        // The parameter names are used only to suffix exported file names.
		        String[] paraNames = new String[parameters.size()];
		        for (int i = 0, len = paraNames.length; i < len; i++){
		        	paraNames[i] = ((Parameter)parameters.get(i)).getName();
		        }
		        
		        /**
				 * 执行每组参数
				 */
		    	for (int j = 0; j < parameterMapList.size(); j++) {
			        Map currentParameterMap = (Map)parameterMapList.get(j);
	            
                    TemplateWorkBook templateWorkBook = null;
                    // A ReportletException is logged and leaves the workbook null. The check below
                    // then ends the whole job, skipping info.xml and the file actions.
                    try{
                        templateWorkBook = reportlet.createReport(new ScheduleReportletRequestImpl(currentParameterMap));
                    } catch (ReportletException exp){
                        FRContext.getLogger().error(Inter.getLocText("Not_Found_Reportlet") + ": " + reportPath);
                    }

                    if(templateWorkBook == null){
                        FRContext.getLogger().error(Inter.getLocText("Not_Found_Reportlet") + ": " + reportPath);
                        return;
                    }
                            
		    		PageWorkBook workBook = templateWorkBook.execute(currentParameterMap);
		    		String paraString = createParaString(j, paraNames);
                    
		    		File[] files = output.exportReportFiles(workBook, reportName + paraString, taskTimeDir);
		    		for (int i = 0; i < files.length; i ++){
						viewScheduleInfo.addMapTemplateFileName(currentParameterMap, files[i].getName());
						// .cpr files are still recorded in info.xml but are not passed to the file
						// actions.
						if(!files[i].getName().endsWith(".cpr")){
                            actualFilesList.add(files[i]);
                        }
					}
			    }
			    // Written only after every parameter map has been exported. Any exception in this
			    // block is logged and ends the job before the file actions run.
			    exportViewScheduleSavedInfo(viewScheduleInfo, taskTimeDir);
	        } catch (Exception exp){
			    FRContext.getLogger().error(exp.getMessage(), exp);
			    return;
			}
		    
		    output.synFileActionList();
		    // The actions are read after synFileActionList; a null list is treated as empty.
		    List outputActionList = output.getOutputFileActionList() == null ? new ArrayList(): output.getOutputFileActionList();
		    
		    /**
			 * 对实际生成的文件进行操作
			 */
		    for (int i = 0, len = outputActionList.size(); i < len; i ++){
		    	OutputFileAction action = (OutputFileAction)outputActionList.get(i);
		    	// Null entries are skipped, and each action picks from all exported files the ones
		    	// it handles.
		    	if (action != null){
		    		action.doFileAction(
                        action.getFilesToDealWith((File[])actualFilesList.toArray(new File[actualFilesList.size()]))
                    );
		    	}
		    }
            
	        FRContext.getLogger().info("[Schedule] The Task '" + task4Job.getName() + "' of " + entry.getDisplayName() + " has finished!");
		    
        }catch(Exception e){
            FRContext.getLogger().error(e.getMessage(), e);
            if(e instanceof JobExecutionException){
                throw (JobExecutionException)e;
            }else if(e instanceof RuntimeException){
                throw (RuntimeException)e;
            }
        }
	}
	
    
	/**
	 * The suffix carries the run index j, not the parameter values; e.g. names [a, b] with j = 2
	 * give "_[a_2,b_2]". With no parameters the suffix is empty, so the file name is just the
	 * report name.
	 */
	private String createParaString(int j, String[] paraNames) {
		if (paraNames.length < 1){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append('_').append('[');
		for (int i = 0, len = paraNames.length; i < len ; i++){
			sb.append(paraNames[i]).append('_').append(j);
			if (i < len -1){
				sb.append(',');
			}
		}
		sb.append(']');
		return sb.toString();
	}
    
    
	/**
	 * Writes or overwrites info.xml in the task's time directory.
	 */
	private static void exportViewScheduleSavedInfo(ViewScheduleSavedInfo viewScheduleInfo, File dir) throws FileNotFoundException {
    	OutputStream out = new FileOutputStream(new File(dir, "info.xml"));
    	
    	BaseXMLUtils.writeXMLFile(out, viewScheduleInfo);
	}
	
    /**
     * A request that answers each parameter lookup with map.get on one parameter combination, so
     * template parameters take that combination's values.
     */
    private static class ScheduleReportletRequestImpl implements ReportletRequest{
        private Map map = null;

        public ScheduleReportletRequestImpl(Map map){
            this.map = map;
        }

        public Object getParameter(String paramName){
            return map.get(paramName);
        }
    }
}
