/*
 * Row type for the reportlet entry table, mapped field by field to columns through OBJECT_MAPPER
 * for the schedule DAO. getOrCreate looks an entry up by path. When none exists, it saves a new
 * one whose display name is the last path segment.
 */
package com.fr.web.platform.entry;

import com.fr.schedule.ScheduleContext;
import com.fr.schedule.dao.FieldMapper;
import com.fr.schedule.dao.ObjectMapper;

import java.sql.Types;
import java.util.List;

/**
 * 平台中的一个模板入口: 环境 reportlets 下的模板路径.
 */
public class ReportletEntry {

	public final static String TABLE_NAME = "fr_reportlet_entry";

	private long id = -1;
	private String reportletPath = null;
	private String displayName = null;

	public final static ObjectMapper OBJECT_MAPPER = new ObjectMapper(TABLE_NAME, new FieldMapper[]{
			new FieldMapper("id", Types.INTEGER, "id"),
			new FieldMapper("reportletPath", Types.VARCHAR, "reportletPath"),
			new FieldMapper("displayName", Types.VARCHAR, "displayName")
	});

	public long getId() {
		return id;
	}

	public String getReportletPath() {
		return reportletPath;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * 给定路径的入口, 没有时新建并保存.
	 */
	public static ReportletEntry getOrCreate(String reportletPath) {
		List list = ScheduleContext.getJdbcDaoManager().listByFieldValue(ReportletEntry.class, "reportletPath", reportletPath);
		if (!list.isEmpty()) {
			// When several rows share a path, the first one returned is used.
			return (ReportletEntry) list.get(0);
		}
		ReportletEntry entry = new ReportletEntry();
		entry.reportletPath = reportletPath;
		// Takes the text after the last slash, so "/sales/a.cpt" gives "a.cpt"; a path with no
		// slash is used whole, since lastIndexOf then gives -1.
		entry.displayName = reportletPath.substring(reportletPath.lastIndexOf('/') + 1);
		ScheduleContext.getJdbcDaoManager().saveOrUpdate(entry);
		return entry;
	}
}
