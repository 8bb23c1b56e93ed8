/*
 * Copies Subversion commit history into the plugin's database and links commits to issue keys. A
 * sync opens a session through getSvnRepository, which records or clears the repository's sync
 * error. getUpdatedRepositoryData then locks the repository, reads the log in fixed-size revision
 * windows, keeps only commits whose message carries a key such as ABC-12, and stores them with
 * their changed files. It then rebuilds the commit-to-bug relation rows and updates the sync date.
 * The other methods read stored history back, count changed lines per file for one revision, and
 * load a file's old and new text for a diff view.
 */
package plugin.repository.service;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.Project;
import net.catcloud.plugin.ProjectManager;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNDiffClient;

import plugin.repository.converter.PluginRepositoryConverter;
import plugin.repository.dao.SvnRepoCommitHistoryDao;
import plugin.repository.dao.SvnRepositorySettingsDao;
import plugin.repository.dto.RepoCommitHistoryDto;
import plugin.repository.dto.RepoCommitHistoryFileDto;
import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.model.FileLineCountModel;
import plugin.repository.model.RepoCommitHistoryFileModel;
import plugin.repository.model.RepoCommitHistoryModel;
import plugin.repository.model.RepoPluginTranBugModel;
import plugin.repository.model.RepoProjectListModel;
import plugin.repository.model.RevisionIdFileIdModel;
import plugin.repository.util.CommonUtils;
import plugin.repository.util.LimitOverException;
import plugin.repository.util.LimitedByteArrayOutputStream;
import plugin.repository.util.RepositoryDirectoryStartRevision;
import plugin.repository.util.RepositoryPluginConstant;
import plugin.repository.util.RepositorySVNAPIUtility;

@Service
@Transactional
public class SvnRepoCommitHistoryServiceImpl implements SvnRepoCommitHistoryService {
	@Autowired
	private SvnRepoCommitHistoryDao svnHistoryDao;
	/**
	 * svnSettingsService supplies settings lookup and the sync-date update; svnSettingsDao below
	 * holds the repository lock call and the sync error rows.
	 */
	@Autowired
	private SvnRepositorySettingsService svnSettingsService;
	@Autowired
	private SvnRepositorySettingsDao svnSettingsDao;
	@Autowired
	private CATLogger catLogger;
	@Autowired
	private ProjectManager projectManager;

	/**
	 * Gives the last revision stored for the repository. initialIntegration starts the sync there,
	 * and a value of 0 makes getUpdatedRepositoryData search for the first revision of the
	 * repository directory.
	 */
	@Override
	public Long getLatestRevisionIdForBug(Integer repoId) {
		return svnHistoryDao.getLastRevisionIdFromDB(repoId);
	}

	/**
	 * Does nothing for a null or empty list. Commit rows are inserted before their file rows, and
	 * the file rows of every commit are gathered into one list so they go to the DAO in a single
	 * call.
	 */
	@Override
	public void insertRepositoryCommitHistory(List<RepoCommitHistoryDto> listCommitHistoryDto) {
		if (listCommitHistoryDto != null && listCommitHistoryDto.size() > 0) {
			List<RepoCommitHistoryModel> listcommitHistoryModel = PluginRepositoryConverter
					.convertListRepoCommitHistoryModelToDtoWithFile(listCommitHistoryDto);
			svnHistoryDao.insertRepositoryCommitHistory(listcommitHistoryModel);
			List<RepoCommitHistoryFileModel> listcommitHistoryFileModel = new ArrayList<>();
			for (RepoCommitHistoryModel commitHistoryModel : listcommitHistoryModel) {
				listcommitHistoryFileModel.addAll(commitHistoryModel.getListCommitHistoryFileModel());
			}
			svnHistoryDao.insertRepositoryCommitHistoryFile(listcommitHistoryFileModel);
		}
	}

