/*
 * Connects Subversion repositories to a host plugin framework. action() routes each HTTP request
 * by its action string to a handler, and each handler either renders a Velocity template or
 * returns a small JSON or status string. Repository settings come from svnSettingsService, while
 * commit history, file contents and sync state come from commitHistoryService. The issue tab is
 * drawn in two requests: a shell first (initView), then a body (loadSvnTabBody) that imports new
 * SVN revisions into the database before reading them back. Plugin upgrades run SQL migration
 * scripts found in the plugin jar, and the step-count hooks fill per-commit line counts for each
 * enabled repository.
 */
package plugin.repository.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.catcloud.plugin.BtsReferenceActivityPlugin;
import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.EventScreen;
import net.catcloud.plugin.Migration;
import net.catcloud.plugin.PluginBase;
import net.catcloud.plugin.PluginContext;
import net.catcloud.plugin.Project;
import net.catcloud.plugin.ProjectFunctionStepCountPlugin;
import net.catcloud.plugin.ProjectManager;
import net.catcloud.plugin.Service;
import net.catcloud.plugin.ServiceManager;
import net.catcloud.plugin.ServiceSettingMenu;
import net.catcloud.plugin.ServiceSettingPlugin;
import net.catcloud.plugin.annotation.CATPlugin;
import net.catcloud.plugin.async.AsyncContext;
import net.catcloud.plugin.async.AsyncContextFactory;
import net.catcloud.plugin.dto.FunctionStepFeatureWiseDataCountDto;
import net.catcloud.plugin.util.SemanticVersion;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNDiffClient;

import plugin.repository.asyncEntry.SvnRepoCommitHistoryAsyncEntryPoint;
import plugin.repository.dto.MultipleRepoCommitRecordDto;
import plugin.repository.dto.RepoCommitHistoryDto;
import plugin.repository.dto.RepoCommitHistoryFileDto;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.service.CreateInitialSvnTablesService;
import plugin.repository.service.SvnRepoCommitHistoryService;
import plugin.repository.service.SvnRepoLineCountService;
import plugin.repository.service.SvnRepositorySettingsService;
import plugin.repository.util.CatPluginException;
import plugin.repository.util.CommonUtils;
import plugin.repository.util.RepositoryPluginConstant;

/**
 * Registered both as a framework plugin and as a Spring component, so Spring injects every
 * collaborator below. The instance keeps no per-request state; each handler reads what it needs
 * from the PluginContext it is given.
 */
