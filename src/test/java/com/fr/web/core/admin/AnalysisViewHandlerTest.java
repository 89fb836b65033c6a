/*
 * Checks that an analysis view requested without a licence answers 200 with the edition refusal
 * message, not an error status.
 */
package com.fr.web.core.admin;

import static com.fr.web.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AnalysisViewHandlerTest {

	@Test
	void analysisViewsAnswerTheLicenceRefusalWithoutALicence() throws Exception {
		assertTrue(get("op=view_content&sessionID=1", 200).contains("This edition dosen't support analysis"));
	}
}
