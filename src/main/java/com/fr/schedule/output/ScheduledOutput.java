package com.fr.schedule.output;

import com.fr.base.FRContext;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.schedule.ScheduleContext;
import com.fr.schedule.dao.FieldMapper;
import com.fr.schedule.dao.IdFieldMapper;
import com.fr.schedule.dao.ObjectMapper;

import java.io.File;
import java.sql.Types;

/**
 * 定时任务的输出: 文件存放的目录, 导出的格式, 对文件的处理.
 */
public class ScheduledOutput {

	public final static String TABLE_NAME = "fr_schedule_output";

	private long id = -1;
	private String folder = null;
	private String formats = null;
	private FileActionList fileActionList = null;

	public final static ObjectMapper OBJECT_MAPPER = new ObjectMapper(TABLE_NAME, new FieldMapper[]{
			new FieldMapper("id", Types.INTEGER, "id"),
			new FieldMapper("folder", Types.VARCHAR, "folder"),
			new FieldMapper("formats", Types.VARCHAR, "formats"),
			new IdFieldMapper(FileActionList.class, "fileActionList", Types.BIGINT, "actionListId")
	});

	public long getId() {
		return id;
	}

	public String getFormats() {
		return formats;
	}

	/**
	 * 没给目录时放在环境目录的 schedule/output 下.
	 */
	public FileRepository getFileRepository() {
		return new FileRepository(folder != null ? new File(folder) : new File(FRContext.getCurrentEnv().getPath(), "schedule/output"));
	}

	public FileActionList getOutputFileActionList() {
		return fileActionList;
	}

	/**
	 * 从存下的各个处理重建列表.
	 */
	public void synFileActionList() {
		if (fileActionList == null) {
			return;
		}
		fileActionList.clear();
		Object[] actions = {fileActionList.getEmailNotification(), fileActionList.getFtpTransmission(),
				fileActionList.getPrintRWorkbookAction(), fileActionList.getClassOutputFileAction()};
		for (int i = 0; i < actions.length; i++) {
			if (actions[i] != null) {
				fileActionList.addFileAction(actions[i]);
			}
		}
	}

	public JSONObject createJSONConfig() throws JSONException {
		JSONObject jo = new JSONObject().put("id", id).put("folder", folder).put("formats", formats);
		if (fileActionList != null && fileActionList.getEmailNotification() != null) {
			jo.put("email", fileActionList.getEmailNotification().createJSONConfig());
		}
		if (fileActionList != null && fileActionList.getFtpTransmission() != null) {
			jo.put("ftp", fileActionList.getFtpTransmission().createJSONConfig());
		}
		if (fileActionList != null && fileActionList.getClassOutputFileAction() != null) {
			jo.put("classAction", fileActionList.getClassOutputFileAction().createJSONConfig());
		}
		return jo;
	}

	public static ScheduledOutput analyzeJSON(JSONObject jo) {
		ScheduledOutput output = null;
		if (jo.has("id")) {
			output = (ScheduledOutput) ScheduleContext.getJdbcDaoManager().load(ScheduledOutput.class, jo.getLong("id"));
		}
		if (output == null) {
			output = new ScheduledOutput();
		}
		output.folder = jo.has("folder") ? jo.getString("folder") : null;
		output.formats = jo.has("formats") ? jo.getString("formats") : null;
		FileActionList list = output.fileActionList == null ? new FileActionList() : output.fileActionList;
		list.setEmailNotification(jo.has("email") ? EmailNotification.analyzeJSON(jo.getJSONObject("email")) : null);
		list.setFtpTransmission(jo.has("ftp") ? FTPTransmission.analyzeJSON(jo.getJSONObject("ftp")) : null);
		list.setClassOutputFileAction(jo.has("classAction") ? ClassOutputFileAction.analyzeJSON(jo.getJSONObject("classAction")) : null);
		output.fileActionList = list;
		return output;
	}
}