@CATPlugin(name = "CATSVNPlugin", version = "1.3.3")
@Component
public class CATSVNPlugin extends PluginBase implements BtsReferenceActivityPlugin, ServiceSettingPlugin,
		ProjectFunctionStepCountPlugin, Migration {

	/**
	 * Loads templates by classpath-relative names such as "velocity/repoTabScreen.vm"; each
	 * rendering handler merges a fresh VelocityContext into a StringWriter and returns the text.
	 */
	@Autowired
	private VelocityEngine velocityEngine;

	/**
	 * Source of repository settings, validation checks and stored integration errors, looked up by
	 * service id and repository id.
	 */
	@Autowired
	private SvnRepositorySettingsService svnSettingsService;

	/**
	 * Works with SVN and the commit tables: opens repositories, imports new revisions, reads
	 * stored history and reports whether an integration is running.
	 */
	@Autowired
	private SvnRepoCommitHistoryService commitHistoryService;

	/**
	 * Used only by doMigration, to run versioned migration scripts and then the initial table
	 * creation.
	 */
	@Autowired
	private CreateInitialSvnTablesService createInitialSvnTablesService;

	@Autowired
	private CATLogger catLogger;

	/**
	 * Receives the initial import started after an enabled setting is saved; the import runs with
	 * an AsyncContext built from the saving request's context.
	 */
	@Autowired
	private SvnRepoCommitHistoryAsyncEntryPoint svnRepoCommitHistoryAsyncEntryPoint;

	@Autowired
	private AsyncContextFactory asyncContextFactory;
	
	/**
	 * Supplies the service's project list, serialized for the project picker on the settings form.
	 */
	@Autowired
	private ProjectManager projectManager;
	
	/**
	 * Used only by svnRepoMainSettingAction, to tell the template whether the service is of the
	 * old type.
	 */
	@Autowired
	private ServiceManager serviceManager;

	/**
	 * Fills and aggregates per-commit line counts for the step-count hooks; fillLineCountInDB is
	 * called repeatedly until it reports that it filled nothing.
	 */
	@Autowired
	private SvnRepoLineCountService svnRepoLineCountService;

	@Override
	public String getTabName(Locale locale) {
		return CommonUtils.getMessage("plugin.svn.htmlLabel.btsReferenceActivity.pluginTabName", locale);
	}

	@Override
	public boolean isHiddenTab(int serviceId, int projectId, int processId) {
		// processId plays no part. The tab is hidden only when the settings service counts zero
		// enabled repositories for this service and project; any positive count shows it.
		Integer repoEnableCount = svnSettingsService.getRepositoryEnableForService(serviceId, projectId);
		if (repoEnableCount.equals(0)) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void init(PluginContext context) {
		// Only logs the plugin name and the parsed version; nothing is set up here, because all
		// collaborators are injected.
		SemanticVersion version = new SemanticVersion(context.getPluginVersion());
		catLogger.getLogger().info("# " + context.getPluginName() + "(" + version + ") init.");
	}

	@Override
	public String action(PluginContext context) throws Exception {
		// Set before dispatch, so handlers that return JSON strings or "0"/"1" flags also go out
		// with an HTML content type.
		context.getResponse().setContentType("text/html; charset=UTF-8");
		// Each action string maps to exactly one handler below, and the comparison is exact and
		// case-sensitive. The two "jspHandler/" actions render the settings screens.
		String action = context.getAction();

		if ("jspHandler/svnSettingScreen".equals(action)) {
			return svnRepoMainSettingAction(context);
		}

		if ("saveSetting".equals(action)) {
			return createSvnRepoSetting(context);
		}

		if ("jspHandler/svnAllRepo".equals(action)) {
			return svnRepoTableSettingAction(context);
		}

		if ("svnDeleteRepo".equals(action)) {
			return svnRepoDeleteSettingAction(context);
		}

		if ("testSvnRepo".equals(action)) {
			return testSvnRepoSetting(context);
		}

		if ("initView".equals(action)) {
			return initSvnRepoBtsTab(context);
		}

		if ("loadSvnTabBody".equals(action)) {
			return svnRepoBtsTab(context);
		}

		if ("getFileComparison".equals(action)) {
			return getFilesForComparison(context);
		}

		if ("validateSvnSetting".equals(action)) {
			return validateSvnSetting(context);
		}

		// Any action not matched above ends here with status 404 and a plain message naming the
		// action, e.g. "Unknown action=foo".
		context.getResponse().setStatus(404);
		return "Unknown action=" + action;
	}

	/**
	 * Returns JSON of the form {"svnFileDetails": {...}} for one file at one revision. It returns
	 * "0" when the setting is absent or disabled, or when serialization fails. A missing or
	 * non-numeric numeric parameter raises NumberFormatException out of the handler.
	 */
	private String getFilesForComparison(PluginContext context) {
		HttpServletRequest request = context.getRequest();
		Locale locale = context.getLocale();
		Integer repoId = Integer.parseInt(request.getParameter("repositoryId"));
		Integer serviceId = Integer.parseInt(request.getParameter("serviceId"));
		Integer projectId = Integer.parseInt(request.getParameter("projectId"));
		Long revisionId = Long.valueOf(request.getParameter("revisionId"));
		String filePath = request.getParameter("filePath");
		Integer fileType = Integer.valueOf(request.getParameter("fileType"));
		String requestId = request.getParameter("requestId");

		RepoSettingDto svnSettingDto = svnSettingsService.getRepositorySettingByRepoId(repoId, serviceId);
		// Any flag other than SYNC_FLAG_DISABLE counts as usable, so a repository is refused only
		// when its setting is missing or explicitly disabled.
		if (null != svnSettingDto && !svnSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_DISABLE)) {

			Map<String, RepoCommitHistoryFileDto> json = new HashMap<>();
			RepoCommitHistoryFileDto pluginTranSvnFileDto = commitHistoryService.getRepositoryCommitFileContents(repoId, serviceId, revisionId,
					projectId, filePath, fileType, locale);

			// The client-supplied requestId is copied into the payload unchanged, which lets the
			// caller pair this response with its request.
			pluginTranSvnFileDto.setRequestId(requestId);

			json.put("svnFileDetails", pluginTranSvnFileDto);
			String jsonString = null;
			try {
				jsonString = new ObjectMapper().writeValueAsString(json);
			} catch (Exception e) {
				e.printStackTrace();
				return "0";
			}
			return jsonString;
		} else {

			return "0";
		}
	}

	/**
	 * Tests a connection using the credentials typed into the form, without saving anything. The
	 * answer is a JSON map {"testResponce":"1" or "0","testMsg":...}.
	 */
	private String testSvnRepoSetting(PluginContext context) throws IOException {
		HttpServletRequest req = context.getRequest();
		// Must run before the first getParameter call: once the servlet container has parsed the
		// parameters, their encoding is fixed, and non-ASCII paths or passwords would decode
		// wrongly.
		req.setCharacterEncoding("UTF-8");
		Locale locale = context.getLocale();

		RepoSettingDto svnSettingDto = new RepoSettingDto();

		// "-1" marks a repository that has not been saved yet, so repoId stays unset for a new
		// repository and is filled in only for an existing one.
		if ((req.getParameter("svnId") != null) && (Integer.parseInt(req.getParameter("svnId")) != -1)) {
			svnSettingDto.setRepoId(Integer.parseInt(req.getParameter("svnId")));
		}
		// String.valueOf turns a missing path parameter into the literal text "null" rather than a
		// null reference.
		svnSettingDto.setRepositoryPath(String.valueOf(req.getParameter("scmRepoPath")));
		svnSettingDto.setRepoUserName(req.getParameter("scmUname"));
		svnSettingDto.setRepoPassword(req.getParameter("scmPass"));
		svnSettingDto.setRepoPrivateKeyString(req.getParameter("scmPivateKey"));
		svnSettingDto.setRepoPassPhrase(req.getParameter("scmPassPhrase"));

		// An empty port field is stored as 0; any non-empty value must parse as an integer.
		if (!req.getParameter("portNumber").equals("")) {
			svnSettingDto.setPortNumber(Integer.valueOf(req.getParameter("portNumber")));
		} else {
			svnSettingDto.setPortNumber(0);
		}

		String errorMsg = svnSettingsService.testRepositoryWithErros(svnSettingDto, locale);

		Map<String, String> mapObject = new HashMap<>();
		// The service reports success with an empty string. Any other text is appended after the
		// localized failure label and a colon, giving "<label>:<service message>".
		if ("".equals(errorMsg)) {
			mapObject.put("testResponce", "1");
			mapObject.put("testMsg",
					CommonUtils.getMessage("plugin.svn.testConnectionMessage.sucessMsg", locale));
		} else {
			mapObject.put("testResponce", "0");
			mapObject.put("testMsg",
					CommonUtils.getMessage(
									"plugin.svn.testConnectionMessage.testConnectionResultFail.errorLabel", locale)
							+ ":" + errorMsg);
		}

		ObjectMapper objectMapper = new ObjectMapper();

		try {
			// errorMsg is reused to hold the JSON text; if serialization fails, the raw error
			// string, possibly empty, is returned instead.
			errorMsg = objectMapper.writeValueAsString(mapObject);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return errorMsg;
	}

	/**
	 * Checks a setting before it is saved and answers with a JSON map. The map is "{}" when
	 * nothing is wrong. Otherwise "validateError" is "1" for a repository name already used in the
	 * service, "2" for a rejected project list, or "3" for an already registered repository path;
	 * codes "2" and "3" also carry "validateErrorMessage".
	 */
	private String validateSvnSetting(PluginContext context) throws IOException {
		HttpServletRequest req = context.getRequest();
		Locale locale = context.getLocale();
		Integer serviceId = Integer.valueOf(req.getParameter("serviceId"));
		String serviceKey = req.getParameter("serviceKey");
		Integer repoId = null;
		if (req.getParameter("scmRepoId") != null) {
			repoId = Integer.valueOf(req.getParameter("scmRepoId"));
		}
		String project = req.getParameter("scmCollaborationProject");
		ObjectMapper mapperObj = new ObjectMapper();
		// scmCollaborationProject arrives as a JSON array of strings, e.g. ["3","7"], which
		// becomes the project id list [3, 7]; an empty array leaves the list empty.
		List<String> list = mapperObj.readValue(project, List.class);
		List<Integer> projectIdList = new ArrayList<>();
		if (list != null && list.size() > 0) {
			projectIdList.addAll(list.stream().map(Integer::valueOf).collect(Collectors.toList()));
		}
		Integer repoEnable = Integer.valueOf(req.getParameter("scmEnable"));
		RepoSettingDto svnSettingDto = new RepoSettingDto();
		svnSettingDto.setSettingEnableFlag(repoEnable);
		svnSettingDto.setServiceId(serviceId);
		svnSettingDto.setServicekey(serviceKey);
		svnSettingDto.setRepoId(repoId);
		svnSettingDto.setProjectIds(projectIdList);
		svnSettingDto.setUserId(context.getLoginUser().getUserId());
		svnSettingDto.setRepositoryType(Integer.valueOf(req.getParameter("repoType")));
		svnSettingDto.setRepositoryPath(req.getParameter("scmRepoPath"));
		svnSettingDto.setRepoUserName(req.getParameter("scmUname"));
		svnSettingDto.setRepoPassword(req.getParameter("scmPass"));
		svnSettingDto.setRepoPrivateKeyString(req.getParameter("scmPivateKey"));
		svnSettingDto.setRepoPassPhrase(req.getParameter("scmPassPhrase"));
		svnSettingDto.setRepositoryName(req.getParameter("scmRepoName"));

		if (req.getParameter("scmRepoId") != null) {
			svnSettingDto.setRepoId(Integer.parseInt(req.getParameter("scmRepoId")));
		}
		if (!req.getParameter("portNumber").equals("")) {
			svnSettingDto.setPortNumber(Integer.valueOf(req.getParameter("portNumber")));
		} else {
			svnSettingDto.setPortNumber(0);
		}
		Map<String, String> mapObject = new HashMap<>();
		// Disabled settings skip every check and always validate as "{}".
		if (repoEnable.equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)) {
			if (!(svnSettingDto.getRepositoryName() == null) && !svnSettingDto.getRepositoryName().isEmpty()) {
				boolean svnSettingNameAlreadyPresent =
						svnSettingsService.validateServiceNameAlreadyExist(serviceId, repoId, svnSettingDto
								.getRepositoryName());
				if (svnSettingNameAlreadyPresent) {
					mapObject.put("validateError", "1");
				}
			}
			// The project check runs only when the name check found no clash, so codes "1" and "2"
			// never appear together.
			if (mapObject.size() == 0) {
				String errorMsg =
						svnSettingsService.validateProjectsInMaximumFiveRepositories(projectIdList, serviceId, locale,
								repoId);
				if (errorMsg != null) {
					mapObject.put("validateError", "2");
					mapObject.put("validateErrorMessage", errorMsg);
				}
			}
			// The path check runs whatever the earlier checks found and overwrites validateError:
			// a duplicate name plus a duplicate path answers "3", not "1". It runs only when the
			// path is not blank and at least one project is selected.
			if (!(StringUtils.isBlank(svnSettingDto.getRepositoryPath())) && !projectIdList.isEmpty()) {
				Map<Integer, String> pathPresentDetail =
						svnSettingsService.validateRepoPathAlreadyExist(serviceId, repoId, svnSettingDto
								.getRepositoryPath(), projectIdList, locale);
				if (!pathPresentDetail.isEmpty()) {
					mapObject.put("validateError", "3");
					// Only the message stored under key 1 of the returned map is sent back.
					mapObject.put("validateErrorMessage", pathPresentDetail.get(1));
				}
			}
		}
		String errorMsg = "";
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			errorMsg = objectMapper.writeValueAsString(mapObject);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return errorMsg;
	}

	/**
	 * First half of the issue tab. It renders a light shell with either a "settings off" message
	 * (flag 0) or a loading message (flag 1). The page then requests loadSvnTabBody to fetch and
	 * render the commit history.
	 */
	private String initSvnRepoBtsTab(PluginContext context) {
		Locale locale = context.getLocale();
		HttpServletRequest request = context.getRequest();
		Integer serviceId = Integer.parseInt(request.getParameter("serviceId"));
		Integer projectId = Integer.parseInt(request.getParameter("projectId"));
		Integer bugId = Integer.parseInt(request.getParameter("bugId"));
		String filter = request.getParameter("bts_id");
		// Every colon is removed and the result trimmed, e.g. "ABC-12:" becomes "ABC-12"; the
		// template receives this value as pluginKey.
		if (null != filter && filter.contains(":")) {
			filter = filter.replace(":", "").trim();
		}
		EventScreen eventScreen = context.getSourceEventScreen();
		String basePath = context.getPluginContextPath();

		VelocityContext vmContext = new VelocityContext();
		vmContext.put("locale", locale);
		vmContext.put("basePath", basePath);
		vmContext.put("pluginContextJson", context.toJson());
		vmContext.put("pluginKey", filter);
		vmContext.put("bugId", bugId);
		vmContext.put("serviceId", serviceId);
		vmContext.put("projectId", projectId);
		vmContext.put("eventScreen", eventScreen);

		List<RepoSettingDto> listRepoSettingDto = svnSettingsService.getRepositorySetting(serviceId, projectId);
		boolean enableRepoFlag = false;
		// A single enabled setting among those returned for this service and project is enough to
		// set flag 1; a null entry also counts as enabled.
		for (RepoSettingDto repoSettingDto : listRepoSettingDto) {
			if (null == repoSettingDto || repoSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)) {
				enableRepoFlag = true;
			}
		}
		if (!enableRepoFlag) {
			vmContext.put("repositorySettingFlag", 0);
			vmContext.put("repoSettingOffMessage", CommonUtils.getMessage("plugin.svnTab.repoSettingsOffLabel", locale));
		} else {
			vmContext.put("loadingRepo", CommonUtils.getMessage("plugin.svnTab.loadingRepo", locale));
			vmContext.put("repositorySettingFlag", 1);
		}
		StringWriter writer = new StringWriter();
		Template template = velocityEngine.getTemplate("velocity/repoTabInitScreen.vm");
		template.merge(vmContext, writer);
		return writer.toString();
	}

	/**
	 * Second half of the issue tab. For each enabled setting linked to the current project, it
	 * first imports new revisions from SVN into the database, then reads this bug's history back
	 * from the database. It builds one MultipleRepoCommitRecordDto per repository for the
	 * template. Disabled settings, and settings not linked to projectId, are left out.
	 */
	private String svnRepoBtsTab(PluginContext context) {
		Locale locale = context.getLocale();
		HttpServletRequest request = context.getRequest();
		Integer serviceId = Integer.parseInt(request.getParameter("serviceId"));
		Integer projectId = Integer.parseInt(request.getParameter("projectId"));
		Integer bugId = Integer.parseInt(request.getParameter("bugId"));

		String projectKey = request.getParameter("projectKey");
		String searchText = request.getParameter("filter");

		String basePath = context.getPluginContextPath();
		// String.valueOf turns a missing parameter into the text "null", which falls through to
		// the default template; only "SCOPE" selects the scope variant.
		String screenType = String.valueOf(request.getParameter("repoPluginEventScreen"));
		String fileName = "repoTabScreen.vm";
		if ("SCOPE".equals(screenType)) {
			fileName = "repoTabScreenForScope.vm";
		}
		Template template = velocityEngine.getTemplate("velocity/" + fileName);
		VelocityContext vmContext = new VelocityContext();
		vmContext.put("locale", locale);
		vmContext.put("basePath", basePath);
		vmContext.put("pluginContextJson", context.toJson());
		vmContext.put("bugId", bugId);
		vmContext.put("filter", searchText);
		vmContext.put("projectId", projectId);
		vmContext.put("serviceId", serviceId);
		vmContext.put("pluginScreenType", screenType);
		// Settings are fetched for the whole service and filtered per project inside the loop,
		// whereas initSvnRepoBtsTab asks by service and project together.
		List<RepoSettingDto> listRepoSettingDto = svnSettingsService.getRepositorySettingByServiceId(serviceId, locale);
		List<MultipleRepoCommitRecordDto> listMultipleRepoCommitRecordDto = new ArrayList<>();

		for (RepoSettingDto repoSettingDto : listRepoSettingDto) {
			if (null == listRepoSettingDto) {
				throw new IllegalAccessError("Repository setting does not exist.");
			} else {
				List<Project> listOfProjects = repoSettingDto.getSelectedProjectList();
				// A repository is shown only when its selected projects include projectId.
				boolean checkSettingsForProjectId = checkProjectIdForRepository(listOfProjects, projectId);

				if (repoSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE) && checkSettingsForProjectId) {
					List<RepoCommitHistoryDto> listCommitHistoryDto = new ArrayList<>();
					List<RepoSynchErrorDto> listSvnErrorMsg = new ArrayList<>();
					MultipleRepoCommitRecordDto multipleRepoCommitRecordDto = new MultipleRepoCommitRecordDto();
					multipleRepoCommitRecordDto.setRepositoryId(repoSettingDto.getRepoId());
					multipleRepoCommitRecordDto.setRepositoryName(repoSettingDto.getRepositoryName());
					multipleRepoCommitRecordDto.setRepoSettingEnableFlg(true);

					//Get from svn remote repository to DB

					Long startRevision = commitHistoryService.getLatestRevisionIdForBug(repoSettingDto.getRepoId());

					SVNRepository repository = null;
					try {
						repository =
								commitHistoryService.getSvnRepository(repoSettingDto, projectId, startRevision, locale);

						if (repository != null) {
							// Commit messages are matched against projectKey plus "-": projectKey
							// "ABC" gives the prefix "ABC-". bugId ties the imported commits to
							// this issue.
							commitHistoryService.getUpdatedRepositoryData(repository, repoSettingDto, projectId,
									projectKey + "-", startRevision, bugId, false, locale);
						}
					} catch (CatPluginException e) {
						// Error code 1 loads the stored integration errors and marks a sync error.
						// Any other CatPluginException is only logged and sets no error flag for
						// this repository.
						if (e.getErrorCode() == 1) {
							//When lock is acquired
							listSvnErrorMsg = svnSettingsService.getRepositoryIntegrationErrors(repoSettingDto
									.getRepoId(), locale);
							multipleRepoCommitRecordDto.setSyncError(true);
						} else {
							//Unexpected error
							catLogger.getLogger().error(e.getMessage(), e);
						}
					} catch (Exception e) {
						catLogger.getLogger().error(e.getMessage(), e);
						listSvnErrorMsg = svnSettingsService.getRepositoryIntegrationErrors(repoSettingDto.getRepoId(),
								locale);
						multipleRepoCommitRecordDto.setSyncError(true);
					} finally {
						// The session is closed whether or not the import succeeded, so a failed
						// sync does not leave this SVN connection open.
						if (repository != null) {
							repository.closeSession();
							repository = null;
						}
					}

					//Get from DB
					try {
						// Runs even when the import failed, so the tab still shows what was stored
						// earlier. The error list reloaded here replaces the one loaded in the
						// catch blocks. If this read throws, both lists keep their earlier values.
						listCommitHistoryDto = commitHistoryService.getRepositoryCommitHistory(repoSettingDto
								.getRepoId(), serviceId, projectId, bugId, locale);
						listSvnErrorMsg = svnSettingsService.getRepositoryIntegrationErrors(repoSettingDto.getRepoId(),
								locale);
					} catch (Exception e) {
						catLogger.getLogger().error(e.getMessage(), e);
					}

					boolean prevnetRepoAccessErrorLabel = false;
					// When history exists and no errors are stored, the first listed commit
					// message must contain the search text. For example, filter "XYZ-12" is not
					// found in the message "ABC-12 fix login", so a key-changed caution is added
					// and prevnetRepoAccessErrorLabel is set.
					if ((listCommitHistoryDto.size() > 0) && (listSvnErrorMsg.size() == 0)) {
						//If project Key changed
						RepoCommitHistoryDto commitHistory = listCommitHistoryDto.get(0);
						String logMessage = commitHistory.getMessage();
						if (logMessage != null && logMessage.indexOf(searchText) == -1) {
							listSvnErrorMsg.add(createChangedProjectKeyCaution(screenType, locale));
							prevnetRepoAccessErrorLabel = true;
						}
					}
					multipleRepoCommitRecordDto.setListCommitHistoryDto(listCommitHistoryDto);
					multipleRepoCommitRecordDto.setListSvnErrorMsg(listSvnErrorMsg);
					multipleRepoCommitRecordDto.setPrevnetRepoAccessErrorLabel(prevnetRepoAccessErrorLabel);
					listMultipleRepoCommitRecordDto.add(multipleRepoCommitRecordDto);
				}
			}
		}
		vmContext.put("listMultipleRepoCommitRecordDto", listMultipleRepoCommitRecordDto);
		// These labels are added after the loop, and repositorySettingFlag is 1 here even when no
		// repository record was collected.
		vmContext.put("syncError", CommonUtils.getMessage("plugin.svn.testSVNRepository.errorLockAcquired", locale));
		vmContext.put("repositorySettingFlag", 1);
		vmContext.put("multipleRepoSettingOffLabel", CommonUtils.getMessage("plugin.svnTab.multiplerepo.repoSettingsOffLabel", locale));
		vmContext.put("svnTabNoRecordsString", CommonUtils.getMessage("plugin.svnTab.noHistoryRecords", locale));
		vmContext.put("showMoreLabel", CommonUtils.getMessage("plugin.svnTab.showMoreLabel", locale));
		vmContext.put("showLessLabel", CommonUtils.getMessage("plugin.svnTab.showLessLabel", locale));
		vmContext.put("commitTableRevisionLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.revision", locale));
		vmContext.put("commitTableAuthorLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.author", locale));
		vmContext.put("commitTableDateLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.date", locale));
		vmContext.put("commitTableCommentLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.comment", locale));
		vmContext.put("commitTableChangesLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.changes", locale));
		vmContext.put("detailTableChangesLabel", CommonUtils.getMessage("plugin.svnTab.detailTable.changes", locale));
		vmContext.put("detailTableTtypeLabel", CommonUtils.getMessage("plugin.svnTab.detailTable.type", locale));
		vmContext.put("detailTableNameLabel", CommonUtils.getMessage("plugin.svnTab.detailTable.name", locale));
		vmContext.put("detailTablePathLabel", CommonUtils.getMessage("plugin.svnTab.detailTable.path", locale));
		vmContext.put("fileNewLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.fileType.newFile", locale));
		vmContext
				.put("fileDeleteLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.fileType.deleteFile", locale));
		vmContext
				.put("fileUpdateLabel", CommonUtils.getMessage("plugin.svnTab.commitTable.fileType.updateFile", locale));
		vmContext.put("btsTabRepositoryError", CommonUtils.getMessage("plugin.svnTab.error.repoConnectError", locale));
		vmContext.put("fileExpand", CommonUtils.getMessage("plugin.svn.htmlLabel.table.Expand", locale));
		vmContext.put("fileCollapse", CommonUtils.getMessage("plugin.svn.htmlLabel.table.Collapse", locale));

		StringWriter writer = new StringWriter();
		template.merge(vmContext, writer);
		return writer.toString();
	}

	/**
	 * Builds a caution shaped like a sync error, stamped with the current local time in
	 * year/month/day hour:minute form. On "PROJECT_BTS" screens the message says the project key
	 * changed; on every other screen type it says the service key changed.
	 */
	private RepoSynchErrorDto createChangedProjectKeyCaution(String screenType, Locale locale) {
		RepoSynchErrorDto error = new RepoSynchErrorDto();
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		error.setFormattedUpadteDate(df.format(new Date()));
		String msg = "";
		if ("PROJECT_BTS".equals(screenType)) {
			msg = CommonUtils.getMessage("plugin.svnTab.caution.projectKeyIsChanged", locale);
		} else {
			msg = CommonUtils.getMessage("plugin.svnTab.caution.serviceKeyIsChanged", locale);
		}
		error.setErrorMsg(msg);
		return error;
	}

	/**
	 * Reads the same form fields as validateSvnSetting, saves the setting and returns "1".
	 * Failures in parsing or saving propagate to the caller instead of producing a status string.
	 */
	private String createSvnRepoSetting(PluginContext context) throws Exception {
		HttpServletRequest req = context.getRequest();
		Locale locale = context.getLocale();
		Integer serviceId = Integer.valueOf(req.getParameter("serviceId"));
		String serviceKey = req.getParameter("serviceKey");
		Integer repoId = null;
		if (req.getParameter("scmRepoId") != null) {
			repoId = Integer.valueOf(req.getParameter("scmRepoId"));
		}
		String project = req.getParameter("scmCollaborationProject");
		ObjectMapper mapperObj = new ObjectMapper();
		List<String> list = mapperObj.readValue(project, List.class);
		List<Integer> projectIdList = new ArrayList<>();
		if (list != null && !list.isEmpty()) {
			projectIdList.addAll(list.stream().map(Integer::valueOf).collect(Collectors.toList()));
		}
		Integer repoEnable = Integer.valueOf(req.getParameter("scmEnable"));
		RepoSettingDto svnSettingDto = new RepoSettingDto();
		svnSettingDto.setSettingEnableFlag(repoEnable);
		svnSettingDto.setServiceId(serviceId);
		svnSettingDto.setServicekey(serviceKey);
		svnSettingDto.setRepoId(repoId);
		svnSettingDto.setProjectIds(projectIdList);
		svnSettingDto.setUserId(context.getLoginUser().getUserId());
		svnSettingDto.setRepositoryType(Integer.valueOf(req.getParameter("repoType")));
		svnSettingDto.setRepositoryPath(req.getParameter("scmRepoPath"));
		svnSettingDto.setRepoUserName(req.getParameter("scmUname"));
		svnSettingDto.setRepoPassword(req.getParameter("scmPass"));
		svnSettingDto.setRepoPrivateKeyString(req.getParameter("scmPivateKey"));
		svnSettingDto.setRepoPassPhrase(req.getParameter("scmPassPhrase"));
		svnSettingDto.setRepositoryName(req.getParameter("scmRepoName"));

		if (req.getParameter("scmRepoId") != null) {
			svnSettingDto.setRepoId(Integer.parseInt(req.getParameter("scmRepoId")));
		}
		if (!"".equals(req.getParameter("portNumber"))) {
			svnSettingDto.setPortNumber(Integer.valueOf(req.getParameter("portNumber")));
		} else {
			svnSettingDto.setPortNumber(0);
		}

		svnSettingsService.createRepositorySettings(svnSettingDto, locale);
		// Only enabled settings start an initial import, and it runs asynchronously, so this
		// handler answers "1" without waiting for the import to finish.
		if (svnSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)) {
			AsyncContext asyncContext = asyncContextFactory.create(context);
			svnRepoCommitHistoryAsyncEntryPoint.initialIntegration(asyncContext, svnSettingDto, locale);
		}
		return "1";
	}

	/**
	 * Returns "0" after a successful delete and "1" when the service reports error code 1; every
	 * other failure is logged and rethrown.
	 */
	private String svnRepoDeleteSettingAction(PluginContext context) throws Exception {
		Integer serviceId = Integer.valueOf(context.getRequest().getParameter("serviceId"));
		Integer repoId = Integer.valueOf(context.getRequest().getParameter("repoId"));
		try {
			svnSettingsService.deleteRepositorySettings(serviceId, repoId);
		} catch (CatPluginException e) {
			if (e.getErrorCode() == 1) {
				return "1";
			}
			catLogger.getLogger().error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			catLogger.getLogger().error(e.getMessage(), e);
			throw e;
		}
		return "0";
	}

	/**
	 * Renders the list of every repository setting of the service, enabled or not, together with
	 * localized table labels.
	 */
	private String svnRepoTableSettingAction(PluginContext context) throws Exception {
		String basePath = context.getPluginContextPath();

		Integer serviceId = Integer.valueOf(context.getRequest().getParameter("serviceId"));
		String serviceKey = context.getRequest().getParameter("serviceKey");

		Template template = velocityEngine.getTemplate("velocity/repositoryTableScreen.vm");
		VelocityContext vmContext = new VelocityContext();
		Locale locale = context.getLocale();
		vmContext.put("locale", locale);
		vmContext.put("basePath", basePath);
		vmContext.put("pluginContextJson", context.toJson());
		vmContext.put("serviceId", serviceId);
		vmContext.put("serviceKey", serviceKey);
		List<RepoSettingDto> repoSettingDtoList = svnSettingsService.getRepositorySettingByServiceId(serviceId, locale);
		vmContext.put("repoSettingDtoList", repoSettingDtoList);
		vmContext.put("headerLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.headerLabel", locale));
		vmContext.put("newRegLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.newRegLabel", locale));
		vmContext.put("repoListLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.repoListLabel", locale));
		vmContext.put("repoPathLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.repoPathLabel", locale));
		vmContext.put("projectsLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.projectsLabel", locale));
		vmContext.put("statusLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.statusLabel", locale));
		vmContext.put("operationLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.operationLabel", locale));
		vmContext.put("enableLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.enableLabel", locale));
		vmContext.put("disableLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.disableLabel", locale));
		vmContext.put("deleteLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.deleteLabel", locale));
		vmContext.put("noDataLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.table.noDataLabel", locale));
		vmContext.put("backToServiceButtonLabel",
				CommonUtils.getMessage("plugin.svn.htmlLabel.backToServiceLabel", locale));

		StringWriter writer = new StringWriter();
		template.merge(vmContext, writer);
		return writer.toString();
	}

	/**
	 * Renders the add/edit form for one repository. A missing repoId, or the value -1, leaves
	 * repoId null. The form opens in EDIT mode whenever the lookup returns a setting, and in NEW
	 * mode otherwise.
	 */
	private String svnRepoMainSettingAction(PluginContext context) throws Exception {
		String basePath = context.getPluginContextPath();
		Integer serviceId = Integer.valueOf(context.getRequest().getParameter("serviceId"));
		String serviceKey = context.getRequest().getParameter("serviceKey");
		Integer repoId = null;
		if (context.getRequest().getParameter("repoId") != null) {
			if (Integer.parseInt(context.getRequest().getParameter("repoId")) != -1) {
				repoId = Integer.parseInt(context.getRequest().getParameter("repoId"));
			}
		}

		Template template = velocityEngine.getTemplate("velocity/repositorySettingScreen.vm");
		VelocityContext vmContext = new VelocityContext();
		Locale locale = context.getLocale();
		vmContext.put("locale", locale);
		vmContext.put("basePath", basePath);
		vmContext.put("pluginContextJson", context.toJson());
		vmContext.put("serviceId", serviceId);
		vmContext.put("serviceKey", serviceKey);

		Service service = serviceManager.getService(serviceId);
		vmContext.put("isOldService", service.isOldType());
		vmContext.put("integrationRunning", 0);
		// integrationRunning is 1 while an import for this repository is in progress, and 0
		// otherwise.
		if (commitHistoryService.isIntegrationIsRunning(repoId)) {
			//If integration already in progress
			vmContext.put("integrationRunning", 1);
		}

		RepoSettingDto repoSettingDto = svnSettingsService.getRepositorySettingByRepoId(repoId, serviceId);
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// The service's full project list is serialized for the project picker; if
			// serialization fails, projectListJSON is left out of the context.
			vmContext.put("projectListJSON", objectMapper.writeValueAsString(projectManager.getProjects(serviceId)));
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}

		if (repoSettingDto != null) {
			vmContext.put("svnOnOff", repoSettingDto.getSettingEnableFlag());
			vmContext.put("svnSettingDto", repoSettingDto);
			vmContext.put("repositoryType", repoSettingDto.getRepositoryType());
			// In EDIT mode the template receives the DTO both as an object and as JSON, plus the
			// selected project ids as a JSON array. A serialization error leaves only the JSON
			// keys unset.
			vmContext.put("isNewOrEdit", "EDIT");

			ObjectMapper mapperObj = new ObjectMapper();
			String jsonStr;

			try {
				jsonStr = mapperObj.writeValueAsString(repoSettingDto);
				vmContext.put("svnSettingDtoJSON", jsonStr);
				vmContext.put("selectedProjectIds", mapperObj.writeValueAsString(repoSettingDto.getProjectIds()));
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			// NEW mode uses -1 both for the on/off state and for the placeholder repoId. This is
			// the same sentinel that this method and testSvnRepoSetting treat as an unsaved
			// repository.
			vmContext.put("svnOnOff", -1);
			vmContext.put("selectedProjectIds", "");
			vmContext.put("isNewOrEdit", "NEW");
			RepoSettingDto dto = new RepoSettingDto();
			dto.setRepoId(-1);
			vmContext.put("svnSettingDto", dto);
		}
		vmContext.put("settingHeaderLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.settingHeaderLabel", locale));
		vmContext.put("onOffLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.onOffLabel", locale));
		vmContext.put("reponameLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.reponameLabel", locale));
		vmContext.put("repositoryLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.repositoryLabel", locale));
		vmContext.put("usernameLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.usernameLabel", locale));
		vmContext.put("passwordLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.passwordLabel", locale));
		vmContext.put("testButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.testButtonLabel", locale));
		vmContext.put("saveButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.saveButtonLabel", locale));
		vmContext.put("cancelButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.cancelButtonLabel", locale));
		vmContext.put("repositoryTypeLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.repoTypeLabel", locale));
		vmContext.put("repoSVNName", CommonUtils.getMessage("plugin.svn.htmlLabel.repoSelection.svnLabel", locale));
		vmContext.put("privateKeyLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.privateKeyLabel", locale));
		vmContext.put("portNumberLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.portNumberLabel", locale));
		vmContext.put("loadingText", CommonUtils.getMessage("plugin.svn.label.common.pageloading", locale));
		vmContext.put("sshPassphraseLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.sshPassphraseLabel", locale));
		vmContext.put("svnUrlDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.svnUrlDesc", locale));
		vmContext.put("optionLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.optionLabel", locale));
		vmContext.put("showOptionLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.showOptionLabel", locale));
		vmContext.put("privateKeyDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.privateKeyDesc", locale));
		vmContext.put("sshPassphraseDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.sshPassphraseDesc", locale));
		vmContext.put("portNumberDesc", CommonUtils.getMessage("plugin.svn.htmlLabel.portNumberDesc", locale));
		vmContext.put("editButtonLabel", CommonUtils.getMessage("plugin.svn.htmlLabel.editButtonLabel", locale));
		vmContext.put("closeImgTitle", CommonUtils.getMessage("plugin.svn.htmlLabel.CloseEditPrivatekey.title", locale));
		vmContext.put("projectListLabel",
				CommonUtils.getMessage("plugin.svn.htmlLabel.CollaborationProject.title", locale));

		StringWriter writer = new StringWriter();
		template.merge(vmContext, writer);
		return writer.toString();
	}

	@Override
	public ServiceSettingMenu getServiceSettingMenu(Locale locale) {
		ServiceSettingMenu serviceSettingMenu = new ServiceSettingMenu();
		serviceSettingMenu.setDescription(CommonUtils.getMessage(
				"plugin.svn.htmlLabel.projectSettingMenuList.description", locale));
		serviceSettingMenu.setTitle(
				CommonUtils.getMessage("plugin.svn.htmlLabel.projectSettingMenuList.title", locale));
		return serviceSettingMenu;
	}

	@Override
	public boolean needMigration(PluginContext context, String previousVersion) {
		SemanticVersion curVersion = new SemanticVersion(context.getPluginVersion());
		SemanticVersion prevVersion = new SemanticVersion(previousVersion);
		boolean need = false;

		if ((prevVersion.getMajor() == 0 && prevVersion.getMinor() == 1)
				&& (curVersion.getMajor() == 1 && curVersion.getMinor() == 0)) {
			need = false;
		} else if ((curVersion.getMajor() > prevVersion.getMajor()) ||
				(curVersion.getMinor() > prevVersion.getMinor()) ||
				(curVersion.getPatch() > prevVersion.getPatch())) {
			need = true;
		}
		catLogger.getLogger().info("needMigration " + need + " (" + curVersion + ") <- (" + prevVersion + "). ");
		return need;
	}

	/**
	 * Lists the versions that have migration scripts by scanning the jar this class was loaded
	 * from; the entry "sql/migrate_tables_1.3.1.sql" yields "1.3.1". Any failure, such as the
	 * class not coming from a jar file, is printed, and the method returns whatever it had
	 * collected, possibly nothing.
	 */
	private List<String> getMigrationVersionList() {
		List<String> versionList = new ArrayList<>();
		try {
			String folderPath =
					CATSVNPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			try (JarFile jf = new JarFile(folderPath)) {
				Enumeration<JarEntry> entries = jf.entries();
				while (entries.hasMoreElements()) {
					JarEntry je = entries.nextElement();
					if (je.getName().startsWith("sql/migrate_tables")) {
						String version = je.getName();
						version = version.replaceFirst("sql/migrate_tables_", "");
						// replace removes every ".sql" in the name, not only a trailing one.
						version = version.replace(".sql", "");
						versionList.add(version);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionList;
	}

	/**
	 * Maps each major number to the highest minor seen with it, e.g. ["1.2.2","1.3.1","2.0.0"]
	 * gives {1=3, 2=0}. A single version without two numeric parts turns the whole result into an
	 * empty map.
	 */
	private Map<Integer, Integer> getMapMajorMinorMax(List<String> versionList) {
		Map<Integer, Integer> map = new HashMap<>();
		try {
			for (String version : versionList) {
				String[] versionNos = version.split("\\.");
				int major = Integer.parseInt(versionNos[0]);
				int minor = Integer.parseInt(versionNos[1]);

				Integer mapMinorMax = map.get(major);
				if (mapMinorMax == null) {
					map.put(major, minor);
				} else {
					if (minor > mapMinorMax) {
						map.put(major, minor);
					}
				}
			}
			return map;
		} catch (Exception e) {
			System.out.println(e);
			return new HashMap<>();
		}
	}

	/**
	 * Maps each "major.minor" to the highest patch seen, e.g. ["1.3.0","1.3.2","1.2.5"] gives
	 * {"1.3"=2, "1.2"=5}. A single version without three numeric parts turns the whole result into
	 * an empty map.
	 */
	private Map<String, Integer> mapMajorMinorPatchMax(List<String> versionList) {
		Map<String, Integer> map = new HashMap<>();
		try {
			for (String version : versionList) {
				String[] versionNos = version.split("\\.");
				int major = Integer.parseInt(versionNos[0]);
				int minor = Integer.parseInt(versionNos[1]);
				int patch = Integer.parseInt(versionNos[2]);

				String key = major + "." + minor;
				Integer mapPatchMax = map.get(key);
				if (mapPatchMax == null) {
					map.put(key, patch);
				} else {
					if (patch > mapPatchMax) {
						map.put(key, patch);
					}
				}
			}
			return map;
		} catch (Exception e) {
			System.out.println(e);
			return new HashMap<>();
		}
	}

	@Override
	public void doMigration(PluginContext context, String previousVersion) {

		if (!previousVersion.isEmpty()) {
			SemanticVersion curVersion = new SemanticVersion(context.getPluginVersion());
			SemanticVersion prevVersion = new SemanticVersion(previousVersion);
			catLogger.getLogger().info("doMigration (" + curVersion + ") <- (" + prevVersion + "). ");

			// Installing exactly 1.2.0 runs only the 1.2.0 script; a current version that is not
			// after 1.2.0 runs no script at all.
			SemanticVersion startVersion = new SemanticVersion("1.2.0");
			if (curVersion.equals(startVersion)) {
				createInitialSvnTablesService.migrateTables(curVersion.toString());
			} else if (curVersion.after(startVersion)) {
				List<String> versionList = getMigrationVersionList();
				boolean finish = false;
				if (!versionList.isEmpty()) {
					Map<Integer, Integer> mapMajorMinorMax = getMapMajorMinorMax(versionList);
					Map<String, Integer> mapMajorMinorPatchMax = mapMajorMinorPatchMax(versionList);

					// Walks candidate versions in order: majors from the previous major up, minors
					// from 0 to the highest seen, patches from 0 to the highest seen. It runs each
					// script that is newer than both 1.2.0 and the previous version. With previous
					// 1.2.1, current 1.3.3 and scripts 1.2.2, 1.3.1 and 1.3.3, it runs 1.2.2,
					// 1.3.1 and 1.3.3 in that order.
					for (int major = prevVersion.getMajor(); major <= curVersion.getMajor() && !finish; major++) {
						Integer minorMax = mapMajorMinorMax.get(major);
						if (minorMax != null) {
							for (int minor = 0; minor <= minorMax && !finish; minor++) {
								Integer patchMax = mapMajorMinorPatchMax.get(major + "." + minor);
								if (patchMax != null) {
									for (int patch = 0; patch <= patchMax; patch++) {
										String version = major + "." + minor + "." + patch;
										SemanticVersion iterVersion = new SemanticVersion(version);
										// finish
										if (iterVersion.after(curVersion)) {
											finish = true;
											break;
										}
										if (iterVersion.after(startVersion) && iterVersion.after(prevVersion) && versionList
												.contains(version)) {
											createInitialSvnTablesService.migrateTables(version);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		createInitialSvnTablesService.createInitTables();
	}

	/**
	 * True when any project in the list has projectId, and false for a null list.
	 * syncFunctionStepCount passes 0 to test for a service-level link.
	 */
	private boolean checkProjectIdForRepository(List<Project> listOfProject, Integer projectId) {
		if (null == listOfProject) {
			return false;
		}
		for (Project project : listOfProject) {
			if (projectId.equals(project.getProjectId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each enabled repository, imports new revisions and then fills line counts. This happens
	 * once at service level (project 0, serviceKey prefix) when the repository lists project 0,
	 * and once for projectId (projectKey prefix) when it lists that project. Error code 1 skips
	 * the repository; any other error is logged and aborts the whole sync, so later repositories
	 * are not processed.
	 */
	@Override
	public void syncFunctionStepCount(Integer serviceId, Integer projectId, String serviceKey, String projectKey,
			Locale locale) throws Exception {

		List<RepoSettingDto> listRepoSettingDto = svnSettingsService.getRepositorySettingByServiceId(serviceId, locale);
		// Fetch integration values from all repos
		for (RepoSettingDto repoSettingDto : listRepoSettingDto) {
			if (listRepoSettingDto == null) {
				throw new IllegalAccessError("Repository setting does not exist.");
			} else {
				List<Project> listOfProjects = repoSettingDto.getSelectedProjectList();
				boolean isIntegratedForService = checkProjectIdForRepository(listOfProjects, 0);
				boolean isIntegratedForPoject = checkProjectIdForRepository(listOfProjects, projectId);
				Logger logger = catLogger.getLogger();

				if (repoSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)) {
					logger.info(
							"[SVNPlugin] syncFunctionStepCount() START : repoId=" + repoSettingDto.getRepoId());

					SVNRepository repository = null;
					SVNClientManager clientManager = null;
					SVNDiffClient diffClient = null;
					try {
						Long latestRevisionId =
								commitHistoryService.getLatestRevisionIdForBug(repoSettingDto.getRepoId());
						repository = commitHistoryService.getSvnRepository(repoSettingDto, projectId,
								latestRevisionId, locale);
						int filledAllLineCount = 0;
						int filledLineCount = 0;

						if (repository != null) {
							// The diff client reuses the repository's authentication manager, so
							// line counting connects with the same credentials; the client manager
							// is disposed in the finally block.
							clientManager = SVNClientManager.newInstance(null, repository.getAuthenticationManager());
							diffClient = clientManager.getDiffClient();
							if (isIntegratedForService) {
								commitHistoryService.getUpdatedRepositoryData(repository, repoSettingDto,
										0, serviceKey + "-", latestRevisionId, null, true, locale);
								logger.info("[SVNPlugin] fillLineCountInDB() START (SIM) : repo_id=" + repoSettingDto.
										getRepoId() + ", path=" + repoSettingDto.getRepositoryPath());
								// fillLineCountInDB works in batches, so it is called until a call
								// fills nothing; calls returning 50, 50, 12 and 0 give
								// totalFillCount 112.
								do {
									filledLineCount = svnRepoLineCountService.fillLineCountInDB(repository, diffClient,
										repoSettingDto, serviceKey + "-", locale);
									filledAllLineCount += filledLineCount;
								} while (filledLineCount > 0);
								logger.info("[SVNPlugin] fillLineCountInDB() FINISH (SIM) : repo_id=" + repoSettingDto.
										getRepoId() + ", path=" + repoSettingDto.getRepositoryPath() + ", totalFillCount=" + 
										filledAllLineCount);
							}
							if (isIntegratedForPoject) {
								filledAllLineCount = 0;
								filledLineCount = 0;
								// The latest stored revision is read again because the
								// service-level import above may have stored newer revisions for
								// this repository.
								latestRevisionId = commitHistoryService.
										getLatestRevisionIdForBug(repoSettingDto.getRepoId());
								commitHistoryService.getUpdatedRepositoryData(repository, repoSettingDto,
										projectId, projectKey + "-", latestRevisionId, null, true, locale);
								logger.info("[SVNPlugin] fillLineCountInDB() START (BTS) : repo_id=" + repoSettingDto.
										getRepoId() + ", path=" + repoSettingDto.getRepositoryPath());
								do {
									filledLineCount = svnRepoLineCountService.fillLineCountInDB(repository, diffClient,
										repoSettingDto, projectKey + "-", locale);
									filledAllLineCount += filledLineCount;
								} while (filledLineCount > 0);
								logger.info("[SVNPlugin] fillLineCountInDB() FINISH (BTS) : repo_id=" + repoSettingDto.
										getRepoId() + ", path=" + repoSettingDto.getRepositoryPath() + ", totalFillCount=" +
										filledAllLineCount);
							}
						}
					} catch (CatPluginException e) {
						if (e.getErrorCode() == 1) {
							// continue still runs the finally block, so the session and client
							// manager are released, but the FINISH line is not logged for this
							// repository.
							continue;
						}
						catLogger.getLogger().error(e.getMessage(), e);
						throw e;
					} catch (Exception e) {
						catLogger.getLogger().error(e.getMessage(), e);
						throw e;
					} finally {
						if (repository != null) {
							repository.closeSession();
							repository = null;
						}
						if (clientManager != null) {
							clientManager.dispose();
						}
						diffClient = null;
					}
					logger.info("[SVNPlugin] syncFunctionStepCount() FINISH : repoId=" + repoSettingDto.getRepoId());
				}

			}
		}
	}

	/**
	 * Collects the ids of enabled repositories and asks the line-count service for per-feature
	 * counts across them. With no enabled repository it returns an empty list without making that
	 * query.
	 */
	@Override
	public List<FunctionStepFeatureWiseDataCountDto> getFeatureWiseFunctionStepCount(Integer serviceId,
			Integer projectId, Integer scopeType, PluginContext context, Locale locale) {

		List<RepoSettingDto> listRepoSettingDto = svnSettingsService.getRepositorySettingByServiceId(serviceId, locale);
		
		List<Integer> repoIds = new ArrayList<>();
		for(RepoSettingDto repoSettingDto : listRepoSettingDto) {
			if(listRepoSettingDto == null) {
				throw new IllegalAccessError("Repository setting does not exist.");
			} else {
				if(repoSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)) {
					repoIds.add(repoSettingDto.getRepoId());
				}
			}
		}

		List<FunctionStepFeatureWiseDataCountDto> listFunctionStepFeatureWiseDataCountDto = new ArrayList<>();
		if(!repoIds.isEmpty()) {
			listFunctionStepFeatureWiseDataCountDto = svnRepoLineCountService.getRepositoryFeatureWiseLineCount(serviceId, 
					projectId, scopeType, RepositoryPluginConstant.FUNCTION_STEP_PLUGIN_DATA_SOURCE, 
					context.getPluginName(), repoIds);
		}
		
		return listFunctionStepFeatureWiseDataCountDto;
	}

	@Override
	public Integer getErrors(Integer serviceId, Locale locale) {
		List<RepoSettingDto> listRepoSettingDto = svnSettingsService.getRepositorySettingByServiceId(serviceId, locale);
		List<RepoSynchErrorDto> listRepoSynchErrorDto = new ArrayList<>();
		for(RepoSettingDto repoSettingDto : listRepoSettingDto) {
			listRepoSynchErrorDto = svnSettingsService.getRepositoryIntegrationErrors(repoSettingDto.getRepoId(), locale);
			if(listRepoSynchErrorDto.size() != 0) {
				return listRepoSynchErrorDto.size();
			}
		}

		return 0;
	}
	
	/**
	 * Check if Plugin is enable for a service and a list of projects
	 */
	public boolean isPluginEnableForProject(Integer serviceId, List<Integer> projectIdList) {
		return svnSettingsService.getPluginEnableForProject(serviceId, projectIdList);
	}
	
	@Override
	public boolean checkIntegrationIsRunning(Integer serviceId, Integer projectId, Locale locale) {
		boolean integrationRunning = false;
		List<RepoSettingDto> listRepoSettingDto = svnSettingsService.getRepositorySettingByServiceId(serviceId, locale);
		for(RepoSettingDto repoSettingDto:listRepoSettingDto) {
			if(listRepoSettingDto == null) {
				throw new IllegalAccessError("Repository setting does not exist.");
			} else {
				if(repoSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)) {
					integrationRunning = commitHistoryService.isIntegrationIsRunning(repoSettingDto.getRepoId());
					if(integrationRunning) {
						return integrationRunning;
					}
				}
			}
		}
		return integrationRunning;
	}
}
