/*
 * Runs the initial SVN commit-history integration for one repository setting on a Spring @Async
 * thread and hands the work to SvnRepoCommitHistoryService. Any failure becomes a stored
 * synch-error record plus a log entry. The returned Future completes with null whatever happens,
 * so failures reach callers only through the error record and the log.
 */
package plugin.repository.asyncEntry;

import java.util.Locale;
import java.util.concurrent.Future;

import net.catcloud.plugin.CATLogger;
import net.catcloud.plugin.async.AsyncContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

import plugin.repository.dto.RepoSettingDto;
import plugin.repository.dto.RepoSynchErrorDto;
import plugin.repository.service.SvnRepoCommitHistoryService;
import plugin.repository.util.CatPluginException;
import plugin.repository.util.RepositoryPluginConstant;
import plugin.repository.util.RepositorySVNAPIUtility;

/**
 * Background SVN commit entry point
 *
 */
@Component
public class SvnRepoCommitHistoryAsyncEntryPointImpl implements SvnRepoCommitHistoryAsyncEntryPoint {

    /** SvnRepoCommitHistoryService. */
    @Autowired
    private SvnRepoCommitHistoryService svnRepoCommitHistoryService;

    /** CATLogger. */
    @Autowired
    private CATLogger catLogger;

    /**
     * SVN integration background entry point
     *
     * @param asyncContext Async Context
     * @param svnSettingDto SVN Setting
     * @param locale User's locale
     * @return Future<Void>
     */
    @Override
    @Async
    public Future<Void> initialIntegration(AsyncContext asyncContext, RepoSettingDto svnSettingDto, Locale locale) {
        // Runs first, before the service call and before any error is recorded.
        asyncContext.initializeAsync();
        // This DTO is filled by setSynchErrors only when a failure is handled; on success it is
        // discarded unused.
        RepoSynchErrorDto repoSynchErrorDto = new RepoSynchErrorDto();
        try {
            svnRepoCommitHistoryService.initialIntegration(svnSettingDto, locale);
        } catch (CatPluginException e) {
            // Only error code 1 is stored, as a REPO_SYNCH_ERROR_LOCK_ACQ row for this repository;
            // a CatPluginException with any other code is logged but leaves no error record.
            if (e.getErrorCode() == 1) {
                RepositorySVNAPIUtility.setSynchErrors(repoSynchErrorDto, svnSettingDto.getRepoId(),
                        RepositoryPluginConstant.REPO_SYNCH_ERROR_LOCK_ACQ, locale);
                svnRepoCommitHistoryService.insertRepositoryError(repoSynchErrorDto);
            }
            catLogger.getLogger().error(e.getMessage(), e);
        } catch (Exception e) {

            // Any other exception is stored as a REPO_SYNCH_SYSTEM_ERROR row for the repository
            // before it is logged, so these failures always leave a record.
            RepositorySVNAPIUtility.setSynchErrors(repoSynchErrorDto, svnSettingDto.getRepoId(),
                    RepositoryPluginConstant.REPO_SYNCH_SYSTEM_ERROR, locale);
            svnRepoCommitHistoryService.insertRepositoryError(repoSynchErrorDto);

            catLogger.getLogger().error(e.getMessage(), e);

        }

        return new AsyncResult<>(null);
    }

}