	/**
	 * Runs one query for the commit records matching the four ids, then one further query per
	 * commit for its files, keyed by repository id and revision. The label is the file count
	 * followed by a locale-dependent word from CommonUtils, so three files give "3 " plus that
	 * word.
	 */
	@Override
	public List<RepoCommitHistoryDto> getRepositoryCommitHistory(Integer repoId, Integer serviceId, Integer projectId,
			Integer bugId, Locale locale) {
		List<RepoCommitHistoryModel> svnHistoryModels = svnHistoryDao.getRepositoryCommitRecords(repoId, serviceId,
				projectId, bugId);
		List<RepoCommitHistoryDto> listRepoCommitHistoryDto = PluginRepositoryConverter
				.convertRepoCommitHistoryModelToDto(svnHistoryModels);
		for (RepoCommitHistoryDto repoCommitHistoryDto : listRepoCommitHistoryDto) {
			List<RepoCommitHistoryFileModel> pluginTranSvnFileModels = svnHistoryDao
					.getRepositoryCommitFileRecords(repoCommitHistoryDto.getRepositoryId(),
							repoCommitHistoryDto.getRevision());
			List<RepoCommitHistoryFileDto> listCommitHistoryFileDto = PluginRepositoryConverter
					.convertRepoCommitHistoryFileModeltoDto(pluginTranSvnFileModels);
			repoCommitHistoryDto.setListRepoCommitFileDto(listCommitHistoryFileDto);
			repoCommitHistoryDto.setFileSizeLabel(
					listCommitHistoryFileDto.size() + " " + CommonUtils.getFileLabel(listCommitHistoryFileDto, locale));
		}
		return listRepoCommitHistoryDto;
	}

	@Override
	public void initialIntegration(RepoSettingDto svnSettingDto, Locale locale) throws Exception {
		Logger logger = catLogger.getLogger();
		// The last stored revision becomes the start of the log scan, so only revisions from there
		// up to the latest are read again.
		Long startRevision = getLatestRevisionIdForBug(svnSettingDto.getRepoId());
		// A null session comes back when the connection fails; the failure has already been
		// written as a sync error row by getSvnRepository.
		SVNRepository repository = getSvnRepository(svnSettingDto, 0, startRevision, locale);
		logger.info("[SVNPlugin] initialIntegration() START : repo_id=" + svnSettingDto.getRepoId());
		try {
			// The key passed here is the service key plus a hyphen, with projectId 0. A repository
			// that could not be opened has its error recorded already. The session is closed even
			// if the sync fails.
			if (repository != null) {
				getUpdatedRepositoryData(repository, svnSettingDto, 0, svnSettingDto.getServicekey() + "-",
						startRevision, null, false, locale);
			}
		} finally {
			if (repository != null) {
				repository.closeSession();
				repository = null;
			}
		}
		logger.info("[SVNPlugin] initialIntegration() FINISH : repo_id=" + svnSettingDto.getRepoId());
	}

	/**
	 * Reports whether a sync holds the repository by calling the same lockRepo that
	 * getUpdatedRepositoryData takes first. Any exception from it, whatever the cause, is read as
	 * "running", and a null or non-positive id gives false without trying.
	 */
	@Override
	public boolean isIntegrationIsRunning(Integer repoId) {
		if (repoId != null && repoId > 0) {
			try {
				svnSettingsDao.lockRepo(repoId);
				return false;
			} catch (Exception e) {
				return true;
			}
		}
		return false;

	}

