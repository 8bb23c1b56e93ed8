/* Stand-in for the host program: loads the plug-in from its packaged jar, installs it and serves it on loopback. */
package net.catcloud.plugin.host;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.mariadb.jdbc.MariaDbDataSource;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import com.fasterxml.jackson.databind.ObjectMapper;

import net.catcloud.plugin.BtsReferenceActivityPlugin;
import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.EventScreen;
import net.catcloud.plugin.Migration;
import net.catcloud.plugin.PluginBase;
import net.catcloud.plugin.PluginContext;
import net.catcloud.plugin.ProjectFunctionStepCountPlugin;
import net.catcloud.plugin.ProjectManager;
import net.catcloud.plugin.ServiceManager;
import net.catcloud.plugin.ServiceSettingPlugin;
import net.catcloud.plugin.User;
import net.catcloud.plugin.annotation.CATPlugin;
import net.catcloud.plugin.async.AsyncContextFactory;

/**
 * Settings (system property, or the environment variable in capitals with "_"): cat.db.url
 * (server, default jdbc:mariadb://127.0.0.1:3306/), cat.db.name (cathost), cat.db.user (root),
 * cat.db.password (empty), cat.port (8765; 0 takes a free one). Argument: the plug-in jar; its
 * libraries are read from lib/ beside it.
 */
