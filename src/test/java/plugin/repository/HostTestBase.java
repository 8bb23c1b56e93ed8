package plugin.repository;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.Callable;

import org.springframework.jdbc.core.JdbcTemplate;

import net.catcloud.plugin.host.Launcher;

/** Starts the stand-in host once on the packaged plug-in jar, against a fresh database. */
public abstract class HostTestBase {
	protected static final File JAR = new File("target/CATSVNPlugin-1.3.3.jar");
	private static Launcher host;
	protected static JdbcTemplate db;

	protected static synchronized Launcher host() throws Exception {
		if (host == null) {
			freshDatabase("cat_test");
			host = Launcher.start(JAR, 0);
			db = new JdbcTemplate(host.getDataSource());
		}
		return host;
	}

	protected static void freshDatabase(String name) throws Exception {
		System.setProperty("cat.db.name", name);
		try (Connection c = DriverManager.getConnection(Launcher.setting("cat.db.url", "jdbc:mariadb://127.0.0.1:3306/"),
				Launcher.setting("cat.db.user", "root"), Launcher.setting("cat.db.password", ""))) {
			c.createStatement().execute("DROP DATABASE IF EXISTS `" + name + "`");
		}
	}

	/** GET of a host URL with name/value pairs; the answer is "status body". */
	protected static String get(String path, String lang, String... params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			query.append(i == 0 ? "?" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host().getPort() + path + query))
				.header("Accept-Language", lang).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		return response.statusCode() + " " + response.body();
	}

	protected static String action(String action, String... params) throws Exception {
		return get("/plugin/CATSVNPlugin/" + action, "en", params);
	}

	/** Runs a command such as svnadmin, svn or svnserve and returns its output; fails on a non-zero exit. */
	protected static String run(File dir, String... command) throws Exception {
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", command) + ": " + out);
		}
		return out;
	}

	/** Makes a repository with svnadmin and checks it out; answers the working copy, whose repository URL is repoUrl(wc). */
	protected static File svnRepo(String name) throws Exception {
		File dir = Files.createTempDirectory(name).toFile();
		run(dir, "svnadmin", "create", "repo");
		run(dir, "svn", "checkout", "-q", repoUrl(new File(dir, "wc")), "wc");
		return new File(dir, "wc");
	}

	protected static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Serves the repositories below root with svnserve on loopback until destroyed. */
	protected static Process svnserve(File root, int port) throws Exception {
		Process svnserve = new ProcessBuilder("svnserve", "-d", "--foreground", "--listen-host", "127.0.0.1",
				"--listen-port", "" + port, "-r", root.getAbsolutePath()).start();
		Thread.sleep(500);
		return svnserve;
	}

	/** Counts the established connections to a port of this machine, read from /proc/net. */
	protected static int connections(int port) throws Exception {
		int open = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			for (String line : Files.readAllLines(Path.of(table))) {
				String[] cols = line.trim().split("\\s+");
				open += cols[2].endsWith(String.format(":%04X", port)) && cols[3].equals("01") ? 1 : 0;
			}
		}
		return open;
	}

	protected static String repoUrl(File wc) {
		return "file://" + new File(wc.getParentFile(), "repo").getAbsolutePath();
	}

	/** Commits files given as path and content pairs; a null content deletes the file. */
	protected static void commit(File wc, String message, String... files) throws Exception {
		for (int i = 0; i < files.length; i += 2) {
			File file = new File(wc, files[i]);
			if (files[i + 1] == null) {
				run(wc, "svn", "rm", "-q", files[i]);
			} else {
				file.getParentFile().mkdirs();
				Files.writeString(file.toPath(), files[i + 1]);
			}
		}
		run(wc, "svn", "add", "-q", "--force", ".");
		run(wc, "svn", "commit", "-q", "-m", message);
	}

	/** Saves a setting through saveSetting; answers the action's answer. */
	protected static String save(int serviceId, String serviceKey, int repoId, String name, String path, int enable,
			String projectIdsJson) throws Exception {
		return action("saveSetting", "serviceId", "" + serviceId, "serviceKey", serviceKey, "scmRepoId", "" + repoId,
				"scmCollaborationProject", projectIdsJson, "scmEnable", "" + enable, "repoType", "1", "scmRepoName",
				name, "scmRepoPath", path, "scmUname", "", "scmPass", "", "scmPivateKey", "", "scmPassPhrase", "",
				"portNumber", "");
	}

	/** Saves an enabled setting and waits until its first sync in the background has finished. */
	protected static int saveAndSync(int serviceId, String serviceKey, String name, String path, String projectIdsJson)
			throws Exception {
		save(serviceId, serviceKey, -1, name, path, 1, projectIdsJson);
		int repoId = repoId(serviceId, name);
		await(() -> db.queryForObject("SELECT COUNT(*) FROM plugin_mst_repository_settings WHERE repo_id = ? AND"
				+ " sync_date IS NOT NULL", Integer.class, repoId) == 1);
		return repoId;
	}

	protected static int repoId(int serviceId, String name) {
		return db.queryForObject("SELECT repo_id FROM plugin_mst_repository_settings WHERE service_id = ? AND repo_name = ?",
				Integer.class, serviceId, name);
	}

	/** Holds the setting's row lock in another transaction, as a running sync does, until closed. */
	protected static Connection lock(int repoId) throws Exception {
		Connection c = host().getDataSource().getConnection();
		c.setAutoCommit(false);
		c.createStatement().executeQuery("SELECT repo_id FROM plugin_mst_repository_settings WHERE repo_id = " + repoId
				+ " FOR UPDATE");
		return c;
	}

	/** Waits up to 30 s for the condition. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(100);
		}
	}
}