	/**
	 * RepositorySVNAPIUtility.setSvnRepository reports connection problems through repoErrorDto
	 * instead of throwing. A set error id is stored as a sync error row; otherwise the
	 * repository's earlier errors are cleared, so the error table reflects only the latest
	 * connection attempt. The returned session may be null, and the caller must close it.
	 */
	@Override
	public SVNRepository getSvnRepository(RepoSettingDto svnSettingDto, Integer projectId, Long startRevision,
			Locale locale) {
		Logger logger = catLogger.getLogger();
		Integer repoId = svnSettingDto.getRepoId();
		RepoSynchErrorDto repoErrorDto = new RepoSynchErrorDto();
		RepositorySVNAPIUtility.setupLibrary(svnSettingDto, logger);
		SVNRepository repository = RepositorySVNAPIUtility.setSvnRepository(repoErrorDto, svnSettingDto, startRevision,
				locale, logger);
		if (repoErrorDto.getErrorId() != null) {
			svnSettingsDao.insertRepositorySyncErros(
					PluginRepositoryConverter.convertRepoSyncErrorDtoToModel(repoErrorDto));
		} else {
			svnSettingsDao.clearRepositorySyncErros(repoId);
		}
		return repository;
	}

	/**
	 * Drives one sync over a session the caller owns and does not close it. Any exception leaves
	 * the sync date untouched, because updateSyncDate runs only after all log windows and the bug
	 * relation step have finished.
	 */
	@Override
	public void getUpdatedRepositoryData(SVNRepository repository, RepoSettingDto svnSettingDto, Integer projectId,
			String key, Long startRevision, Integer bugId, boolean functionStepPluginCountFlag, Locale locale)
			throws Exception {
		Logger logger = catLogger.getLogger();
		Integer serviceId = svnSettingDto.getServiceId();
		Integer repoId = svnSettingDto.getRepoId();
		// Called before any SVN work so that isIntegrationIsRunning, which calls the same method,
		// can detect this sync.
		svnSettingsDao.lockRepo(repoId);
		long latestRevision = repository.getLatestRevision();
		// A start of 0 means nothing is stored yet. The scan begins at the repository directory's
		// first revision, or at 0 if that lookup fails.
		if (startRevision == 0) {
			startRevision = getRepositoryDirectoryStartRevision(repository, startRevision, latestRevision, logger);
		}
		long t1 = System.currentTimeMillis();
		logger.info("[SVNPlugin] getUpdatedRepositoryData() START : getting SVN Log entries. startRevision=" + startRevision
				+ ", latestRevision=" + latestRevision);
		int totalLogEntries = 0;
		int actualLogEntries = 0;
		// Fetches the log in windows of REPO_COMMIT_RECORD_LIMIT revisions, capped at the latest
		// revision. If the limit were 100, start 1 and latest 250 would give the windows 1..100,
		// 101..200 and 201..250.
		for (long startRevId = startRevision; startRevId <= latestRevision; startRevId += RepositoryPluginConstant.REPO_COMMIT_RECORD_LIMIT) {
			long endRevId = startRevId + RepositoryPluginConstant.REPO_COMMIT_RECORD_LIMIT - 1;
			if (endRevId > latestRevision) {
				endRevId = latestRevision;
			}
			Collection<SVNLogEntry> logEntries = RepositorySVNAPIUtility.getSvnLogEntries(svnSettingDto, repository,
					startRevId, endRevId, logger);
			// A null result for a window skips only that window; later windows are still read.
			if (logEntries != null) {
				totalLogEntries += logEntries.size();
				actualLogEntries += fetchAndInsertAllCommitsFromRepo(logEntries, projectId, key, svnSettingDto, bugId,
						endRevId, functionStepPluginCountFlag, repository);
			}
		}
		logger.info("[SVNPlugin] getUpdatedRepositoryData() FINISH : getting SVN Log entries. totalLogEntries="
				+ totalLogEntries + ", actualLogEntries=" + actualLogEntries + ", time="
				+ (System.currentTimeMillis() - t1) + "[ms]");
		t1 = System.currentTimeMillis();
		logger.info("[SVNPlugin] START: insert bug relation for key=" + key);
		int insertCount = 0;
		// With the flag set, relations are rebuilt only for the given key and project. Otherwise
		// insertPluginTranBug decides, and with a null bugId it wipes and rebuilds the rows for
		// every project of the repository.
		if (functionStepPluginCountFlag) {
			insertCount = insertPluginTranBugBatch(repoId, key, serviceId, projectId, bugId);
		} else {
			insertCount = insertPluginTranBug(repoId, key, serviceId, projectId, bugId);
		}
		logger.info("[SVNPlugin] FINISH: insert bug relation, insert=" + insertCount + ", time="
				+ (System.currentTimeMillis() - t1) + "[ms]");
		svnSettingsService.updateSyncDate(repoId);
	}

