/*
 * Quartz job that, for each parameter combination of a scheduled task, executes a report template
 * in write mode and submits the resulting data through each report's write attributes. The task
 * and reportlet ids come from the merged JobDataMap and are loaded through the JDBC DAO manager. A
 * Calculator with $date set to the scheduled fire time expands the task parameters into a list of
 * parameter maps. The template is read once from the current environment, then executed and
 * submitted once for each map.
 */
package com.fr.schedule.job;

import com.fr.base.FRContext;
import com.fr.log.LogUtils;
import com.fr.report.ReportWriteAttr;
import com.fr.report.ResultReport;
import com.fr.report.ResultWorkBook;
import com.fr.report.TemplateReport;
import com.fr.report.TemplateWorkBook;
import com.fr.report.script.Calculator;
import com.fr.schedule.ScheduleContext;
import com.fr.schedule.task.ScheduleTask;
import com.fr.schedule.util.ScheduleUtils;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import com.fr.web.platform.entry.ReportletEntry;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 用于调度任务的写入模板的JOB 
 */
public class WriteReportletJob implements Job {
    
    /**
     * 传入上下文
     * 
     * @param context 服务的上下文
     * @throws JobExecutionException 任务执行异常
     **/
    public void execute(JobExecutionContext context) throws JobExecutionException  {
        try{

            Date scheduledFireTime = context.getScheduledFireTime();

            JobDataMap dataMap = context.getMergedJobDataMap();

            long taskLong = dataMap.getLong("__task__");

            ScheduleTask task = (ScheduleTask)ScheduleContext.getJdbcDaoManager().load(ScheduleTask.class, taskLong);

            long templateLong = dataMap.getLong("__reportlet__");
            ReportletEntry entry = (ReportletEntry)ScheduleContext.getJdbcDaoManager().load(ReportletEntry.class, templateLong);

            String reportPath = entry.getReportletPath();
            if (reportPath == null){
                FRContext.getLogger().error("[Schedule] WriteReportletJob : Reporlet path is null.");
                return;
            }

            FRContext.getLogger().info("[Schedule] Start to write. ReportPath :" + reportPath);

            Calendar calendar = Calendar.getInstance();
            // The scheduled fire time rather than the actual start time becomes $date, so
            // parameter formulas see the planned run time.
            calendar.setTimeInMillis(scheduledFireTime.getTime());

            Calculator calculator = Calculator.createCalculator();
            calculator.set("$date", calendar.getTime());

            // Only the map list in objs[0] is needed here; the Parameter objects in objs[1] go
            // unused.
            Object[] objs = ScheduleUtils.createCartesianParameterMapList(task.getParametersToArray(), calculator);
            List parameterMapList = (List)objs[0];

            try{
                // Read once and reused for every parameter map.
                TemplateWorkBook templateBook = FRContext.getCurrentEnv().readTemplateWorkBook(reportPath);
                if(templateBook == null){
                    FRContext.getLogger().error("[Schedule] WriteReportletJob . Not found reportlet: " + reportPath);
                    return;
                }
                
                // Maps are executed and submitted in order. An exception in any iteration is
                // logged and ends the job, so the remaining maps are not processed.
                for(int i = 0; i < parameterMapList.size(); i++){
                    ResultWorkBook resultBook = LogUtils.execute4WriteAndLogRecord(templateBook, reportPath,(Map)parameterMapList.get(i));
                    writeReportData(resultBook, templateBook, (Map)parameterMapList.get(i));
                }
            }catch(Exception exp){
                FRContext.getLogger().error(exp.getMessage(), exp);
                return;
            }

            FRContext.getLogger().info("[Schedule] WriteJob complete successfully.");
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
     * Pairs result report i with template report i for each template index, so the result workbook
     * must have at least as many reports as the template.
     */
    private static void writeReportData(ResultWorkBook resultBook, TemplateWorkBook templateBook, Map parameterMap) throws Exception{
        for(int i = 0; i < templateBook.getReportCount(); i ++){
            ResultReport resultReport = resultBook.getResultReport(i);
            TemplateReport templateReport = templateBook.getTemplateReport(i);
            writeInnerReportData(resultReport, templateReport, parameterMap);
        }
    }

    /**
     * Reports without write attributes are skipped; the others submit their result together with
     * the owning template workbook and the parameter map.
     */
    private static void writeInnerReportData(ResultReport resultReport, TemplateReport templateReport, Map parameterMap) throws Exception{

        ReportWriteAttr reportWriteAttr = templateReport.getReportWriteAttr();

        if (reportWriteAttr == null){
            return;
        }
        reportWriteAttr.submit(resultReport, templateReport.getTemplateWorkBook(), parameterMap);
    }
}
