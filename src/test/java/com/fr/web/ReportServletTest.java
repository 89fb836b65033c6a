/*
 * Checks that the report servlet dispatches on the op parameter: two known ops answer 200 with
 * fixed bodies, and an unknown op gives 404.
 */
package com.fr.web;

import static com.fr.web.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReportServletTest {

	@Test
	void dispatchesOpToHandler() throws Exception {
		assertEquals("", get("op=pdf_getpdfinstallpath", 200));
		assertEquals("error_1", get("op=fr_checkpdfprint&sessionID=nope", 200));
		get("op=no_such_op", 404);
	}
}
