/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** What the host hands the plug-in for one call. */
public class PluginContext {
	private final String pluginName;
	private final String pluginVersion;
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final String action;
	private final Locale locale;
	private final EventScreen sourceEventScreen;
	private final User loginUser;

	public PluginContext(String pluginName, String pluginVersion, HttpServletRequest request,
			HttpServletResponse response, String action, Locale locale, EventScreen sourceEventScreen, User loginUser) {
		this.pluginName = pluginName;
		this.pluginVersion = pluginVersion;
		this.request = request;
		this.response = response;
		this.action = action;
		this.locale = locale;
		this.sourceEventScreen = sourceEventScreen;
		this.loginUser = loginUser;
	}

	public String getPluginName() {
		return pluginName;
	}

	public String getPluginVersion() {
		return pluginVersion;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public String getAction() {
		return action;
	}

	public Locale getLocale() {
		return locale;
	}

	public EventScreen getSourceEventScreen() {
		return sourceEventScreen;
	}

	public User getLoginUser() {
		return loginUser;
	}

	/** The URL path under which the host serves this plug-in's actions. */
	public String getPluginContextPath() {
		return "/plugin/" + pluginName;
	}

	public String toJson() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("pluginName", pluginName);
		map.put("pluginVersion", pluginVersion);
		map.put("pluginContextPath", getPluginContextPath());
		map.put("locale", locale == null ? null : locale.toLanguageTag());
		map.put("sourceEventScreen", sourceEventScreen);
		map.put("userId", loginUser == null ? null : loginUser.getUserId());
		try {
			return new ObjectMapper().writeValueAsString(map);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}
}
