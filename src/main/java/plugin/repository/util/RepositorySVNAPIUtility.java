package plugin.repository.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;

/**
 * Static helpers around SVNKit. SVNKit errors are caught and reported through RepoSynchErrorDto or
 * the logger rather than thrown.
 */
@Service
public class RepositorySVNAPIUtility {


	/**
	 * Initialize the library to work with a repository via different protocols.
	 * Based on the type of the URL the corresponding
	 * protocol will be used to create an SVNRepository driver to access the
	 * repository located at the URL.
	 *
	 */
	public static void setupLibrary(RepoSettingDto svnSettingDto,Logger logger) {

		// For using over http:// and https://
		if (svnSettingDto.getRepositoryPath().startsWith("http://") || svnSettingDto.getRepositoryPath().startsWith("https://")) {


			// Registers the factory that SVNRepositoryFactory.create needs for this URL scheme, so
			// it must run before setSvnRepository. The prefix checks are case-sensitive.
			DAVRepositoryFactory.setup();


			// For using over svn:// and svn+ssh://
		} else if (svnSettingDto.getRepositoryPath().startsWith("svn://") || svnSettingDto.getRepositoryPath().startsWith("svn+ssh://")) {

			SVNRepositoryFactoryImpl.setup();


			// For using over file:///
		} else if (svnSettingDto.getRepositoryPath().startsWith("file://")) {

			FSRepositoryFactory.setup();

		} else {

			// An unknown scheme is only logged and nothing is thrown here.
			logger.error( "[SVNPlugin] Server URL should start with protocol. Valid protocols are  http , https ,svn  & svn+ssh");


		}
	}

