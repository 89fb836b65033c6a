/*
 * A scheduled job definition persisted in fr_schedule_task. It names the template by the id of its
 * ReportletEntry and refers to its ScheduledOutput by id. analyzeJSON builds or updates a task
 * from page JSON, and createJSONConfig turns it back into JSON, looking up the template path
 * again. getParametersToArray turns the stored parameter text into Parameter objects for a run,
 * and getJobClassName picks the job class name from jobType.
 */
package com.fr.schedule.task;

import com.fr.base.StringUtils;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.report.cellElement.Formula;
import com.fr.report.parameter.Parameter;
import com.fr.report.script.core.FArray;
import com.fr.schedule.ScheduleContext;
import com.fr.schedule.dao.FieldMapper;
import com.fr.schedule.dao.IdFieldMapper;
import com.fr.schedule.dao.ObjectMapper;
import com.fr.schedule.output.ScheduledOutput;
import com.fr.web.platform.entry.ReportletEntry;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 一个定时任务: 对哪个模板, 以哪种方式(view 导出 / write 填报), 何时(cron表达式), 以什么参数执行, 结果怎样输出.
 */
public class ScheduleTask {

	public final static String TABLE_NAME = "fr_schedule_task";

	/**
	 * -1 until saved; JdbcDaoManager inserts the row and assigns the id when it is negative.
	 */
	private long id = -1;
	private String name = null;
	/**
	 * Id of the ReportletEntry row; the template path is looked up through it when the task is
	 * turned into JSON.
	 */
	private long reportletId = -1;
	/**
	 * Only "write" changes the job class; any other value runs the view job.
	 */
	private String jobType = "view";
	private String cron = null;
	/**
	 * Raw JSON text as received, parsed only when getParametersToArray is called.
	 */
	private String parameters = null;
	/**
	 * Saved through IdFieldMapper, so saving the task saves its output first and stores the
	 * output's id in outputId; a null output is stored as -1.
	 */
	private ScheduledOutput scheduledOutput = null;

	public final static ObjectMapper OBJECT_MAPPER = new ObjectMapper(TABLE_NAME, new FieldMapper[]{
			new FieldMapper("id", Types.INTEGER, "id"),
			new FieldMapper("name", Types.VARCHAR, "name"),
			new FieldMapper("reportletId", Types.BIGINT, "reportletId"),
			new FieldMapper("jobType", Types.VARCHAR, "jobType"),
			new FieldMapper("cron", Types.VARCHAR, "cron"),
			new FieldMapper("parameters", Types.VARCHAR, "parameters"),
			new IdFieldMapper(ScheduledOutput.class, "scheduledOutput", Types.BIGINT, "outputId")
	});

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getReportletId() {
		return reportletId;
	}

	public String getCron() {
		return cron;
	}

	public ScheduledOutput getScheduledOutput() {
		return scheduledOutput;
	}

	/**
	 * 任务的参数. parameters 为 JSON: [{"name": .., "value": ..}, ..] 或 {名字: 值, ..};
	 * 以 "=" 开头的文字是公式 (执行时计算), 数组是多个值.
	 */
	public Parameter[] getParametersToArray() {
		List list = new ArrayList();
		// Text that starts with neither [ nor {, such as plain words, gives an empty array rather
		// than an error.
		String text = parameters == null ? "" : parameters.trim();
		if (text.startsWith("[")) {
			JSONArray ja = new JSONArray(text);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				// opt returns null for a missing key, so an entry without "value" becomes a
				// parameter with a null value.
				list.add(new Parameter(jo.getString("name"), toParameterValue(jo.opt("value"))));
			}
		} else if (text.startsWith("{")) {
			JSONObject jo = new JSONObject(text);
			for (Iterator it = jo.keys(); it.hasNext();) {
				String name = (String) it.next();
				// In the object form each key is a parameter name and its value is converted the
				// same way as in the array form.
				list.add(new Parameter(name, toParameterValue(jo.opt(name))));
			}
		}
		return (Parameter[]) list.toArray(new Parameter[list.size()]);
	}

	/**
	 * Converts one JSON value recursively. JSON null becomes null, arrays become an FArray of
	 * converted elements, and text starting with = becomes a Formula. Anything else passes
	 * through, so ["=A1", 3] gives an FArray holding a Formula and 3.
	 */
	private static Object toParameterValue(Object value) {
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		if (value instanceof org.json.JSONArray) {
			// JSON arrays become a List first, so the Collection branch below handles them and any
			// nested arrays alike.
			value = ((org.json.JSONArray) value).toList();
		}
		if (value instanceof Collection) {
			FArray array = new FArray();
			for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
				array.add(toParameterValue(it.next()));
			}
			return array;
		}
		if (value instanceof String && ((String) value).startsWith("=")) {
			return new Formula((String) value);
		}
		return value;
	}

	public String getJobClassName() {
		// The comparison is case-sensitive, so jobType "WRITE" runs the view job.
		return "write".equals(jobType) ? "com.fr.schedule.job.WriteReportletJob" : "com.fr.schedule.job.ViewReportletJob";
	}

	public JSONObject createJSONConfig() throws JSONException {
		// The template path is looked up on every call; a missing entry gives a null
		// reportletPath.
		ReportletEntry entry = (ReportletEntry) ScheduleContext.getJdbcDaoManager().load(ReportletEntry.class, reportletId);
		return new JSONObject().put("id", id).put("name", name).put("reportletId", reportletId)
				.put("reportletPath", entry == null ? null : entry.getReportletPath()).put("jobType", jobType)
				.put("cron", cron).put("parameters", parameters)
				.put("output", scheduledOutput == null ? null : scheduledOutput.createJSONConfig());
	}

	/**
	 * 由页面给的JSON建任务, 有id时改已存的任务.
	 */
	public static ScheduleTask analyzeJSON(JSONObject jo) {
		ScheduleTask task = null;
		// With the id of a stored task, that task is updated in place so its id stays; otherwise a
		// new unsaved task is built.
		if (jo.has("id")) {
			task = (ScheduleTask) ScheduleContext.getJdbcDaoManager().load(ScheduleTask.class, jo.getLong("id"));
		}
		if (task == null) {
			task = new ScheduleTask();
		}
		task.name = jo.getString("name");
		// The path itself is not kept; only the id of the ReportletEntry returned for it is
		// stored.
		task.reportletId = ReportletEntry.getOrCreate(jo.getString("reportletPath")).getId();
		task.jobType = jo.has("jobType") ? jo.getString("jobType") : "view";
		task.cron = jo.getString("cron");
		// Parameters are kept as JSON text whether they arrive as an array or an object; for
		// example [{"name":"area","value":"east"}] is stored as that string.
		task.parameters = jo.has("parameters") ? jo.get("parameters").toString() : null;
		// A task without "output" still gets an output, built from an empty object: no folder, no
		// formats and empty action slots.
		task.scheduledOutput = ScheduledOutput.analyzeJSON(jo.has("output") ? jo.getJSONObject("output") : new JSONObject());
		// The blank-name check comes last; a blank name throws IllegalArgumentException and no
		// task is returned.
		if (StringUtils.isBlank(task.name)) {
			throw new IllegalArgumentException("The task has no name.");
		}
		return task;
	}
}
