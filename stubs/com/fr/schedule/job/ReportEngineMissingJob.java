/*
 * STAND-IN: not part of the project's own code. It is scheduled in place of
 * com.fr.schedule.job.ViewReportletJob / WriteReportletJob while the report engine they
 * run templates through is not built in (those two files are still excluded in pom.xml).
 * It only logs that the task fired. Remove it once the two jobs compile.
 */
package com.fr.schedule.job;

import com.fr.base.FRContext;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class ReportEngineMissingJob implements Job {

	public void execute(JobExecutionContext context) {
		FRContext.getLogger().error("[Schedule] task " + context.getMergedJobDataMap().getLong("__task__")
				+ " fired, but the report engine that runs its template is not built in yet.");
	}
}