	/**
	 * Runs a log on the root path from startRevision to latestRevision with changed paths on,
	 * strict node history and a limit of 1. Because the range is ascending, the handler sees only
	 * the oldest revision in which the path exists and records its number. An SVNException is
	 * logged and gives 0, so the caller then scans from revision 0.
	 */
	private long getRepositoryDirectoryStartRevision(SVNRepository repository, Long startRevision, Long latestRevision,
			Logger logger) {
		try {
			RepositoryDirectoryStartRevision repositoryDirectoryStartRevision = new RepositoryDirectoryStartRevision(0);
			repository.log(new String[] { "" }, startRevision, latestRevision, true, true, 1,
					repositoryDirectoryStartRevision);
			return repositoryDirectoryStartRevision.getRepoDirectorystartRevision();
		} catch (SVNException e) {
			logger.error("[SVNPlugin] Error while getting repository directory start revision '" + e.getMessage());
		}
		return 0;
	}

	/**
	 * Turns one window of log entries into commit and file DTOs and inserts them in one call. It
	 * returns how many entries were kept, which getUpdatedRepositoryData adds up as
	 * actualLogEntries.
	 */
	private int fetchAndInsertAllCommitsFromRepo(Collection<SVNLogEntry> logEntries, Integer projectId, String key,
			RepoSettingDto svnSettingDto, Integer bugId, Long endRevision, boolean functionStepPluginCountFlag,
			SVNRepository repository) {
		Logger logger = catLogger.getLogger();
		Integer serviceId = svnSettingDto.getServiceId();
		Integer repoId = svnSettingDto.getRepoId();
		List<RepoCommitHistoryDto> listRepoCommitHistoryDto = new ArrayList<>();
		for (Iterator entries = logEntries.iterator(); entries.hasNext();) {
			RepoCommitHistoryDto repoCommitHistoryDto = new RepoCommitHistoryDto();
			SVNLogEntry logEntry = (SVNLogEntry) entries.next();
			String revisionComment = logEntry.getMessage() != null ? logEntry.getMessage() : "";
			// Matches uppercase letters or digits, a hyphen and digits anywhere in the message.
			// "fix ABC-12: typo" is kept, while "abc-12" or a message with no key is dropped with
			// all its files. The trailing space, bar or colon part is optional, so it never
			// decides a match.
			Pattern word = Pattern.compile("[A-Z0-9]+[-][0-9]+[ |:]*");
			Matcher match = word.matcher(revisionComment);
			if (match.find()) {
				repoCommitHistoryDto.setRepositoryId(repoId);
				repoCommitHistoryDto.setRevision(logEntry.getRevision());
				repoCommitHistoryDto.setAuthor(logEntry.getAuthor());
				repoCommitHistoryDto.setDate(logEntry.getDate());
				// Messages longer than COMMIT_MESSAGE_LIMIT characters keep only their first
				// COMMIT_MESSAGE_LIMIT characters before storage.
				if (revisionComment.length() > RepositoryPluginConstant.COMMIT_MESSAGE_LIMIT) {
					repoCommitHistoryDto.setMessage(revisionComment.substring(0, RepositoryPluginConstant.COMMIT_MESSAGE_LIMIT));
				} else {
					repoCommitHistoryDto.setMessage(revisionComment);
				}
				ArrayList<RepoCommitHistoryFileDto> listPluginTranSvnFileDto = new ArrayList<RepoCommitHistoryFileDto>();
				if (logEntry.getChangedPaths().size() > 0) {
					Set changedPathsSet = logEntry.getChangedPaths().keySet();
					for (Iterator changedPaths = changedPathsSet.iterator(); changedPaths.hasNext();) {
						SVNLogEntryPath entryPath = (SVNLogEntryPath) logEntry.getChangedPaths()
								.get(changedPaths.next());
						SVNNodeKind nodeKind = entryPath.getKind();
						repoCommitHistoryDto.setRevision(logEntry.getRevision());
						// Only entries whose kind is neither NONE nor DIR become file rows, so a
						// commit that touched only directories is still stored, but with an empty
						// file list.
						if (!(nodeKind == SVNNodeKind.NONE || nodeKind == SVNNodeKind.DIR)) {
							RepoCommitHistoryFileDto repoCommitHistoryFileDto = new RepoCommitHistoryFileDto();
							repoCommitHistoryFileDto.setRepositoryRevision(logEntry.getRevision());
							String path = entryPath.getPath();
							if (path == null) {
								path = "";
							}
							// Paths longer than FILE_PATH_LIMIT are cut to that length; the
							// warning logs the original length.
							if (path.length() > RepositoryPluginConstant.FILE_PATH_LIMIT) {
								logger.warn("[SVNPlugin] Truncate long file path. Original length=" + path.length()
										+ " '" + path.length() + "'");
								path = path.substring(0, RepositoryPluginConstant.FILE_PATH_LIMIT);
							}
							repoCommitHistoryFileDto.setFileName(path);
							// The change type character from SVN (such as A, M, D or R) is passed
							// as a one-character string for CommonUtils to turn into the file type
							// fields.
							CommonUtils.setFileTypeDetails(Character.toString(entryPath.getType()),
									repoCommitHistoryFileDto);
							listPluginTranSvnFileDto.add(repoCommitHistoryFileDto);
						}
					}
				}
				repoCommitHistoryDto.setListRepoCommitFileDto(listPluginTranSvnFileDto);
				listRepoCommitHistoryDto.add(repoCommitHistoryDto);
			}
		}
		if (listRepoCommitHistoryDto.size() > 0) {
			long t1 = System.currentTimeMillis();
			logger.debug("[SVNPlugin] project=" + serviceId + " Start: insert commit logs start, logs=, time="
					+ (System.currentTimeMillis() - t1) + "[ms]");
			insertRepositoryCommitHistory(listRepoCommitHistoryDto);
			logger.debug("[SVNPlugin] project=" + serviceId + " Finish: insert commit logs finish, total_logs="
					+ listRepoCommitHistoryDto.size() + ", time=" + (System.currentTimeMillis() - t1) + "[ms]");
		}
		return listRepoCommitHistoryDto.size();
	}

