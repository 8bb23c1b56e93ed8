/*
 * Manages the SVN repository settings of a service. It creates and updates settings and their
 * project links, returns them as DTOs, checks names, path overlaps and per-project repository
 * limits, tests a connection, and deletes a setting along with its synced history. The class-level
 * @Transactional applies to every public method, so each DAO call a method makes runs in one
 * transaction. The only shared state is the injected DAOs, logger and project manager.
 * createProjectMap builds the project lookup that several methods hand to the DAO or use to
 * resolve project names.
 */
package plugin.repository.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.Project;
import net.catcloud.plugin.ProjectManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import plugin.repository.converter.PluginRepositoryConverter;
import plugin.repository.dao.SvnRepoCommitHistoryDao;
import plugin.repository.dao.SvnRepositorySettingsDao;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.model.RepoSynchErrorModel;
import plugin.repository.model.RepositorySettingModel;
import plugin.repository.util.CommonUtils;
import plugin.repository.util.RepositoryPluginConstant;
import plugin.repository.util.RepositorySVNAPIUtility;

/**
 * The Class SvnRepositorySettingsServiceImpl.
 *
 */
@Service
@Transactional
public class SvnRepositorySettingsServiceImpl implements SvnRepositorySettingsService {

  /**
   * DAO for setting rows, their project links, sync error records, the sync date and the
   * repository lock.
   */
  @Autowired
  private SvnRepositorySettingsDao svnSettingsDao;

  /**
   * DAO for the data synced from SVN per repository: commit history, commit files and bug links.
   */
  @Autowired
  private SvnRepoCommitHistoryDao svnHistoryDao;

  @Autowired
  private CATLogger catLogger;