	/**
	 * Creates an SVNRepository for the configured repository URL and sets up
	 * its authentication.
	 *
	 * @return A ready-to-use SVNRepository for the repository URL, or null on error.
	 */
	public static SVNRepository setSvnRepository(RepoSynchErrorDto repoErrorDto,RepoSettingDto svnSettingDto,
				Long startRevision,Locale locale,Logger logger) {
		// Returns null after filling repoErrorDto when SSH fields are missing or SVNKit throws. A
		// URL that does not exist still returns the repository, with REPO_SYNC_ERROR_REPOLOCATION
		// set, so callers must check the DTO as well as null.
		SVNRepository repository=null;
		long endRevision = -1;
		try {
			// Create the authentication manager
			ISVNAuthenticationManager authManager = null;

			// Get the URL of the repository from the Sync Settings
			SVNURL url = SVNURL.parseURIEncoded(svnSettingDto.getRepositoryPath());


			// Check if the supplied protocol is SVN+SSH and also check if not
			// all required fields are set
			if (svnSettingDto.getRepositoryPath().startsWith("svn+ssh://")) {

				// svn+ssh needs a private key, a non-zero port and a passphrase. The password is
				// optional and is only added as a credential when non-empty. getRepoPassword()
				// must not be null here or in the non-SSH branch.
				if ((svnSettingDto.getRepoPrivateKeyString() == null
						|| svnSettingDto.getRepoPrivateKeyString().isEmpty())
						|| (svnSettingDto.getPortNumber() == 0)
						|| (svnSettingDto.getRepoPassPhrase() == null || svnSettingDto.getRepoPassPhrase().isEmpty())) {

					setSynchErrors(repoErrorDto,svnSettingDto.getRepoId(),RepositoryPluginConstant.REPO_SYNC_SSH_REQFIELD,locale);

					return null;

				} else {


					// Create an instance of class SVNSSHAuthentication
					SVNSSHAuthentication sshCredentials = new SVNSSHAuthentication(
							svnSettingDto.getRepoUserName(),
							svnSettingDto.getRepoPrivateKeyString().toCharArray(),
							svnSettingDto.getRepoPassPhrase(),
							svnSettingDto.getPortNumber(),false,url,
								false);

					// Create an instance of class SVNUserNameAuthentication
					SVNUserNameAuthentication authorNameCredentials = new SVNUserNameAuthentication(svnSettingDto.getRepoUserName(),false);

					// Check is there is a user Password
					if (!svnSettingDto.getRepoPassword().equals("")) {

						// Create an instance of class SVNPasswordAuthentication
						SVNPasswordAuthentication passwordCredentials = new SVNPasswordAuthentication(svnSettingDto.getRepoUserName(),
								svnSettingDto.getRepoPassword(),false);

							/*
							 * Set up the Basic Authentication Manager with
							 * provided credentials for SSH and Password
							 */
						authManager = new BasicAuthenticationManager(
								new SVNAuthentication[] { sshCredentials,
										authorNameCredentials,
										passwordCredentials });


					} else {

						  /*
						   * Set up the Basic Authentication Manager with
						   * provided credentials for SSH and Publickey
						   */
						authManager = new BasicAuthenticationManager(
								new SVNAuthentication[] { sshCredentials,
										authorNameCredentials });
					}



				}

			} else {
				// Create a default authentication manager for SVN and HTTP/DAV
				authManager = SVNWCUtil.createDefaultAuthenticationManager(
						svnSettingDto.getRepoUserName(),
						svnSettingDto.getRepoPassword().toCharArray());

			}

			// Create an SVNRepository instance to access the repository
			// location
			repository = SVNRepositoryFactory.create(url);
			// Assign the authentication manager to SVNRepository object that was
			// created
			repository.setAuthenticationManager(authManager);

			// Check for the root URL or if the supplied server URL was incomplete
			SVNNodeKind nodeKind = repository.checkPath( "", -1 );

			// Check if the provided repository URL was correct and exists within
			// the repository
			if ( nodeKind == SVNNodeKind.NONE ) {

				// checkPath on "" at revision -1 tests the URL itself at HEAD, and NONE means
				// nothing exists there.
				setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_ERROR_REPOLOCATION,locale);

			}



		} catch (SVNException svne) {

			logger.error("[SVNPlugin] Error while creating an SVNRepository for the location '" +
						svnSettingDto.getRepositoryPath() + "': " + svne.getMessage());

			// The error text is searched for SVN error codes. E210003 maps to connection lost,
			// E170001 to authentication failure (split by whether SSH is used), E210005 to a bad
			// location, and anything else to unknown.
			if (svne.getErrorMessage().toString().contains("E210003")) {

				setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_ERROR_CONNECTION_LOST,locale);

			} else if (svne.getErrorMessage().toString().contains("E170001")) {

				if (svnSettingDto.getRepositoryPath().startsWith("svn+ssh://")) {

					setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_ERROR_AUTHFAIL_SVNSSH,locale);

				} else {

					setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_ERROR_AUTHFAIL,locale);

				}

			} else if (svne.getErrorMessage().toString().contains("E210005")) {

				setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_ERROR_REPOLOCATION,locale);

			} else  {

				setSynchErrors(repoErrorDto, svnSettingDto.getRepoId(), RepositoryPluginConstant.REPO_SYNC_ERROR_UNKNOWN,locale);

			}

			if (repository != null) {
				repository.closeSession();
			}
			return null;

		}

		// A failure fetching the latest revision is only logged, and the repository is still
		// returned. startRevision and endRevision are local here and do not reach the caller.
		try {

			// Find the latest revision within the repository.
			endRevision = repository.getLatestRevision();

			if (startRevision == null) {

				// No start revision given
				startRevision = Long.valueOf(0);
				// Check if the startRevision is the same as endRevision
			} else if (startRevision != endRevision) {
				// This indicates that an update must be performed


			}else {
				// Indicate that the repository has not changed

			}
			// catch any exception that happened
		} catch (SVNException svne) {

			logger.error( "[SVNPlugin] Error while fetching the latest repository revision: " +
						svne.getMessage());


		}
		return repository;
	}

	/**
	 * Gets a collection of SVNLogEntry objects each of which provides
	 * information on all changed paths for a revision.
	 *
	 * @param repository
	 *            Repository to read the log from.
	 * @return the log entries, or null on error
	 */
	public static Collection<SVNLogEntry> getSvnLogEntries(RepoSettingDto svnSettingDto,
			SVNRepository repository,Long startRevision,Long endRevision,Logger logger) {

	    Collection<SVNLogEntry> logEntries = null;

		try {
			// "" logs the repository URL itself, and null collects the entries into the returned
			// collection. The flags ask for changed paths per entry and stop at copy sources
			// instead of following history. Both revisions unbox to long, so neither may be null.
			logEntries = repository.log(new String[] { "" }, null,
					startRevision,endRevision, true, true);
		} catch (SVNException svne) {

			logger
					.error( "[SVNPlugin] Error while collecting log information for '" +
							svnSettingDto.getRepositoryPath() + "': " + svne.getMessage());

			return null;
		}


		return logEntries;
	}

	/**
	 * This routine gets the contents and properties of a file by a filePath and
	 * revisionId.
	 *
	 * @param repository
	 *            Repository to read the file from.
	 */
	public static void getRevisionIdFileContets(SVNRepository repository,
			String filePath, SVNProperties fileProperties,Long revisionId,ByteArrayOutputStream fileOutputStream) {


		try {

			// A failure goes only to stderr. The stream may then be empty or partial, and the
			// caller gets no signal. revisionId must be non-null.
			repository.getFile(filePath, revisionId, fileProperties, fileOutputStream);

		} catch (SVNException e1) {
			System.err.println("[SVNPlugin] Error while fetching the file contents and properties: " + e1.getMessage());
		}


	}

	/**
	 * Here's one-by-one check of the two revisions from revisionId and run the
	 * doDiff method which listed out the lines changes between the revisionIds
	 */
	public static Integer[] getLinesChanged(String changedPath,
			long currRevisionNumber, long prevRevisionNumber,
			SVNRepository repository, SVNDiffClient diffClient,Logger logger) {

		// Result slots are [added, deleted, updated]. Every early return and every caught error
		// yields zeros.
		Integer[] linesChanged = new Integer[] { 0, 0, 0 };
		// Local limit of 10 * 1024 * 1024 bytes, separate from
		// RepositoryPluginConstant.MAX_FILE_SIZE.
		int MAX_FILE_SIZE = 10 * 1024 * 1024;

		// First Revision
		if (prevRevisionNumber == -1) {
			// -1 marks a file with no previous revision, so there is nothing to diff.
			return linesChanged;
		}
		// limit file size
		// checking mime type and binary
		boolean isTextType = true;
		try {

			// The file is fetched only to read its mime type and to give up on files over the
			// limit. The content itself is not used.
			LimitedByteArrayOutputStream out = new LimitedByteArrayOutputStream(MAX_FILE_SIZE);

			SVNProperties fileProp = new SVNProperties();
			repository.getFile(changedPath, currRevisionNumber, fileProp, out);

			 String mimeType = fileProp.getStringValue(SVNProperty.MIME_TYPE);
			 // Binary files are not diffed and count as zero changes.
			 isTextType = SVNProperty.isTextMimeType(mimeType);
			 if (!isTextType) {
			 return linesChanged;
			 }

		} catch (LimitOverException e) {
			return linesChanged;
		} catch (SVNException e1) {
			return linesChanged;
		} catch (Exception e) {
			return linesChanged;
		}

		// changedPath is appended directly to the decoded root URL, so it must start with "/".
		try {

			// Concatenate the URL to diff up (With topmost directory)

			SVNURL svnURLChangedPath = SVNURL.parseURIDecoded(repository
					.getRepositoryRoot(true).toDecodedString()
					+ changedPath);

			String changedLine;

			SVNRevision currentRevision = SVNRevision
					.create(currRevisionNumber); // current revision
			SVNRevision previousRevision = SVNRevision
					.create(prevRevisionNumber); // previous revision

			// Depth EMPTY limits the diff to this one file, and ancestry is ignored.
			ByteArrayOutputStream diffBuffer = new ByteArrayOutputStream();

			// The actual Diff
			diffClient.doDiff(svnURLChangedPath, previousRevision,
					svnURLChangedPath, currentRevision, SVNDepth.EMPTY, false,
					diffBuffer);

			// Decoded with the platform default charset. Only the first character of each line
			// matters below.
			String uniDiffOutput = diffBuffer.toString();

			BufferedReader uniDiffReader = new BufferedReader(new StringReader(
					uniDiffOutput));

			int linesAdded = 0;
			int linesDeleted = 0;
			int linesUpdated = 0;
			int lineCnt = 0;

			char firstChar;
			char prevFirstChar = '\0';

			int consecutiveMinus = 0;
			int consecutivePlus = 0;

			// Skipping the first 5 UNI Difflines and getting the characters
			// that signals deletion (-) and addition (+) of a line
			while ((changedLine = uniDiffReader.readLine()) != null) {

				if (!changedLine.isEmpty()) {
					// The first five non-empty lines are the Index, separator, ---, +++ and first
					// @@ header lines. Skipping them keeps --- and +++ out of the counts. Later @@
					// lines fall to the else branch and close any open run.
					if (lineCnt < 5) {
						lineCnt++;
						continue;
					}

					firstChar = changedLine.charAt(0);

					// These are raw counts. Removals followed by additions are later moved from
					// them into linesUpdated.
					if (firstChar == '+') {
						linesAdded++;
					} else if (firstChar == '-') {
						linesDeleted++;
					}

					// The no-newline marker leaves prevFirstChar unchanged, so a run continues
					// across it.
					if (firstChar == '\\') {
						// no newline at termination - ignore
						continue;
					}

					else if ((firstChar == prevFirstChar)
							&& (firstChar == '-')) {
						consecutiveMinus++;
					}

					else if ((prevFirstChar == '-') && (firstChar == '+')) {
						// The first added line after removals also bumps consecutiveMinus. This
						// makes up for the first removal of the run, which went through the else
						// branch and was not counted.
						consecutiveMinus++;
						consecutivePlus++;
					}

					else if ((firstChar == prevFirstChar)
							&& (firstChar == '+')) {
						consecutivePlus++;
					} else {

						// Three removed then two added lines give consecutiveMinus 3 and
						// consecutivePlus 2. Updated grows by 3 and both raw counts drop back,
						// ending at added 0, deleted 0, updated 3. A run with no additions stays
						// counted as deleted.
						if ((consecutiveMinus > 0) && (consecutivePlus > 0)) {

							if (consecutiveMinus >= consecutivePlus) {
								linesUpdated += consecutiveMinus;
							} else {
								linesUpdated += consecutivePlus;
							}

							// Subtract the overwritten lines from the total
							linesAdded -= consecutivePlus;
							linesDeleted -= consecutiveMinus;

						}
						consecutiveMinus = 0;
						consecutivePlus = 0;
					}
					prevFirstChar = firstChar;
				}
			}

			// Flushes a run still open when the diff ends inside it.
			if ((consecutiveMinus > 0) && (consecutivePlus > 0)) {

				if (consecutiveMinus >= consecutivePlus) {
					linesUpdated += consecutiveMinus;
				} else {
					linesUpdated += consecutivePlus;
				}

				// Subtract the overwritten lines from the total
				linesAdded -= consecutivePlus;
				linesDeleted -= consecutiveMinus;
			}

			// Close the reader for the unified diff
			uniDiffReader.close();


			linesChanged[0] = linesAdded;
			linesChanged[1] = linesDeleted;
			linesChanged[2] = linesUpdated;


		} catch (SVNException e) {
			logger.error(e.getMessage(),e);
		} catch (IOException ioe) {
			logger.error(ioe.getMessage(),ioe);
		}

		return linesChanged;
	}
	/**
	 * Fills the error DTO with the repository id, the error id and the
	 * English and Japanese messages for that error.
	 */


	public static RepoSynchErrorDto setSynchErrors(RepoSynchErrorDto repoSynchErrorDto,Integer repositoryId,Integer errorId,Locale locale) {

		// errorId must be non-null. Messages are always resolved for both ENGLISH and JAPAN,
		// whatever locale is passed. Ids without their own branch, including
		// REPO_SYNC_ERROR_UNKNOWN, get the unknown-error text. The same DTO is returned.
		repoSynchErrorDto.setRepoId(repositoryId);
		repoSynchErrorDto.setErrorId(errorId);


		if ( errorId.equals(RepositoryPluginConstant.REPO_SYNC_ERROR_CONNECTION_LOST)) {

			repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorConnectionLost", Locale.ENGLISH));
			repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorConnectionLost", Locale.JAPAN));

		} else if (errorId.equals(RepositoryPluginConstant.REPO_SYNC_ERROR_AUTHFAIL)) {

			repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorAuthFail", Locale.ENGLISH));
			repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorAuthFail", Locale.JAPAN));

		} else if (errorId.equals(RepositoryPluginConstant.REPO_SYNC_ERROR_REPOLOCATION)) {

			repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorRepoLocation", Locale.ENGLISH));
			repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorRepoLocation", Locale.JAPAN));

		} else if (errorId.equals(RepositoryPluginConstant.REPO_SYNC_SSH_REQFIELD)) {

			repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorSSHRequiredField", Locale.ENGLISH));
			repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorSSHRequiredField", Locale.JAPAN));

		} else if (errorId.equals(RepositoryPluginConstant.REPO_SYNCH_ERROR_LOCK_ACQ)) {

			repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorLockAcquired", Locale.ENGLISH));
			repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorLockAcquired", Locale.JAPAN));

		} else if (errorId.equals(RepositoryPluginConstant.REPO_SYNCH_SYSTEM_ERROR)) {

			repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.systemError", Locale.ENGLISH));
			repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.systemError", Locale.JAPAN));

		} else if (errorId.equals(RepositoryPluginConstant.REPO_SYNC_ERROR_AUTHFAIL_SVNSSH)) {

			repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorSSHAuthFail", Locale.ENGLISH));
			repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorSSHAuthFail", Locale.JAPAN));

		} else {

			repoSynchErrorDto.setErrorMsgEn(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorUnknown", Locale.ENGLISH));
			repoSynchErrorDto.setErrorMsgJa(CommonUtils.getMessage("plugin.svn.testSVNRepository.errorUnknown", Locale.JAPAN));

		}
		return repoSynchErrorDto;
	}

	 /**
	  * Keys and values are decoded as UTF-8, with "+" read as a space. "a=1&b" gives {a=1, b=""},
	  * and text after a second "=" is dropped. A repeated key keeps its last value, and an empty
	  * query gives one entry with an empty key and value.
	  */
	 public static Map<String, String> makeQueryMap(String query) throws UnsupportedEncodingException {
		    String[] params = query.split("&");
		    Map<String, String> map = new HashMap<>();
		    for (String param : params) {
		             String[] split = param.split("=");
		         List<String> splitList = new ArrayList<>(Arrays.asList(split));
		         if(splitList.size() < 2) {
		            splitList.add("");
		         }
		         map.put(URLDecoder.decode(splitList.get(0), "UTF-8"), URLDecoder.decode(splitList.get(1), "UTF-8"));
		   	}
		    return map;
		}

}
