/*
 * Holds the file-system home settings stored in entry.properties, builds the entry tree of the
 * environment's reportlets folder, and manages scheduled tasks. Tasks live in the task table
 * through the schedule DAO. Each task is also registered with Quartz as a job and a cron trigger,
 * both named by the task id in one group, so that id links the database row, the job and the
 * trigger. Adding a task replaces the old job, deleting removes the job and then the row, and
 * stateJob toggles pausing.
 */
package com.fr.web.platform.entry;

import com.fr.base.EnvResource;
import com.fr.base.FRContext;
import com.fr.base.StringUtils;
import com.fr.base.core.FRCoreContext;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONObject;
import com.fr.privilege.authentication.Authentication;
import com.fr.schedule.ScheduleContext;
import com.fr.schedule.task.ScheduleTask;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * 平台的入口: 文件系统首页的设置, 以及环境的 reportlets 目录下的入口树.
 */
public class EntryManager implements EnvResource {

	/**
	 * Defaults: the home page is hidden, the banner is shown, and there is no home path or title.
	 */
	private boolean showFSHome = false;
	private String fsHome;
	private boolean showFSBanner = true;
	private String fsTitle;

	public String fileName() {
		return "entry.properties";
	}

	public boolean isShowFSHome() {
		return showFSHome;
	}

	public String getFsHome() {
		return fsHome;
	}

	public boolean isShowFSBanner() {
		return showFSBanner;
	}

	public String getFsTitle() {
		return fsTitle;
	}

	public void readProperties(Properties properties) {
		// Each key falls back to the current field, so keys absent from the file keep their
		// present values; any text other than "true" in any case reads as false.
		showFSHome = Boolean.valueOf(properties.getProperty("showFSHome", String.valueOf(showFSHome))).booleanValue();
		fsHome = properties.getProperty("fsHome", fsHome);
		showFSBanner = Boolean.valueOf(properties.getProperty("showFSBanner", String.valueOf(showFSBanner))).booleanValue();
		fsTitle = properties.getProperty("fsTitle", fsTitle);
	}

	public void writeProperties(Properties properties) {
		properties.setProperty("showFSHome", String.valueOf(showFSHome));
		properties.setProperty("showFSBanner", String.valueOf(showFSBanner));
		// Null strings are skipped, because Properties rejects null values.
		if (fsHome != null) {
			properties.setProperty("fsHome", fsHome);
		}
		if (fsTitle != null) {
			properties.setProperty("fsTitle", fsTitle);
		}
	}

	/**
	 * 给登录用户看的入口树: reportlets 下的目录和文件.
	 */
	public static JSONArray getFSEntrys(Authentication au) throws Exception {
		// Entry paths are built relative to the reportlets root, starting from an empty prefix.
		File root = FRContext.getCurrentEnv().getReportletsFolder();
		return listEntrys(root, "");
	}