	/**
	 * Builds relation rows from the stored commit records that match the repository, key, service,
	 * project and bug. It inserts them in one batch, then deletes the repository's rows for this
	 * project that no longer match project or service bugs. The count returned and logged is the
	 * number of fetched rows.
	 */
	public int insertPluginTranBugBatch(Integer repoId, String key, Integer serviceId, Integer projectId,
			Integer bugId) {
		Logger logger = catLogger.getLogger();
		long t1 = System.currentTimeMillis();
		logger.info("[SVNPlugin] insertPluginTranBugBatch() START : repo_id=" + repoId + ", service_id=" + serviceId
				+ ", project_id=" + projectId);
		List<RepoPluginTranBugModel> listRepoPluginTranBugModel = svnHistoryDao.fetchCommitRecordsForPluginTranBug(
				repoId, key, serviceId, projectId, bugId);
		if (listRepoPluginTranBugModel != null) {
			svnHistoryDao.insertPluginTranBugBatch(listRepoPluginTranBugModel);
		}
		// The deletes run even when nothing was fetched, so stale relations are removed on every
		// call.
		svnHistoryDao.deleteMismatchPluginTranBugProjectBugs(repoId, projectId);
		svnHistoryDao.deleteMismatchPluginTranBugServiceBugs(repoId, projectId);
		logger.info("[SVNPlugin] insertPluginTranBugBatch() FINISH : repo_id=" + repoId + ", service_id=" + serviceId
				+ ", project_id=" + projectId + ", insertCount=" + listRepoPluginTranBugModel.size() + ", time="
				+ (System.currentTimeMillis() - t1) + "[ms]");
		return listRepoPluginTranBugModel.size();
	}

