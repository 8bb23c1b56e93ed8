/*
 * Exercises the settings actions of a service through the running host: listing, the setting
 * screen, the connection test, validation, saving with its background sync, and deletion. A class
 * setup gives services 20 to 25 one project each and builds a working copy with three commits, two
 * of them keyed S24-1. Each test uses its own service, so settings saved by one do not show up in
 * another's list or limits.
 */
package plugin.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 3 to 8: the settings of a service, through the actions of the started host. */
class SettingsTest extends HostTestBase {
	/**
	 * Working copy shared by the tests that sync or test this repository; repoUrl(wc) gives its
	 * file URL.
	 */
	private static File wc;

	@BeforeAll
	static void data() throws Exception {
		host();
		// Service n gets project n * 10 + 1 named Project n; for example, service 22 gets 221,
		// Project 22.
		for (int service = 20; service <= 25; service++) {
			db.update("INSERT INTO mst_service VALUES (?, ?, 0)", service, "S" + service);
			db.update("INSERT INTO mst_project VALUES (?, ?, ?, ?)", service * 10 + 1, service, "P" + service,
					"Project " + service);
		}
		wc = svnRepo("settings");
		commit(wc, "S24-1 first", "trunk/a.txt", "a\n");
		// No key, so the sync stores no revision for this commit.
		commit(wc, "no key here", "trunk/b.txt", "b\n");
		// The colon after the key still lets this commit match S24-1.
		commit(wc, "S24-1: second", "trunk/a.txt", "a2\n");
	}

	@Test
	void listShowsNoDataThenEachSetting() throws Exception {
		// Before any save, the list shows the empty message.
		assertTrue(action("jspHandler/svnAllRepo", "serviceId", "20", "serviceKey", "S20")
				.contains("No repository is registered."));
		// Save answers 1; links 0 and 201 show in the list as Service issue management and Project
		// 20.
		assertEquals("200 1", save(20, "S20", -1, "listed", "file:///nowhere/listed", 0, "[\"0\",\"201\"]"));
		String list = action("jspHandler/svnAllRepo", "serviceId", "20", "serviceKey", "S20");
		int repoId = repoId(20, "listed");
		// Shown as Disabled because enable was 0; the edit link and the delete call both carry the
		// new repo id.
		assertTrue(list.contains(">listed</a>") && list.contains("<td>file:///nowhere/listed</td>")
				&& list.contains("<td>Service issue management, Project 20</td>") && list.contains("<td>Disabled</td>")
				&& list.contains("svnSettingScreen?serviceId=20&serviceKey=S20&repoId=" + repoId)
				&& list.contains("deleteRepo(" + repoId + ")"), list);
	}

	@Test
	void settingScreenNewEditAndRunningIntegration() throws Exception {
		// Repo id -1 opens an empty form that still offers the service's projects.
		String fresh = action("jspHandler/svnSettingScreen", "serviceId", "21", "serviceKey", "S21", "repoId", "-1");
		assertTrue(fresh.contains("name=\"scmRepoId\" value=\"-1\"") && fresh.contains("\"projectName\":\"Project 21\""));
		save(21, "S21", -1, "edited", "file:///nowhere/edited", 0, "[\"211\"]");
		int repoId = repoId(21, "edited");
		String edit = action("jspHandler/svnSettingScreen", "serviceId", "21", "serviceKey", "S21", "repoId", "" + repoId);
		// Editing shows the saved values and the selected project, with no running-integration
		// notice.
		assertTrue(edit.contains("value=\"edited\"") && edit.contains("value=\"file:///nowhere/edited\"")
				&& edit.contains("var selected = [211];") && !edit.contains("integrationRunning"), edit);
		// While another transaction holds the row lock, the same screen shows the notice.
		try (Connection sync = lock(repoId)) {
			assertTrue(action("jspHandler/svnSettingScreen", "serviceId", "21", "serviceKey", "S21", "repoId",
					"" + repoId).contains("<p id=\"integrationRunning\">"));
		}
	}

	@Test
	void testConnectionAnswersByRepositoryAndLocale() throws Exception {
		// testResponce is 1 for the existing repository, and 0 with the reason for a missing path.
		assertEquals("200 {\"testResponce\":\"1\",\"testMsg\":\"Connected to the repository.\"}", test(repoUrl(wc), "en"));
		assertEquals("200 {\"testResponce\":\"0\",\"testMsg\":\"Connection failed:The repository location does not exist.\"}",
				test(repoUrl(wc) + "/missing", "en"));
		// freePort closes its socket on return, so nothing listens there; the Japanese message
		// follows the Accept-Language header.
		int closedPort = freePort();
		assertEquals("200 {\"testResponce\":\"0\",\"testMsg\":\"接続に失敗しました:サーバーに接続できませんでした。\"}",
				test("svn://127.0.0.1:" + closedPort + "/x", "ja"));
	}