  @Autowired
  private ProjectManager projectManager;

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#createRepositorySettings(plugin.repository.dto.RepoSettingDto, java.util.Locale)
   */
  @Override
  public void createRepositorySettings(RepoSettingDto svnSettingDto, Locale locale)
      throws Exception {
    // fetch repository setting detail by repository id
    final RepositorySettingModel repoSettingModel = svnSettingsDao
        .getRepositorySettingDetailByRepoId(
            svnSettingDto.getRepoId(), svnSettingDto.getServiceId());
    // A null result means no row exists yet for this repo id and service, so the setting is
    // inserted; otherwise the existing row is updated.
    if (repoSettingModel == null) {
      // while saving repo setting, get generated id and set it in model
      final Integer generatedRepoId =
          svnSettingsDao.saveRepositorySetting(PluginRepositoryConverter
              .convertRepoSettingDtoToModel(svnSettingDto));
      // The generated id is written back into the caller's DTO, so the caller sees the new id, and
      // the project links are stored under that id.
      svnSettingDto.setRepoId(generatedRepoId);
      svnSettingsDao.saveRepositorySettingProjectIds(generatedRepoId,
          svnSettingDto.getProjectIds());
    } else {
      // update existing repository setting
      final RepositorySettingModel repositorySettingModel =
          PluginRepositoryConverter.convertRepoSettingDtoToModel(svnSettingDto);
      // The stored model was read above, before this update, so the checks below compare the old
      // enable flag and path with the new DTO values.
      svnSettingsDao.updateRepositorySetting(repositorySettingModel);

      // if repository setting enable then only update project ids with latest selected ids
      if (repositorySettingModel.getRepoSettingEnable().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)) {
        // The old links are deleted before the new ones are saved, so the selection is replaced
        // rather than added to. This runs only when the new setting is enabled, so saving a
        // disabled setting keeps its previous links.
        svnSettingsDao.deleteProjectIdsFromPluginRepository(svnSettingDto.getRepoId());
        svnSettingsDao.saveRepositorySettingProjectIds(svnSettingDto.getRepoId(),
            svnSettingDto.getProjectIds());
      }
      // if setting enable falg set as "Disable" then delete all commit history and files from
      // repository
      if (svnSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_DISABLE)) {
        // Synced data is cleared in two cases. The first is when the setting is being disabled.
        // The second is when it is re-enabled (stored flag Disable, new flag Enable) or its path
        // differs from the stored one, so the next sync starts from an empty history. For example,
        // a path change from ".../trunk" to ".../branches/x" clears history even if the flag stays
        // Enable.
        deleteRepositoryHistoryAndFiles(repoSettingModel.getRepositoryId());
      } else if ((repoSettingModel.getRepoSettingEnable().equals(RepositoryPluginConstant.SYNC_FLAG_DISABLE) && (svnSettingDto
          .getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)))
          || !(repoSettingModel.getRepositoryPath().equals(svnSettingDto.getRepositoryPath()))) {
        // if setting enable flag is changed to enable from disable or
        // if repository setting modified and repo path id different
        // then delete repository files and commit history and perform operation for fresh data
        // fetch from SVN repository
        deleteRepositoryHistoryAndFiles(repoSettingModel.getRepositoryId());
      }
    }
  }

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#getRepositorySetting(java.lang.Integer, java.lang.Integer)
   */
  @Override
  public List<RepoSettingDto> getRepositorySetting(Integer serviceId, Integer projectId) {
    // projectId is not used: every setting of the service is converted, and an empty list is
    // returned when the service has none.
    final List<RepositorySettingModel> listRepoModelSetting = svnSettingsDao
        .getRepositorySettingDetail(serviceId);
    final List<RepoSettingDto> listRepoSettingDto = new ArrayList<>();
    if (!listRepoModelSetting.isEmpty() && listRepoModelSetting.size() > 0) {
      for (final RepositorySettingModel repoSettingModel : listRepoModelSetting) {
        listRepoSettingDto
            .add(PluginRepositoryConverter.convertRepoSettingModelToDto(repoSettingModel));
      }
      return listRepoSettingDto;
    }
    return listRepoSettingDto;
  }

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#getRepositorySettingByServiceId(java.lang.Integer, java.util.Locale)
   */
  @Override
  public List<RepoSettingDto> getRepositorySettingByServiceId(Integer serviceId,
      final Locale locale) {
    // The project map lets the DAO resolve project names, including the synthetic id-0 entry. null
    // is returned only when the DAO itself returns null.
    List<Project> projectList = projectManager.getProjects(serviceId);
    Map<Integer, Project> mapProject = createProjectMap(projectList, locale);

    List<RepositorySettingModel> repositorySettingModelList = svnSettingsDao
        .getRepositorySettingDetailByServiceId(
            serviceId, mapProject);
    if (repositorySettingModelList != null) {
      return PluginRepositoryConverter.convertRepoSettingModelToDtoList(repositorySettingModelList);
    }

    return null;
  }

  /**
   * Builds a map from project id to Project. If two projects share an id, the later one wins.
   */
  private Map<Integer, Project> createProjectMap(List<Project> projectList,
      final Locale locale) {
    Map<Integer, Project> map = new HashMap<>();
    for (Project p : projectList) {
      map.put(p.getProjectId(), p);
    }
    // This synthetic project is put under key 0 after the loop, so it replaces any real project
    // with id 0. Its name is the localized label for the locale, and its key is empty. Lookups for
    // id 0 then yield that label as the name.
    Project p = new Project() {

      @Override
      public String getProjectName() {
        return CommonUtils
            .getMessage("plugin.svn.htmlLabel.serviceIssueManagementLabel", locale);
      }

      @Override
      public int getProjectId() {
        return 0;
      }

      @Override
      public String getProjectKey() {
        return "";
      }

    };
    map.put(0, p);
    return map;
  }

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#getRepositorySettingByRepoId(java.lang.Integer, java.lang.Integer)
   */
  @Override
  public RepoSettingDto getRepositorySettingByRepoId(Integer repoId, Integer serviceId) {

    // The selected project ids are attached before conversion, so the returned DTO carries them.
    // null is returned when no setting matches the repo id and service.
    final RepositorySettingModel repoSettingModel = svnSettingsDao
        .getRepositorySettingDetailByRepoId(repoId, serviceId);
    if (repoSettingModel != null) {
      repoSettingModel.setSelectedProjectIds(
          svnSettingsDao.getSelectedProjectIdsByRepoId(repoId, serviceId));
      return PluginRepositoryConverter.convertRepoSettingModelToDto(repoSettingModel);
    }
    return null;
  }

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#updateRepositorySetting(plugin.repository.dto.RepoSettingDto)
   */
  @Override
  public void updateRepositorySetting(RepoSettingDto svnSettingDto) {
    svnSettingsDao.updateRepositorySetting(
        PluginRepositoryConverter.convertRepoSettingDtoToModel(svnSettingDto));
  }

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#getRepositoryIntegrationErrors(java.lang.Integer, java.util.Locale)
   */
  @Override
  public List<RepoSynchErrorDto> getRepositoryIntegrationErrors(Integer repoId, Locale locale) {
    // Each error record is converted with the locale, and its update date is formatted as text for
    // display.
    final List<RepoSynchErrorModel> listSvnErrorModel = svnSettingsDao
        .getRepositorySynchErrorDetails(repoId);
    final List<RepoSynchErrorDto> listSvnErrorDto = new ArrayList<>();
    for (final RepoSynchErrorModel svnErrorModel : listSvnErrorModel) {
      final RepoSynchErrorDto svnErrorDto = PluginRepositoryConverter
          .convertRepoSynchErrorModelToDto(svnErrorModel, locale);
      // A new formatter is created for every record, so no SimpleDateFormat instance is shared. It
      // uses the pattern yyyy/MM/dd HH:mm in the default time zone.
      final DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
      svnErrorDto.setFormattedUpadteDate(df.format(svnErrorDto.getUpdateDate()));
      listSvnErrorDto.add(svnErrorDto);
    }
    return listSvnErrorDto;
  }

  /**
   * Test repository with erros.
   *
   * @param svnSettingDto the svn setting dto
   * @param locale the locale
   * @return the string
   */
  @Override
  public String testRepositoryWithErros(RepoSettingDto svnSettingDto, Locale locale) {
    // Opens a connection with the given settings without saving anything. Any failure is recorded
    // in repoErrorDto, with start revision 0. An empty return string means the test passed.
    Logger logger = catLogger.getLogger();
    logger.info(
        "[SVNPlugin] Start : Test SVN Repository setting for repository :"
            + svnSettingDto.getRepositoryPath());
    String errorMsg = "";
    RepoSynchErrorDto repoErrorDto = new RepoSynchErrorDto();
    RepositorySVNAPIUtility.setupLibrary(svnSettingDto, logger);
    RepositorySVNAPIUtility.setSvnRepository(repoErrorDto, svnSettingDto, 0L, locale,
        logger);

    // A non-null error id marks a failure. The English message is chosen only for the language
    // "en"; any other locale gets the Japanese text.
    if (repoErrorDto.getErrorId() != null) {
      if (locale.getLanguage().equals("en")) {
        errorMsg = repoErrorDto.getErrorMsgEn();
      } else {
        errorMsg = repoErrorDto.getErrorMsgJa();
      }
    }
    logger.info(
        "[SVNPlugin] Finish : Test SVN Repository setting for repository :"
            + svnSettingDto.getRepositoryPath());
    return errorMsg;
  }

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#deleteRepositoryHistoryAndFiles(java.lang.Integer)
   */
  @Override
  public void deleteRepositoryHistoryAndFiles(Integer repositoryId) {
    // Clears the commit files, commit history and bug links for the repository but leaves the
    // setting row and its project links in place. createRepositorySettings uses this to force a
    // fresh sync.
    svnHistoryDao.deleteRepositoryCommitHistoryFile(repositoryId);
    svnHistoryDao.deleteRepositoryCommitHistory(repositoryId);
    svnHistoryDao.deletePluginTranBug(repositoryId);
  }

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#deleteRepositorySettings(java.lang.Integer, java.lang.Integer)
   */
  @Override
  public void deleteRepositorySettings(Integer serviceId, Integer repoId) {
    // The repository is locked through the DAO before anything is deleted. The setting, its
    // project links and all synced data are then removed within the one transaction.
    svnSettingsDao.lockRepo(repoId);
    svnSettingsDao.deleteRepositorySettings(serviceId, repoId);
    svnSettingsDao.deleteProjectIdsFromPluginRepository(repoId);
    deleteRepositoryHistoryAndFiles(repoId);
  }

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#updateSyncDate(java.lang.Integer)
   */
  @Override
  public void updateSyncDate(Integer repoId) {
    svnSettingsDao.updateSyncDate(repoId);
  }

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#getRepositoryEnableForService(java.lang.Integer, java.lang.Integer)
   */
  @Override
  public Integer getRepositoryEnableForService(Integer serviceId, Integer projectId) {
    return svnSettingsDao.getRepositoryEnableForService(serviceId, projectId);
  }

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#validateProjectsInMaximumFiveRepositories(java.util.List, java.lang.Integer, java.util.Locale, java.lang.Integer)
   */
  @Override
  public String validateProjectsInMaximumFiveRepositories(List<Integer> selectedProjectIdList,
      Integer serviceId, final Locale locale, Integer repoId) {
    // Returns the project names that exceed the limit, joined with commas. For example, two
    // offending projects named A and B give "A,B". null means either no projects were selected or
    // none exceeded the limit.
    List<Project> projectList = projectManager.getProjects(serviceId);
    Map<Integer, Project> mapProject = createProjectMap(projectList, locale);

    // An empty selection skips the DAO query and returns null.
    if (selectedProjectIdList.size() > 0) {
      List<Project> projectIdsWhoseRepositoryCountGreaterThanFive =
          svnSettingsDao.getProjectIdsWhoseRepositoryCountGreaterThanFive(
              selectedProjectIdList, serviceId, mapProject, repoId);
      if (projectIdsWhoseRepositoryCountGreaterThanFive != null
          && !(projectIdsWhoseRepositoryCountGreaterThanFive.isEmpty())) {

        StringJoiner join = new StringJoiner(",");
        projectIdsWhoseRepositoryCountGreaterThanFive
            .forEach(x -> join.add((x.getProjectName())));

        return join.toString();
      }
    }
    return null;
  }

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#validateServiceNameAlreadyExist(java.lang.Integer, java.lang.Integer, java.lang.String)
   */
  @Override
  public boolean validateServiceNameAlreadyExist(Integer serviceId, Integer repoId,
      String repoSettingName) {
    return svnSettingsDao.isSvnNameAlreadyExist(serviceId, repoId, repoSettingName);
  }

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#getPluginEnableForProject(java.lang.Integer, java.util.List)
   */
  @Override
  public boolean getPluginEnableForProject(Integer serviceId,
      List<Integer> projectIdList) {
    // Any positive count of enabled settings for these projects means the plugin is enabled for
    // them.
    Integer cnt = svnSettingsDao.getPluginEnableForProject(serviceId, projectIdList);
    if (cnt > 0) {
      return true;
    }
    return false;
  }

  /* (non-Javadoc)
   * @see plugin.repository.service.SvnRepositorySettingsService#validateRepoPathAlreadyExist(java.lang.Integer, java.lang.Integer, java.lang.String, java.util.List, java.util.Locale)
   */
  @Override
  public Map<Integer, String> validateRepoPathAlreadyExist(Integer serviceId,
      Integer repoId, String repoSettingPath, List<Integer> projectIdList,
      final Locale locale) {
    // The settings come back with the same project map as getRepositorySettingByServiceId. A null
    // list, or a null entry in it, raises IllegalAccessError.
    List<RepoSettingDto> listRepoSettingDto = getRepositorySettingByServiceId(serviceId, locale);
    if (listRepoSettingDto == null) {
      throw new IllegalAccessError("Repository setting does not exist.");
    }

    String repoPathWithoutProtocol =
        repoSettingPath.substring(repoSettingPath.indexOf("://") + 3, repoSettingPath.length());
    Map<Integer, String> repoDetailWithError = new HashMap<>();
    List<String> errorMsgList = new LinkedList<>();
    for (RepoSettingDto repoSettingDto : listRepoSettingDto) {
      if (repoSettingDto == null) {
        throw new IllegalAccessError("Repository setting does not exist.");
      }
      // Only other enabled settings are checked. The setting being saved, identified by repoId, is
      // skipped so it never conflicts with itself, which requires repoId to be non-null.
      if ((repoSettingDto.getSettingEnableFlag().equals(RepositoryPluginConstant.SYNC_FLAG_ENABLE)
          && !(repoId.equals(repoSettingDto.getRepoId())))) {
        String repoPathFromDb = repoSettingDto.getRepositoryPath();
        String repoPathDbWithoutProtocol =
            repoPathFromDb.substring(repoPathFromDb.indexOf("://") + 3,
                repoPathFromDb.length());

        List<String> repoPathDbSplittedString =
            CommonUtils.repoPathSplittedString(repoPathDbWithoutProtocol);

        List<String> repoPathSplittedString =
            CommonUtils.repoPathSplittedString(repoPathWithoutProtocol);
        // Only the first minLength segments are compared, so one path being a prefix of the other
        // counts as an overlap. For example, [host, repo] against [host, repo, a] gives minLength
        // 2; both segments match, so the paths overlap. [host, repo, b] against [host, repo, a]
        // differ at the third segment, so they do not overlap.
        int minLength = 0;
        if (repoPathDbSplittedString.size() < repoPathSplittedString.size()) {
          minLength = repoPathDbSplittedString.size();
        } else {
          minLength = repoPathSplittedString.size();
        }

        // The flag is set to true only after a segment matches. If either path splits into no
        // segments, the loop does not run and the paths are treated as not overlapping.
        boolean pathEqualFlag = false;
        for (int i = 0; i < minLength; i++) {
          if (!repoPathDbSplittedString.get(i).equals(repoPathSplittedString.get(i))) {
            pathEqualFlag = false;
            break;
          }
          pathEqualFlag = true;
        }

        if (pathEqualFlag) {

          // A conflict needs both an overlapping path and at least one shared project.
          // validatedProjectList collects the requested project ids that this stored setting
          // already links.
          boolean projectEqualFlag = false;
          List<Integer> repoProjectList = svnSettingsDao
              .getSelectedProjectIdsByRepoId(repoSettingDto.getRepoId(),
                  serviceId);

          List<Integer> validatedProjectList = new ArrayList<>();
          for (Integer projectId : projectIdList) {
            if (repoProjectList.contains(projectId)) {
              validatedProjectList.add(projectId);
              projectEqualFlag = true;
            }
          }
          if (projectEqualFlag) {
            // The project map is rebuilt for each conflicting setting so the shared ids can be
            // turned into names for the message.
            List<Project> serviceProjectList = projectManager.getProjects(serviceId);
            Map<Integer, Project> mapProject = createProjectMap(serviceProjectList, locale);

            List<String> projectNames = this.getSelectedProjectName(mapProject,
                validatedProjectList);
            // Each conflict adds one localized message that names the stored path and the shared
            // projects, joined with commas.
            errorMsgList.add(CommonUtils
                .getMessageWithArgs(
                    "plugin.svn.validation.svnSettingScreen.repositoryPathAlreadyExist", locale,
                    repoSettingDto
                        .getRepositoryPath(),
                    StringUtils.join(projectNames, ',')));
          }
        }
      }
    }

    // All conflict messages are joined with "<br>" under key 1. An empty map means no conflicts
    // were found.
    if (errorMsgList.size() > 0) {
      repoDetailWithError.put(1, StringUtils.join(errorMsgList, "<br>"));

    }

    return repoDetailWithError;
  }

  /**
   * Gets the selected project name.
   *
   * @param serviceProjectMap the service project map
   * @param validatedProjectList the validated project list
   * @return the selected project name
   */
  private List<String> getSelectedProjectName(
      Map<Integer, Project> serviceProjectMap, List<Integer> validatedProjectList) {
    // Every id in the list must be a key in the map: an absent id gives a null Project, and
    // calling getProjectName on it throws. Names are returned in the order of the list.
    List<String> projectNames = new ArrayList<>();
    for (Integer projectId : validatedProjectList) {
      Project proj = serviceProjectMap.get(projectId);
      projectNames.add(proj.getProjectName());
    }
    return projectNames;
  }
}