	/**
	 * Counts inserted, updated and deleted lines for one revision by diffing each changed file
	 * against the revision before it. Results are appended to the caller's listFileLineCountModel.
	 * A null session or a null log returns with the list unchanged.
	 */
	@Override
	public void getCommitLogByRevisionId(RepoSettingDto svnSettingDto, SVNRepository repository, SVNDiffClient diffClient,
			Long revisionId, List<RevisionIdFileIdModel> listRevisionIdListModel,
			List<FileLineCountModel> listFileLineCountModel, Locale locale) throws Exception {
		Logger logger = catLogger.getLogger();
		Integer serviceId = svnSettingDto.getServiceId();
		Integer repoId = svnSettingDto.getRepoId();
		if (repository == null) {
			return;
		}
		Collection logEntries = RepositorySVNAPIUtility.getSvnLogEntries(svnSettingDto, repository, revisionId,
				revisionId, logger);
		if (logEntries == null) {
			return;
		}

		for (Iterator entries = logEntries.iterator(); entries.hasNext();) {
			SVNLogEntry logEntry = (SVNLogEntry) entries.next();
			ArrayList<RepoCommitHistoryFileDto> listPluginTranSvnFileDto = new ArrayList<RepoCommitHistoryFileDto>();
			if (logEntry.getChangedPaths().size() > 0) {
				Set changedPathsSet = logEntry.getChangedPaths().keySet();
				for (Iterator changedPaths = changedPathsSet.iterator(); changedPaths.hasNext();) {
					SVNLogEntryPath entryPath = (SVNLogEntryPath) logEntry.getChangedPaths().get(changedPaths.next());
					SVNNodeKind nodeKind = entryPath.getKind();
					// Directories and NONE entries are skipped, and a file is diffed only when its
					// full path equals a requested commit file name. A path matching two models is
					// diffed twice and yields two results.
					if (!(nodeKind == SVNNodeKind.NONE || nodeKind == SVNNodeKind.DIR)) {
						Integer[] lineCount = { 0, 0, 0 };
						for (RevisionIdFileIdModel revisionIdListModel : listRevisionIdListModel) {
							if (entryPath.getPath().equals(revisionIdListModel.getCommitFileName())) {
								FileLineCountModel fileLineCountModel = new FileLineCountModel();
								try {
									lineCount = RepositorySVNAPIUtility.getLinesChanged(entryPath.getPath(),
											logEntry.getRevision(), (logEntry.getRevision() - 1), repository,
											diffClient, logger);
									fileLineCountModel.setCommitFileId(revisionIdListModel.getCommitFileId());
									fileLineCountModel.setCommitFileName(revisionIdListModel.getCommitFileName());
									// getLinesChanged returns inserted lines at index 0, deleted
									// lines at index 1 and updated lines at index 2, which is why
									// the middle setter reads index 2.
									fileLineCountModel.setInsertLineCount(lineCount[0]);
									fileLineCountModel.setUpdateLineCount(lineCount[2]);
									fileLineCountModel.setDeleteLineCount(lineCount[1]);
									listFileLineCountModel.add(fileLineCountModel);
								} catch (Exception e) {
									logger.error("[SVNPlugin] Exception while getting line changed count"
											+ e.getMessage());
								}

							}
						}
					}
				}
			}
		}

	}

