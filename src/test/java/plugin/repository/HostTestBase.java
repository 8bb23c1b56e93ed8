package plugin.repository;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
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

	/** Waits up to 30 s for the condition. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(100);
		}
	}
}
