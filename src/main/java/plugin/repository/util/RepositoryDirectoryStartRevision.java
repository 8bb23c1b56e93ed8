/*
 * An SVN log handler that records the revision of each log entry it receives. It starts from the
 * value passed to the constructor.
 */
package plugin.repository.util;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;

public class RepositoryDirectoryStartRevision implements ISVNLogEntryHandler {

	private long repoDirectorystartRevision=0;

	public RepositoryDirectoryStartRevision(long newStartRevision) {
		this.repoDirectorystartRevision=newStartRevision;
	}

	public long getRepoDirectorystartRevision() {
		return repoDirectorystartRevision;
	}

	@Override
	public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
		// Each entry overwrites the value, so the field ends with the last entry delivered, or
		// keeps the initial value if there were none.
		this.repoDirectorystartRevision=logEntry.getRevision();
	}

}