	/**
	 * Opens its own session and closes it before returning. Missing settings or a connection error
	 * give an empty DTO, and the error is stored. Unlike getSvnRepository, a successful connection
	 * here does not clear earlier sync errors.
	 */
	@Override
	public RepoCommitHistoryFileDto getRepositoryCommitFileContents(Integer repoId, Integer serviceId, Long endRevision,
			Integer projectId, String filePath, Integer fileType, Locale locale) {
		Logger logger = catLogger.getLogger();
		RepoSynchErrorDto repoErrorDto = new RepoSynchErrorDto();
		RepoSettingDto svnSettingDto = svnSettingsService.getRepositorySettingByRepoId(repoId, serviceId);
		if (null == svnSettingDto) {
			return new RepoCommitHistoryFileDto();
		}
		SVNRepository repository = RepositorySVNAPIUtility.setSvnRepository(repoErrorDto, svnSettingDto, 0L,
				locale, logger);
		if (repoErrorDto.getErrorId() != null) {
			svnSettingsDao.insertRepositorySyncErros(
					PluginRepositoryConverter.convertRepoSyncErrorDtoToModel(repoErrorDto));
			if (repository != null) {
				repository.closeSession();
			}
			return new RepoCommitHistoryFileDto();
		}
		RepoCommitHistoryFileDto svnFileDto = new RepoCommitHistoryFileDto();
		// The previous revision is endRevision minus one while that is not negative, so revision 5
		// pairs with 4 and revision 0 with -1.
		long prevRevision = ((endRevision - 1) > -1) ? endRevision - 1 : -1;
		try {
			readDiffFileContents(svnFileDto, repository, filePath, fileType, endRevision, prevRevision);
		} finally {
			repository.closeSession();
		}
		return svnFileDto;
	}

	/**
	 * Sets defaults first, so fields not read below stay empty, with previous revision 0. Added
	 * and updated files read the target revision, and updated and deleted files read the previous
	 * revision. One buffer capped at MAX_FILE_SIZE is used for both reads, and any other fileType
	 * reads nothing and is marked valid with empty contents.
	 */
	private void readDiffFileContents(RepoCommitHistoryFileDto svnFileDto, SVNRepository repository,
			String fileNameWithPath, Integer fileType, long targetRevision, long prevRevision) {
		String CHARSET = "UTF-8";
		svnFileDto.setFileName(substringAfterLast(fileNameWithPath, "/"));
		svnFileDto.setNewFileContents("");
		svnFileDto.setOldFileContents("");
		svnFileDto.setRepositoryRevision(targetRevision);
		svnFileDto.setPreviousRepoRevision(0L);
		try {
			LimitedByteArrayOutputStream out = new LimitedByteArrayOutputStream(RepositoryPluginConstant.MAX_FILE_SIZE);
			boolean isNewTextType = true;
			if (fileType.equals(RepositoryPluginConstant.ADD_NEW_FILE)
					|| fileType.equals(RepositoryPluginConstant.UDATE_FILE)) {
				SVNProperties fileProp = new SVNProperties();
				RepositorySVNAPIUtility.getRevisionIdFileContets(repository, fileNameWithPath, fileProp, targetRevision,
						out);
				String mimeType = fileProp.getStringValue(SVNProperty.MIME_TYPE);
				// Contents are stored only for a text MIME type, decoded as UTF-8. A side that is
				// not read keeps its flag at true, so only the sides actually read can make the
				// result invalid.
				isNewTextType = SVNProperty.isTextMimeType(mimeType);
				if (isNewTextType) {
					svnFileDto.setNewFileContents(out.toString(CHARSET));
				}
			}
			boolean isOldTextType = true;
			if (fileType.equals(RepositoryPluginConstant.UDATE_FILE)
					|| fileType.equals(RepositoryPluginConstant.DELETE_FILE)) {
				// Clears what the first read left in the shared buffer so the old contents do not
				// carry the new ones.
				out.reset();
				SVNProperties fileProp = new SVNProperties();
				RepositorySVNAPIUtility.getRevisionIdFileContets(repository, fileNameWithPath, fileProp, prevRevision,
						out);
				String mimeType = fileProp.getStringValue(SVNProperty.MIME_TYPE);
				isOldTextType = SVNProperty.isTextMimeType(mimeType);
				if (isOldTextType) {
					svnFileDto.setOldFileContents(out.toString(CHARSET));
				}
				svnFileDto.setPreviousRepoRevision(prevRevision);
			}
			if (isNewTextType && isOldTextType) {
				svnFileDto.setValidFileFormatFlg(RepositoryPluginConstant.FILE_FORMAT_VALID);
			} else {
				svnFileDto.setValidFileFormatFlg(RepositoryPluginConstant.FILE_FORMAT_INVALID);
			}
		} catch (LimitOverException e) {
			svnFileDto.setValidFileFormatFlg(RepositoryPluginConstant.FILE_OVERSIZE);
		} catch (UnsupportedEncodingException e) {
			Logger logger = catLogger.getLogger();
			logger.error("[SVNPlugin] UnsupportedEncoding for diff. rev=" + targetRevision + ", path=" + fileNameWithPath,
					e);
			svnFileDto.setValidFileFormatFlg(RepositoryPluginConstant.FILE_FORMAT_INVALID);
		}
	}

