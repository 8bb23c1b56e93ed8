/*
 * Declares one background call that takes an async context, a repository setting and a locale, and
 * returns a Future<Void> to wait on.
 */
package plugin.repository.asyncEntry;

import java.util.Locale;
import java.util.concurrent.Future;

import net.catcloud.plugin.async.AsyncContext;

import plugin.repository.dto.RepoSettingDto;

/**
 * Background SVN commit entry point
 */
public interface SvnRepoCommitHistoryAsyncEntryPoint {

	Future<Void> initialIntegration(AsyncContext asyncContext, RepoSettingDto svnSettingDto, Locale locale);
}