	private static JSONArray listEntrys(File folder, String path) throws Exception {
		JSONArray ja = new JSONArray();
		File[] files = folder.listFiles();
		// listFiles returns null when the folder is missing, is not a directory or cannot be read,
		// which yields an empty array here.
		if (files == null) {
			return ja;
		}
		// Sorting by path name keeps the tree order stable between calls.
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			// Ids start with a slash: file a.cpt in folder sales gives "/sales/a.cpt".
			String entryPath = path + "/" + files[i].getName();
			JSONObject jo = new JSONObject().put("id", entryPath).put("text", files[i].getName());
			if (files[i].isDirectory()) {
				// Directories are recursed into to their full depth.
				jo.put("isParent", true).put("children", listEntrys(files[i], entryPath));
			} else {
				jo.put("isParent", false).put("reportlet", entryPath)
						.put("filepath", files[i].getAbsolutePath()).put("filename", files[i].getName());
			}
			ja.put(jo);
		}
		return ja;
	}

	// 定时任务: 存在任务表中, 由 Quartz 以任务id为名调度
	private static final String JOB_GROUP = "fr_schedule";

	/**
	 * 某模板入口(reportId 为空时全部)的定时任务, 各带调度状态.
	 */
	public static JSONArray getTasks(String reportId) throws Exception {
		// A blank reportId lists every task. Otherwise the id must parse as a long, which turns
		// "007" into "7" before matching reportletId; non-numeric input throws
		// NumberFormatException.
		List tasks = StringUtils.isBlank(reportId) ? ScheduleContext.getJdbcDaoManager().list(ScheduleTask.class)
				: ScheduleContext.getJdbcDaoManager().listByFieldValue(ScheduleTask.class, "reportletId", String.valueOf(Long.parseLong(reportId)));
		JSONArray ja = new JSONArray();
		for (int i = 0; i < tasks.size(); i++) {
			ScheduleTask task = (ScheduleTask) tasks.get(i);
			// The trigger key is the task id in JOB_GROUP, the same identity that addOrUpdateTask
			// gives the trigger.
			TriggerKey key = new TriggerKey(String.valueOf(task.getId()), JOB_GROUP);
			// Quartz reports NONE for a task that has no trigger in the scheduler.
			ja.put(task.createJSONConfig().put("state", ScheduleContext.getScheduler().getTriggerState(key).name()));
		}
		return ja;
	}

	public static void addOrUpdateTask(String taskJason) throws Exception {
		if (StringUtils.isBlank(taskJason)) {
			throw new IllegalArgumentException("taskJason is empty.");
		}
		ScheduleTask task = ScheduleTask.analyzeJSON(new JSONObject(taskJason));
		// Saving comes first, so a failed save throws before the scheduler is touched.
		if (!ScheduleContext.getJdbcDaoManager().saveOrUpdate(task)) {
			throw new IllegalStateException("The task " + task.getName() + " is not saved.");
		}
		Scheduler scheduler = ScheduleContext.getScheduler();
		JobKey key = new JobKey(String.valueOf(task.getId()), JOB_GROUP);
		// Deleting the job under the same key also removes its triggers, so re-saving a task
		// replaces its schedule instead of failing on an existing key.
		scheduler.deleteJob(key);
		Class jobClass = FRCoreContext.classForName(task.getJobClassName());
		// An invalid cron expression throws here, after the row is saved and the old job is
		// deleted.
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(key.getName(), JOB_GROUP)
				.withSchedule(CronScheduleBuilder.cronSchedule(task.getCron())).build();
		scheduler.scheduleJob(JobBuilder.newJob(jobClass).withIdentity(key).usingJobData("__task__", task.getId())
				.usingJobData("__reportlet__", task.getReportletId()).build(), trigger);
	}

	/**
	 * 删除以逗号分隔的各个任务.
	 */
	public static void delTasks(String taskIds) throws Exception {
		// Each id is trimmed, so "1, 2" works; a blank piece or a non-number throws
		// NumberFormatException and stops the loop, and the earlier ids stay deleted.
		String[] ids = taskIds.split(",");
		for (int i = 0; i < ids.length; i++) {
			long id = Long.parseLong(ids[i].trim());
			// The Quartz job goes first; deleteJob on an unknown key returns false and does not
			// throw.
			ScheduleContext.getScheduler().deleteJob(new JobKey(String.valueOf(id), JOB_GROUP));
			Object task = ScheduleContext.getJdbcDaoManager().load(ScheduleTask.class, id);
			if (task != null) {
				ScheduleContext.getJdbcDaoManager().delete(task);
			}
		}
	}

	/**
	 * 暂停的任务恢复, 其余的暂停; 返回之后的状态.
	 */
	public static String stateJob(long taskId) throws Exception {
		Scheduler scheduler = ScheduleContext.getScheduler();
		TriggerKey key = new TriggerKey(String.valueOf(taskId), JOB_GROUP);
		// Any other state, including NONE for an unknown id, takes the pause branch.
		if (scheduler.getTriggerState(key) == Trigger.TriggerState.PAUSED) {
			scheduler.resumeTrigger(key);
		} else {
			scheduler.pauseTrigger(key);
		}
		// The state is read again after the change, so the answer reflects it, for example NORMAL
		// after resuming a paused trigger.
		return scheduler.getTriggerState(key).name();
	}
}
