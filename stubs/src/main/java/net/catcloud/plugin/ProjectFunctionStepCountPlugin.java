/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin;

import java.util.List;
import java.util.Locale;

import net.catcloud.plugin.dto.FunctionStepFeatureWiseDataCountDto;

public interface ProjectFunctionStepCountPlugin {
	void syncFunctionStepCount(Integer serviceId, Integer projectId, String serviceKey, String projectKey,
			Locale locale) throws Exception;

	List<FunctionStepFeatureWiseDataCountDto> getFeatureWiseFunctionStepCount(Integer serviceId, Integer projectId,
			Integer scopeType, PluginContext context, Locale locale);

	Integer getErrors(Integer serviceId, Locale locale);

	boolean checkIntegrationIsRunning(Integer serviceId, Integer projectId, Locale locale);
}