	@Override
	public void insertRepositoryError(RepoSynchErrorDto repoSynchErrorDto) {
		svnSettingsDao.insertRepositorySyncErros(PluginRepositoryConverter.convertRepoSyncErrorDtoToModel(repoSynchErrorDto));
	}

	/**
	 * With a null bugId, every relation row of the repository is deleted, then rebuilt once for
	 * each project linked to the repository, using that project's key. Project id 0 uses the key
	 * passed in, and an id missing from the service's projects passes a null key. With a bugId,
	 * only one batch runs for the given key and project, with no prior delete. The result is the
	 * sum of the batch counts.
	 */
	@Override
	public int insertPluginTranBug(Integer repoId, String key, Integer serviceId, Integer projectId, Integer bugId) {
		Logger logger = catLogger.getLogger();
		int rowcnt = 0;
		if (bugId == null) {
			logger.debug(
					"[SVNPlugin] project=" + projectId + " Start: Deleting all data from plugin_tran_bug start ");
			svnHistoryDao.deletePluginTranBug(repoId);
			logger.debug(
					"[SVNPlugin] project=" + projectId + " Finish: Deleting all data from plugin_tran_bug finish ");

			List<Project> projectList = projectManager.getProjects(serviceId);
			Map<Integer, String> projectListMap = convertProjectIdsIntoMap(projectList, key);
			List<RepoProjectListModel> listRepoProjectListModel = svnSettingsDao
					.getProjectsListOfRepository(repoId, serviceId);
			for (RepoProjectListModel repoProjectListModel : listRepoProjectListModel) {
				rowcnt += insertPluginTranBugBatch(repoId, projectListMap.get(repoProjectListModel.getProjectId()),
						serviceId, repoProjectListModel.getProjectId(), bugId);
			}
			return rowcnt;
		} else {
			return insertPluginTranBugBatch(repoId, key, serviceId, projectId, bugId);
		}
	}

	/**
	 * Returns the text after the last separator: "a/b/c.txt" gives "c.txt". A string without the
	 * separator, or one ending with it such as "a/b/", gives an empty string.
	 */
	public static String substringAfterLast(String str, String separator) {
		int pos = str.lastIndexOf(separator);
		if (pos == -1 || pos == (str.length() - separator.length())) {
			return "";
		}
		return str.substring(pos + separator.length());
	}

	/**
	 * Maps project id 0 to the service key, then each project id to its project key. A project
	 * whose id is 0, or a repeated id, overwrites the earlier entry, and the last entry wins.
	 */
	public static Map<Integer, String> convertProjectIdsIntoMap(List<Project> listOfProject, String serviceKey) {
		Map<Integer, String> projectListMap = new HashMap<>();
		projectListMap.put(0, serviceKey);
		for (Project project : listOfProject) {
			projectListMap.put(project.getProjectId(), project.getProjectKey());
		}
		return projectListMap;
	}

}