public class Launcher {
	private final AnnotationConfigApplicationContext context;
	private final PluginBase plugin;
	private final String name;
	private final String version;
	private final ClassLoader loader;
	private final DataSource dataSource;
	private final Server server;

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), Integer.parseInt(setting("cat.port", "8765"))).server.join();
	}

	public static String setting(String key, String def) {
		String value = System.getProperty(key, System.getenv(key.toUpperCase().replace('.', '_')));
		return value == null ? def : value;
	}

	public static Launcher start(File jar, int port) throws Exception {
		List<URL> urls = new ArrayList<>();
		urls.add(jar.toURI().toURL());
		File[] libs = new File(jar.getParentFile(), "lib").listFiles((d, n) -> n.endsWith(".jar"));
		for (File lib : libs == null ? new File[0] : libs) {
			urls.add(lib.toURI().toURL());
		}
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), Launcher.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		return new Launcher(loader, port);
	}

	private Launcher(ClassLoader loader, int port) throws Exception {
		this.loader = loader;
		String server = setting("cat.db.url", "jdbc:mariadb://127.0.0.1:3306/");
		String user = setting("cat.db.user", "root");
		String password = setting("cat.db.password", "");
		String db = setting("cat.db.name", "cathost");
		try (Connection c = DriverManager.getConnection(server, user, password)) {
			c.createStatement().execute("CREATE DATABASE IF NOT EXISTS `" + db + "`");
		}
		MariaDbDataSource ds = new MariaDbDataSource(server + db);
		ds.setUser(user);
		ds.setPassword(password);
		dataSource = ds;
		new ResourceDatabasePopulator(new ClassPathResource("host_tables.sql", Launcher.class.getClassLoader())).execute(ds);

		context = new AnnotationConfigApplicationContext();
		context.setClassLoader(loader);
		context.registerBean("dataSourceCust", DataSource.class, () -> ds);
		context.register(HostConfig.class);
		context.scan("plugin.repository");
		context.refresh();
		plugin = (PluginBase) context.getBeansWithAnnotation(CATPlugin.class).values().iterator().next();
		CATPlugin info = plugin.getClass().getAnnotation(CATPlugin.class);
		name = info.name();
		version = info.version();
		install();
		this.server = serve(port);
	}

	/** Migrates from the version stored at the last start ("" on first install), then stores this one. */
	private void install() {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		List<String> stored = jdbc.queryForList("SELECT version FROM mst_plugin WHERE plugin_name = ?", String.class,
				name);
		String previous = stored.isEmpty() ? "" : stored.get(0);
		PluginContext ctx = new PluginContext(name, version, null, null, null, Locale.getDefault(), null, null);
		if (((Migration) plugin).needMigration(ctx, previous)) {
			((Migration) plugin).doMigration(ctx, previous);
		}
		jdbc.update("REPLACE INTO mst_plugin (plugin_name, version) VALUES (?, ?)", name, version);
		plugin.init(ctx);
	}

	private Server serve(int port) throws Exception {
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler handler = new ServletContextHandler();
		handler.setClassLoader(loader);
		handler.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				String action = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
				try {
					String out = plugin.action(context(req, resp, action));
					resp.getWriter().write(out == null ? "" : out);
				} catch (Exception e) {
					resp.sendError(500, e.toString());
				}
			}
		}), "/plugin/" + name + "/*");
		handler.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				try {
					Object out = hostCall(req, resp, req.getPathInfo() == null ? "" : req.getPathInfo().substring(1));
					resp.setContentType("application/json; charset=UTF-8");
					resp.getWriter().write(new ObjectMapper().writeValueAsString(out));
				} catch (IllegalArgumentException e) {
					resp.sendError(404, e.getMessage());
				} catch (Exception e) {
					resp.sendError(500, e.toString());
				}
			}
		}), "/host/*");
		jetty.setHandler(handler);
		jetty.start();
		return jetty;
	}

	private PluginContext context(HttpServletRequest req, HttpServletResponse resp, String action) {
		String screen = req.getParameter("sourceEventScreen");
		return new PluginContext(name, version, req, resp, action, req.getLocale(),
				screen == null ? null : EventScreen.valueOf(screen), new User(1));
	}

	/** The host's own calls into the plug-in, one URL each. */
	private Object hostCall(HttpServletRequest req, HttpServletResponse resp, String call) throws Exception {
		Locale locale = req.getLocale();
		Integer serviceId = intParam(req, "serviceId");
		Integer projectId = intParam(req, "projectId");
		ProjectFunctionStepCountPlugin steps = (ProjectFunctionStepCountPlugin) plugin;
		switch (call) {
		case "tabName":
			return ((BtsReferenceActivityPlugin) plugin).getTabName(locale);
		case "isHiddenTab":
			return ((BtsReferenceActivityPlugin) plugin).isHiddenTab(serviceId, projectId, intParam(req, "processId"));
		case "settingMenu":
			return ((ServiceSettingPlugin) plugin).getServiceSettingMenu(locale);
		case "functionStepCount":
			JdbcTemplate jdbc = new JdbcTemplate(dataSource);
			String serviceKey = jdbc.queryForObject("SELECT service_key FROM mst_service WHERE service_id = ?",
					String.class, serviceId);
			String projectKey = jdbc.queryForObject("SELECT project_key FROM mst_project WHERE project_id = ?",
					String.class, projectId);
			steps.syncFunctionStepCount(serviceId, projectId, serviceKey, projectKey, locale);
			return steps.getFeatureWiseFunctionStepCount(serviceId, projectId, intParam(req, "scopeType"),
					context(req, resp, call), locale);
		case "errors":
			return steps.getErrors(serviceId, locale);
		case "integrationRunning":
			return steps.checkIntegrationIsRunning(serviceId, projectId, locale);
		case "enabledForProjects":
			List<Integer> ids = Arrays.stream(req.getParameter("projectIds").split(",")).map(Integer::valueOf)
					.collect(Collectors.toList());
			return plugin.getClass().getMethod("isPluginEnableForProject", Integer.class, List.class).invoke(plugin,
					serviceId, ids);
		default:
			throw new IllegalArgumentException("Unknown host call " + call);
		}
	}

	private static Integer intParam(HttpServletRequest req, String key) {
		String value = req.getParameter(key);
		return value == null ? null : Integer.valueOf(value);
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void stop() throws Exception {
		server.stop();
		context.close();
	}

	@Configuration
	@EnableTransactionManagement
	@EnableAsync
	public static class HostConfig {
		@Bean
		public DataSourceTransactionManager transactionManager(@Qualifier("dataSourceCust") DataSource ds) {
			return new DataSourceTransactionManager(ds);
		}

		@Bean
		public VelocityEngine velocityEngine() {
			VelocityEngine engine = new VelocityEngine();
			engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
			engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
			engine.init();
			return engine;
		}

		@Bean
		public CATLogger catLogger() {
			return new CATLogger();
		}

		@Bean
		public AsyncContextFactory asyncContextFactory() {
			return new AsyncContextFactory();
		}

		@Bean
		public ProjectManager projectManager(@Qualifier("dataSourceCust") DataSource ds) {
			return new ProjectManager(new JdbcTemplate(ds));
		}

		@Bean
		public ServiceManager serviceManager(@Qualifier("dataSourceCust") DataSource ds) {
			return new ServiceManager(new JdbcTemplate(ds));
		}
	}
}