	/**
	 * Sends empty credentials and svnId -1 to the connection test.
	 */
	private static String test(String path, String lang) throws Exception {
		return get("/plugin/CATSVNPlugin/testSvnRepo", lang, "scmRepoPath", path, "scmUname", "", "scmPass", "",
				"scmPivateKey", "", "scmPassPhrase", "", "portNumber", "", "svnId", "-1");
	}

	@Test
	void validateNameFiveRepositoriesAndOverlappingPath() throws Exception {
		// Five settings, all linking project 221; only five2 is enabled.
		for (int i = 1; i <= 5; i++) {
			save(22, "S22", -1, "five" + i, "file:///nowhere/five" + i, i == 2 ? 1 : 0, "[\"221\"]");
		}
		// Error 1: a new setting may not reuse the name five1, while five1 itself may keep it.
		assertEquals("200 {\"validateError\":\"1\"}", validate(-1, "five1", "file:///nowhere/other", "[]"));
		assertEquals("200 {}", validate(repoId(22, "five1"), "five1", "file:///nowhere/other", "[]"));
		// Error 2 names the project: a sixth setting may not link 221 once five settings link it,
		// but five5 may be saved again with it.
		assertEquals("200 {\"validateErrorMessage\":\"Project 22\",\"validateError\":\"2\"}",
				validate(-1, "sixth", "file:///nowhere/sixth", "[\"221\"]"));
		assertEquals("200 {}", validate(repoId(22, "five5"), "five5", "file:///nowhere/five5", "[\"221\"]"));
		// Drops five5's project link so 221 has four, letting the overlap cases below get past the
		// error 2 check.
		db.update("DELETE FROM plugin_mst_repository_project WHERE repo_id = ?", repoId(22, "five5"));
		// a path inside an enabled setting's path that shares a project overlaps; a sibling does not
		assertEquals("200 {\"validateErrorMessage\":\"The path overlaps the repository file:///nowhere/five2 that is linked to"
				+ " Project 22.\",\"validateError\":\"3\"}", validate(-1, "inner", "file:///nowhere/five2/trunk", "[\"221\"]"));
		// five22 begins with the text five2 but is not inside that path, so it does not overlap.
		assertEquals("200 {}", validate(-1, "sibling", "file:///nowhere/five22", "[\"221\"]"));
		// Project 0 shares no project with five2, so the same path passes.
		assertEquals("200 {}", validate(-1, "unshared", "file:///nowhere/five2", "[\"0\"]"));
	}

	/**
	 * Validates against service 22 with the setting enabled.
	 */
	private static String validate(int repoId, String name, String path, String projects) throws Exception {
		return action("validateSvnSetting", "serviceId", "22", "serviceKey", "S22", "scmRepoId", "" + repoId,
				"scmCollaborationProject", projects, "scmEnable", "1", "repoType", "1", "scmRepoName", name,
				"scmRepoPath", path, "scmUname", "", "scmPass", "", "scmPivateKey", "", "scmPassPhrase", "",
				"portNumber", "");
	}

