/*
 * Tests the bug tab through the host: its name and visibility, the first view, the body listing
 * commits by key, file comparisons, and a sync of more revisions than one window. A class setup
 * builds a working copy with six revisions for project T30, and tabRepo syncs it once for
 * whichever test needs it first. Services 31, 32, 33 and 34 cover disabled, unreachable, large and
 * served repositories.
 */
package plugin.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 9 to 12: the bug tab, through the started host. */
class TabTest extends HostTestBase {
	/**
	 * Working copy of the T30 repository; one test commits a seventh revision to it.
	 */
	private static File wc;
	/**
	 * Setting id of the synced T30 repository, 0 until tabRepo runs.
	 */
	private static int repoId;

	@BeforeAll
	static void data() throws Exception {
		host();
		db.update("INSERT INTO mst_service VALUES (30, 'S30', 0), (31, 'S31', 0), (32, 'S32', 0)");
		// Project 302 of service 30 is never linked, so the tab must stay hidden there.
		db.update("INSERT INTO mst_project VALUES (301, 30, 'T30', 'Tab'), (302, 30, 'U30', 'Untied'),"
				+ " (311, 31, 'T31', 'Gone'), (321, 32, 'T32', 'Many')");
		db.update("INSERT INTO mst_process VALUES (30, 0)");
		// Bugs 3010 and 3011 are used with keys T30-5 and T30-50, so a prefix match would mix them
		// up.
		db.update("INSERT INTO tran_bug VALUES (3010, 30, 301, 30, 5, 0), (3011, 30, 301, 30, 50, 0),"
				+ " (3110, 31, 311, 30, 1, 0), (3210, 32, 321, 30, 1, 0)");
		wc = svnRepo("tab");
		// Revision 1 adds a.txt and b.txt under T30-5.
		commit(wc, "T30-5 first", "trunk/a.txt", "one\ntwo\n", "trunk/b.txt", "bbb\n");
		// Revision 2 changes a.txt and deletes b.txt, since a null content removes the file.
		commit(wc, "T30-5 second", "trunk/a.txt", "one\nTWO\nthree\n", "trunk/b.txt", null);
		commit(wc, "T30-6 other", "trunk/c.txt", "c\n");
		commit(wc, "T30-50 not five", "trunk/d.txt", "d\n");
		commit(wc, "no key", "trunk/e.txt", "e\n");
		// Revision 6 adds a file marked binary by its mime type and a text file of 1024 * 1024 + 1
		// bytes.
		File bin = new File(wc, "trunk/bin.dat");
		Files.write(bin.toPath(), new byte[] { 0, 1, 2 });
		Files.writeString(new File(wc, "trunk/big.txt").toPath(), "x".repeat(1024 * 1024 + 1));
		run(wc, "svn", "add", "-q", "trunk/bin.dat", "trunk/big.txt");
		run(wc, "svn", "propset", "-q", "svn:mime-type", "application/octet-stream", "trunk/bin.dat");
		run(wc, "svn", "commit", "-q", "-m", "T30-6 binary and big");
	}

	/**
	 * Loads the tab body for project 301 with a filter key and the screen the event came from.
	 */
	private static String body(int bugId, String filter, String screen) throws Exception {
		return action("loadSvnTabBody", "serviceId", "30", "projectId", "301", "bugId", "" + bugId, "projectKey", "T30",
				"filter", filter, "repoPluginEventScreen", screen);
	}

	@Test
	void tabNameByLocaleAndHiddenUnlessAnEnabledSettingLinksTheProject() throws Exception {
		assertEquals("200 \"SVN commits\"", get("/host/tabName", "en"));
		assertEquals("200 \"SVNコミット\"", get("/host/tabName", "ja"));
		// Service 31 has no enabled setting, so its tab is hidden both before and after a disabled
		// one is saved.
		assertEquals("200 true", get("/host/isHiddenTab", "en", "serviceId", "31", "projectId", "311", "processId", "30"));
		save(31, "S31", -1, "hidden", "file:///nowhere/hidden", 0, "[\"311\"]");
		assertEquals("200 true", get("/host/isHiddenTab", "en", "serviceId", "31", "projectId", "311", "processId", "30"));
		tabRepo();
		// The enabled setting links 301, not 302, so only 301 shows the tab.
		assertEquals("200 false", get("/host/isHiddenTab", "en", "serviceId", "30", "projectId", "301", "processId", "30"));
		assertEquals("200 true", get("/host/isHiddenTab", "en", "serviceId", "30", "projectId", "302", "processId", "30"));
	}

	/**
	 * Synchronized and guarded by repoId 0, so the repository syncs only once, whichever test runs
	 * first.
	 */
	private static synchronized void tabRepo() throws Exception {
		if (repoId == 0) {
			repoId = saveAndSync(30, "S30", "tab", repoUrl(wc), "[\"301\"]");
		}
	}

