/*
 * Drives the schedule operations through the test server: adding a task from JSON, listing all
 * tasks or those of one reportlet, toggling pause and resume, and deleting a task along with its
 * stored email and FTP outputs. A second task fires every second and must leave a complete PDF in
 * its output folder. Both tests share one in-memory H2 database, and each one deletes its task,
 * since the list assertions expect exactly one task or none.
 */
package com.fr.web.core.admin;

import static com.fr.web.TestServer.get;
import static com.fr.web.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONObject;
import com.fr.schedule.ScheduleContext;
import com.fr.schedule.output.EmailNotification;
import com.fr.schedule.output.FTPTransmission;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ScheduleHandlerTest {

	static {
		// A static initializer runs before any test method, so the database URL is set before the
		// first request. DB_CLOSE_DELAY=-1 keeps the in-memory H2 database for the life of the JVM
		// rather than dropping it when its last connection closes.
		System.setProperty("schedule.db.url", "jdbc:h2:mem:schedule-test;DB_CLOSE_DELAY=-1");
	}

	/**
	 * The seconds-first cron fires only at 03:00 each day, so this task does not run during the
	 * test.
	 */
	private static final String TASK = "{\"name\":\"daily\",\"reportletPath\":\"/demo/sales.cpt\",\"cron\":\"0 0 3 * * ?\","
			+ "\"output\":{\"folder\":\"target/out\",\"formats\":\"pdf\","
			+ "\"email\":{\"toAddress\":\"a@localhost\",\"ccAddress\":\"\",\"bccAddress\":\"\",\"subject\":\"s\",\"bodyContent\":\"b\"},"
			+ "\"ftp\":{\"serverAddress\":\"localhost\",\"port\":21,\"savePath\":\"/\",\"username\":\"u\",\"password\":\"p\"}}}";

	@Test
	void taskIsAddedListedPausedResumedAndDeleted() throws Exception {
		post("op=fr_schedule_aoutask", "taskJason=" + URLEncoder.encode(TASK, "UTF-8"));
		JSONArray tasks = new JSONArray(get("op=fr_schedule_gettask", 200));
		assertEquals(1, tasks.length());
		JSONObject task = tasks.getJSONObject(0);
		assertEquals("daily", task.getString("name"));
		assertEquals("NORMAL", task.getString("state"));
		assertEquals("a@localhost", task.getJSONObject("output").getJSONObject("email").getString("toAddress"));
		String id = String.valueOf(task.getLong("id"));
		// Filtering by the task's reportletId is expected to return just this task.
		assertEquals(1, new JSONArray(get("op=fr_schedule_gettask&reportId=" + task.getLong("reportletId"), 200)).length());

		// Each statejob call flips the state and returns the new one, so the first call pauses and
		// the second resumes.
		assertEquals("PAUSED", get("op=fr_schedule_statejob&taskId=" + id, 200));
		assertEquals("NORMAL", get("op=fr_schedule_statejob&taskId=" + id, 200));

		get("op=fr_schedule_deltasks&taskIds=" + id, 200);
		assertEquals("[]", get("op=fr_schedule_gettask", 200));
		// the task's outputs are deleted with it
		assertTrue(ScheduleContext.getJdbcDaoManager().list(EmailNotification.class).isEmpty());
		assertTrue(ScheduleContext.getJdbcDaoManager().list(FTPTransmission.class).isEmpty());
	}

	@Test
	void firedTaskRunsTheTemplateAndLeavesItsPdfInTheFolder() throws Exception {
		File folder = new File("target/schedule-out");
		// "* * * * * ?" fires every second, so a run starts soon after the add.
		String task = "{\"name\":\"now\",\"reportletPath\":\"/report/sales.cpt\",\"cron\":\"* * * * * ?\","
				+ "\"output\":{\"folder\":\"" + folder.getPath() + "\",\"formats\":\"pdf\"}}";
		post("op=fr_schedule_aoutask", "taskJason=" + URLEncoder.encode(task, "UTF-8"));
		String id = String.valueOf(new JSONArray(get("op=fr_schedule_gettask", 200)).getJSONObject(0).getLong("id"));
		try {
			String pdf = "";
			// the file may show before it is fully written
			for (int i = 0; i < 100 && !pdf.endsWith("%%EOF\n"); i++) {
				Thread.sleep(100);
				// Each run leaves a subfolder under folder/now. listFiles returns null while that
				// folder does not exist yet, so only the first run's sales.pdf is read.
				File[] runs = new File(folder, "now").listFiles();
				File file = runs == null || runs.length == 0 ? null : new File(runs[0], "sales.pdf");
				// ISO-8859-1 maps each byte to one char, so the binary PDF survives intact and its
				// markers compare exactly.
				pdf = file != null && file.isFile() ? new String(Files.readAllBytes(file.toPath()), "ISO-8859-1") : "";
			}
			assertTrue(pdf.startsWith("%PDF") && pdf.endsWith("%%EOF\n"));
		} finally {
			get("op=fr_schedule_deltasks&taskIds=" + id, 200);
		}
	}

	@Test
	void emptyTaskIsAnError() throws Exception {
		// An empty taskJason is expected to return an error page that names the problem.
		assertTrue(get("op=fr_schedule_aoutask&taskJason=", 500).contains("taskJason is empty"));
	}
}
