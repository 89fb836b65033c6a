/*
 * Runs the printer offset ops over HTTP against an in-memory H2 schedule database. It covers
 * saving offsets per template and IP, listing and removing them, resolving an IP linked to another
 * IP's setting, finding a template name that contains a quote, and rejecting a request without a
 * template name.
 */
package com.fr.web.core.admin;

import static com.fr.web.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fr.base.core.json.JSONArray;
import com.fr.base.print.OffsetIPRelativeAction;
import com.fr.base.print.PrinterOffsetAction;
import com.fr.schedule.ScheduleContext;

import org.junit.jupiter.api.Test;

class PrinterOffsetHandlerTest {

	static {
		// The static block runs before any test, so the property is set before the schedule store
		// is first used. DB_CLOSE_DELAY=-1 keeps the in-memory database alive when its connections
		// close.
		System.setProperty("schedule.db.url", "jdbc:h2:mem:schedule-test;DB_CLOSE_DELAY=-1");
	}

	@Test
	void offsetsOfTwoIPsAreSavedListedAndRemoved() throws Exception {
		String tpl = "op=fr_printoffset_%s&cptname=/t.cpt&ip=%s&offsetX=%s&offsetY=%s";
		get(String.format(tpl, "save", "127.0.0.2", "1.5", "2"), 200);
		get(String.format(tpl, "save", "127.0.0.3", "3", "4"), 200);
		get(String.format(tpl, "save", "127.0.0.3", "5", "6"), 200);
		JSONArray list = new JSONArray(get("op=fr_printoffset_list&cptname=/t.cpt", 200));
		assertEquals(2, list.length());
		assertEquals("5.0", list.getJSONObject(1).getString("offsetX"));

		get("op=fr_printoffset_remove&cptname=/t.cpt&ip=127.0.0.2", 200);
		assertEquals(1, new JSONArray(get("op=fr_printoffset_list&cptname=/t.cpt", 200)).length());
	}

	@Test
	void anIPLinkedToASettingUsesIt() throws Exception {
		get("op=fr_printoffset_save&cptname=/linked.cpt&ip=127.0.0.4&offsetX=7&offsetY=8", 200);
		String own = get("op=fr_printoffset_get&cptname=/linked.cpt&ip=127.0.0.4", 200);
		// The saved row for /linked.cpt is looked up directly so that its id can be used as the
		// parent of the IP link.
		PrinterOffsetAction mother = (PrinterOffsetAction) new PrinterOffsetAction().listByFieldValue("CPTNAME", "/linked.cpt", "=").get(0);
		ScheduleContext.getJdbcDaoManager().saveOrUpdate(new OffsetIPRelativeAction(-1, mother.getId(), "127.0.0.5"));
		assertEquals(own, get("op=fr_printoffset_get&cptname=/linked.cpt&ip=127.0.0.5", 200));
		// Offsets come back as decimal strings, so 7 becomes "7.0".
		assertEquals("{\"offsetX\":\"7.0\",\"offsetY\":\"8.0\",\"ip\":\"127.0.0.4\"}", own);
	}

	@Test
	void aTemplateNameWithAQuoteIsFound() throws Exception {
		get("op=fr_printoffset_save&cptname=/o'brien.cpt&ip=127.0.0.6&offsetX=1&offsetY=2", 200);
		// The quote is kept as part of the value, so the lookup finds exactly one row.
		assertEquals(1, ScheduleContext.getJdbcDaoManager().listByFieldValue(PrinterOffsetAction.class, "CPTNAME", "/o'brien.cpt").size());
	}

	@Test
	void missingTemplateNameIsAnError() throws Exception {
		get("op=fr_printoffset_list", 400);
	}
}