	@Test
	void initViewLoadsTheBodyOrSaysTheSettingIsOff() throws Exception {
		// With no enabled setting, the view says so and does not load the body.
		String off = action("initView", "serviceId", "31", "projectId", "311", "bugId", "3110", "bts_id", "T31-1");
		assertTrue(off.contains("SVN integration is not enabled.") && !off.contains("loadSvnTabBody"), off);
		tabRepo();
		// The trailing colon of bts_id T30-5: is dropped from the key the view passes on.
		String on = action("initView", "serviceId", "30", "projectId", "301", "bugId", "3010", "bts_id", "T30-5:",
				"sourceEventScreen", "PROJECT_BTS");
		assertTrue(on.contains("Loading the repository...") && on.contains("var key = 'T30-5';")
				&& on.contains("bugId: '3010'") && on.contains("repoPluginEventScreen: 'PROJECT_BTS'")
				&& on.contains("/plugin/CATSVNPlugin/loadSvnTabBody?"), on);
	}

	@Test
	void bodyListsTheCommitsNamingTheBugNewestFirst() throws Exception {
		tabRepo();
		String body = body(3010, "T30-5", "PROJECT_BTS");
		// Newest first; T30-50 is a different key and stays out.
		assertEquals("T30-5 second|T30-5 first", messages(body));
		// Revision 2 shows b.txt as deleted with data-type 2 and a.txt as updated; revision 1
		// shows the new files.
		assertTrue(body.contains("<td>Delete</td>\n<td><a href=\"#\" onclick=\"return svnCompare(this)\" data-repo=\""
				+ repoId + "\" data-revision=\"2\" data-path=\"/trunk/b.txt\" data-type=\"2\">b.txt</a></td>\n<td>/trunk</td>")
				&& body.contains("<summary>2 files</summary>") && body.contains("<td>Update</td>")
				&& body.contains("<td>New</td>") && !body.contains("svnErrors"), body);
		// Only the one commit for bug 3011's key T30-50.
		assertEquals("T30-50 not five", messages(body(3011, "T30-50", "PROJECT_BTS")));

		// Committed after the sync, yet the body lists it too.
		commit(wc, "T30-5 third", "trunk/a.txt", "1\n");
		assertEquals("T30-5 third|T30-5 second|T30-5 first", messages(body(3010, "T30-5", "PROJECT_BTS")));
		// the bug's key no longer stands in the newest commit: the key has changed
		String changed = body(3010, "NEW-5", "PROJECT_BTS");
		// A filter key that is absent from the newest commit gives the changed-key hint.
		assertTrue(changed.contains("The project key may have been changed"), changed);
		// The SCOPE screen wraps the same list in an svnScope block.
		String scope = body(3010, "T30-5", "SCOPE");
		assertTrue(scope.startsWith("200 <div class=\"svnScope\">") && scope.contains("T30-5 third"), scope);
	}