	@Test
	void saveSyncsKeyedCommitsInBackgroundAndDisablingDeletesThem() throws Exception {
		// Service-level issue 2401 of service 24, which the S24-1 commits get linked to under
		// project 0.
		db.update("INSERT INTO tran_service_bug VALUES (2401, 24, 0, 1, 0)");
		// Enabled save with credentials; it answers before the background sync is done.
		assertEquals("200 1", action("saveSetting", "serviceId", "24", "serviceKey", "S24", "scmRepoId", "-1",
				"scmCollaborationProject", "[\"0\"]", "scmEnable", "1", "repoType", "1", "scmRepoName", "synced",
				"scmRepoPath", repoUrl(wc), "scmUname", "me", "scmPass", "pw", "scmPivateKey", "key",
				"scmPassPhrase", "phrase", "portNumber", "22"));
		int repoId = repoId(24, "synced");
		// The three secrets are stored as these strings, not as the typed pw, key and phrase.
		assertEquals(List.of("cHc=", "a2V5", "cGhyYXNl"), db.queryForObject("SELECT repo_password, repo_private_key,"
				+ " repo_pass_phrase FROM plugin_mst_repository_settings WHERE repo_id = ?",
				(rs, i) -> List.of(rs.getString(1), rs.getString(2), rs.getString(3)), repoId));
		// Waits for both keyed commits to link to the bug; await gives up after 30 s without
		// failing, so a timeout shows in the asserts below.
		await(() -> links(repoId) == 2);
		assertEquals(List.of("S24-1 first", "S24-1: second"), db.queryForList("SELECT message FROM"
				+ " plugin_tran_repository_revision WHERE repo_id = ? ORDER BY ext_revision", String.class, repoId));
		assertEquals(List.of(2401, 2401), db.queryForList("SELECT bug_id FROM plugin_tran_bug WHERE repo_id = ?"
				+ " AND project_id = 0", Integer.class, repoId));
		// One file row per stored revision, a.txt in each.
		assertEquals(2, db.queryForObject("SELECT COUNT(*) FROM plugin_tran_repository_file f JOIN"
				+ " plugin_tran_repository_revision r ON (r.id = f.revision_id) WHERE r.repo_id = ?", Integer.class, repoId));

		// Disabling deletes the links and the stored revisions.
		assertEquals("200 1", save(24, "S24", repoId, "synced", repoUrl(wc), 0, "[\"0\"]"));
		assertEquals(0, links(repoId) + db.queryForObject("SELECT COUNT(*) FROM plugin_tran_repository_revision"
				+ " WHERE repo_id = ?", Integer.class, repoId));

		// enabled again on another path: the history is fetched anew from there
		File other = svnRepo("other");
		commit(other, "S24-1 elsewhere", "x.txt", "x\n");
		// Same repo id, new path, enabled again: only the new repository's commit is stored.
		assertEquals("200 1", save(24, "S24", repoId, "synced", repoUrl(other), 1, "[\"0\"]"));
		await(() -> links(repoId) == 1);
		assertEquals(List.of("S24-1 elsewhere"), db.queryForList("SELECT message FROM plugin_tran_repository_revision"
				+ " WHERE repo_id = ?", String.class, repoId));

		// a repository that cannot be opened records its own error, not a system error
		save(24, "S24", -1, "unreachable", "file:///nowhere/unreachable", 1, "[\"0\"]");
		int unreachable = repoId(24, "unreachable");
		String errors = "SELECT error_id FROM plugin_tran_repository_sync_error WHERE repo_id = ?";
		// Waits for the error row, then expects only the unknown error 4.
		await(() -> !db.queryForList(errors, Integer.class, unreachable).isEmpty());
		assertEquals(List.of(4), db.queryForList(errors, Integer.class, unreachable));
	}

	/**
	 * Bug links of a setting, counted from plugin_tran_bug.
	 */
	private static int links(int repoId) {
		return db.queryForObject("SELECT COUNT(*) FROM plugin_tran_bug WHERE repo_id = ?", Integer.class, repoId);
	}

	@Test
	void deleteRemovesEverythingButNotWhileASyncHoldsTheRepository() throws Exception {
		// A disabled setting with one project link, plus one revision inserted by hand, gives
		// three rows.
		save(25, "S25", -1, "gone", "file:///nowhere/gone", 0, "[\"251\"]");
		int repoId = repoId(25, "gone");
		db.update("INSERT INTO plugin_tran_repository_revision (repo_id, ext_revision, message) VALUES (?, 1, 'P25-1')",
				repoId);
		try (Connection sync = lock(repoId)) {
			// Answers 1 while the lock is held.
			assertEquals("200 1", action("svnDeleteRepo", "serviceId", "25", "repoId", "" + repoId));
		}
		// Nothing was removed: setting, project link and revision remain, 1 + 1 + 1.
		assertEquals(3, count(repoId));
		// With the lock released, the delete answers 0 and removes all three.
		assertEquals("200 0", action("svnDeleteRepo", "serviceId", "25", "repoId", "" + repoId));
		assertEquals(0, count(repoId));
		// The list no longer shows the setting.
		assertFalse(action("jspHandler/svnAllRepo", "serviceId", "25", "serviceKey", "S25").contains("gone"));
	}

	/**
	 * Sum of the setting, project-link and revision rows of one repo id.
	 */
	private static int count(int repoId) {
		return db.queryForObject("SELECT (SELECT COUNT(*) FROM plugin_mst_repository_settings WHERE repo_id = ?)"
				+ " + (SELECT COUNT(*) FROM plugin_mst_repository_project WHERE repo_id = ?)"
				+ " + (SELECT COUNT(*) FROM plugin_tran_repository_revision WHERE repo_id = ?)", Integer.class, repoId,
				repoId, repoId);
	}
}
