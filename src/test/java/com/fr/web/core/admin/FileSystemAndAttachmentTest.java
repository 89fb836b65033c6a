/*
 * Drives the file-system and attachment ops over HTTP. The fs page and its entry tree list
 * reportlets, and fs_download returns a file's bytes. An uploaded attachment can be downloaded and
 * read as base64 until attach_release empties it.
 */
package com.fr.web.core.admin;

import static com.fr.web.TestServer.get;
import static com.fr.web.TestServer.getBytes;
import static com.fr.web.TestServer.upload;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FileSystemAndAttachmentTest {

	@Test
	void fileSystemPageListsAndDownloadsReportlets() throws Exception {
		String page = get("op=fs", 200);
		assertTrue(page.contains("charset=UTF-8"), page);
		assertTrue(page.contains("\"filename\":\"readme.txt\""), page);
		// No unreplaced ${ placeholder may remain in the rendered page.
		assertTrue(!page.contains("${"), page);

		JSONArray entrys = new JSONArray(get("op=fs_getentrys", 200));
		JSONObject folder = entrys.getJSONObject(0);
		assertEquals("demo", folder.getString("text"));
		JSONObject file = folder.getJSONArray("children").getJSONObject(0);
		// The first entry is the demo folder, and its first child has the reportlet path
		// /demo/sales.csv.
		assertEquals("/demo/sales.csv", file.getString("reportlet"));

		byte[] bytes = getBytes("op=fs_download&filename=sales.csv&filepath="
				+ URLEncoder.encode(file.getString("filepath"), "UTF-8"), 200);
		// The download must match, byte for byte, the file under env.path/reportlets.
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("env.path"), "reportlets/demo/sales.csv").toPath()), bytes);
	}

	@Test
	void uploadedAttachmentIsDownloadedUntilReleased() throws Exception {
		byte[] content = new byte[] {0, 1, 2, (byte) 255};
		JSONObject config = new JSONObject(upload("op=attach_upload", "data.bin", content));
		String id = config.getString("attach_id");
		assertEquals("other", config.getString("attach_type"));
		assertArrayEquals(content, getBytes("op=attach_download&id=" + id, 200));
		// Bytes 0, 1, 2, 255 encode in base64 as "AAEC/w==".
		assertEquals("AAEC/w==", get("op=attach_image&format=base64&id=" + id, 200));

		get("op=attach_release&id=" + id, 200);
		// After release, the download still answers 200 but with an empty body.
		assertEquals(0, getBytes("op=attach_download&id=" + id, 200).length);
	}
}