	private static String messages(String body) {
		// Takes the message, the fourth cell of each commit row, and joins the messages with |.
		Matcher m = Pattern.compile("<tr class=\"svnCommit\">\n<td>\\d+</td><td>[^<]*</td><td>[^<]*</td><td>([^<]*)</td>")
				.matcher(body);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			out.append(out.length() == 0 ? "" : "|").append(m.group(1));
		}
		return out.toString();
	}

	@Test
	void unreachableRepositoryShowsTheError() throws Exception {
		File gone = svnRepo("gone");
		commit(gone, "T32-1 only", "a.txt", "a\n");
		// Synced while the repository exists; the move then leaves its URL unreadable.
		saveAndSync(32, "S32", "gone", repoUrl(gone), "[\"321\"]");
		run(gone.getParentFile(), "mv", "repo", "moved");
		String body = action("loadSvnTabBody", "serviceId", "32", "projectId", "321", "bugId", "3210", "projectKey",
				"T32", "filter", "T32-1", "repoPluginEventScreen", "PROJECT_BTS");
		assertTrue(body.contains("The repository could not be read.") && body.contains("An unknown error occurred."), body);
	}

	@Test
	void fileComparisonGivesOldAndNewContentsByChangeType() throws Exception {
		tabRepo();
		// File type 1 compares a.txt in revision 2 with its revision 1 content.
		assertTrue(compare(2, "/trunk/a.txt", 1).contains(
				"\"oldFileContents\":\"one\\ntwo\\n\",\"newFileContents\":\"one\\nTWO\\nthree\\n\",\"validFileFormatFlg\":\"VALID\""));
		// Type 0 is a new file, so the old side is empty; type 2 below is a deletion, so the new
		// side is empty.
		assertTrue(compare(1, "/trunk/b.txt", 0).contains("\"oldFileContents\":\"\",\"newFileContents\":\"bbb\\n\""));
		assertTrue(compare(2, "/trunk/b.txt", 2).contains("\"oldFileContents\":\"bbb\\n\",\"newFileContents\":\"\""));
		// The binary mime type gives INVALID, and the file one byte over 1024 * 1024 gives
		// OVERSIZE.
		assertTrue(compare(6, "/trunk/bin.dat", 0).contains("\"validFileFormatFlg\":\"INVALID\""));
		assertTrue(compare(6, "/trunk/big.txt", 0).contains("\"validFileFormatFlg\":\"OVERSIZE\""));
		// A disabled setting on the same repository answers 0 instead of contents.
		save(31, "S31", -1, "off", repoUrl(wc), 0, "[\"311\"]");
		assertEquals("200 0", action("getFileComparison", "repositoryId", "" + repoId(31, "off"), "serviceId", "31",
				"projectId", "311", "revisionId", "2", "filePath", "/trunk/a.txt", "fileType", "1", "requestId", "r"));

		// a comparison read over svn:// closes its connection
		db.update("INSERT INTO mst_service VALUES (34, 'S34', 0)");
		int port = freePort();
		Process svnserve = svnserve(wc.getParentFile(), port);
		try {
			save(34, "S34", -1, "served", "svn://127.0.0.1:" + port + "/repo", 0, "[\"0\"]");
			db.update("UPDATE plugin_mst_repository_settings SET repo_setting_enable = 1 WHERE service_id = 34");
			assertTrue(action("getFileComparison", "repositoryId", "" + repoId(34, "served"), "serviceId", "34",
					"projectId", "0", "revisionId", "2", "filePath", "/trunk/a.txt", "fileType", "1", "requestId", "r")
					.contains("\"newFileContents\":\"one\\nTWO\\nthree\\n\""));
			// No established connection to svnserve remains after the comparison.
			assertEquals(0, connections(port));
		} finally {
			svnserve.destroy();
		}
	}

	private static String compare(int revision, String path, int type) throws Exception {
		// Compares through the T30 setting, with fileType 0 for new, 1 for updated and 2 for
		// deleted, as used above.
		return action("getFileComparison", "repositoryId", "" + repoId, "serviceId", "30", "projectId", "301",
				"revisionId", "" + revision, "filePath", path, "fileType", "" + type, "requestId", "r1");
	}

	@Test
	void moreThanOneWindowOfRevisionsStoresEachRevisionOnce() throws Exception {
		db.update("INSERT INTO mst_service VALUES (33, 'S33', 0)");
		File dir = Files.createTempDirectory("window").toFile();
		// Writes a dump of revisions 0 to 1002, each after 0 with the log S33-1 revision n, and
		// loads it with svnadmin.
		StringBuilder dump = new StringBuilder("SVN-fs-dump-format-version: 2\n\n");
		for (int rev = 0; rev <= 1002; rev++) {
			// Revision 0 gets no log, only author and date.
			String props = (rev == 0 ? "" : prop("svn:log", "S33-1 revision " + rev)) + prop("svn:author", "a")
					+ prop("svn:date", "2024-01-01T00:00:00.000000Z") + "PROPS-END\n";
			// Both lengths are equal because no revision carries file text, and the ASCII text
			// makes the char length equal the byte length.
			dump.append("Revision-number: ").append(rev).append("\nProp-content-length: ").append(props.length())
					.append("\nContent-length: ").append(props.length()).append("\n\n").append(props).append('\n');
		}
		Files.writeString(new File(dir, "dump").toPath(), dump);
		run(dir, "svnadmin", "create", "repo");
		run(dir, "sh", "-c", "svnadmin load -q repo < dump");
		int id = saveAndSync(33, "S33", "window", "file://" + new File(dir, "repo").getAbsolutePath(), "[\"0\"]");
		// 1002 rows and 1002 distinct revision numbers, so no revision was stored twice across
		// windows.
		assertEquals(1002, db.queryForObject("SELECT COUNT(*) FROM plugin_tran_repository_revision WHERE repo_id = ?",
				Integer.class, id));
		assertEquals(1002, db.queryForObject("SELECT COUNT(DISTINCT ext_revision) FROM plugin_tran_repository_revision"
				+ " WHERE repo_id = ?", Integer.class, id));
	}

	/**
	 * One property entry of a dump: the key length and key, then the value length in UTF-8 bytes
	 * and the value.
	 */
	private static String prop(String key, String value) {
		return "K " + key.length() + "\n" + key + "\nV " + value.getBytes(StandardCharsets.UTF_8).length + "\n" + value
				+ "\n";
	}
}
