/*
 * Holds insert, update, delete and total counts for one combination of project, process and
 * feature, as a plain bean.
 */
package plugin.repository.model;

/**
 * This is feature wise function step count model
 */
public class FunctionStepFeatureWiseDataCountModel {

	private Integer projectId;
	private Integer processId;
	private Integer featureId;
	/**
	 * All counts are Integer and null until set, so unboxing an unset count, for example in
	 * arithmetic, throws a NullPointerException.
	 */
	private Integer insertCount;
	private Integer updateCount;
	private Integer deleteCount;
	/**
	 * Stored on its own; nothing here keeps it equal to the sum of the other three, so counts of
	 * 2, 3 and 1 need not come with a total of 6.
	 */
	private Integer totalCount;

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getProcessId() {
		return processId;
	}

	public void setProcessId(Integer processId) {
		this.processId = processId;
	}

	public Integer getFeatureId() {
		return featureId;
	}

	public void setFeatureId(Integer featureId) {
		this.featureId = featureId;
	}

	public Integer getInsertCount() {
		return insertCount;
	}

	public void setInsertCount(Integer insertCount) {
		this.insertCount = insertCount;
	}

	public Integer getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(Integer updateCount) {
		this.updateCount = updateCount;
	}

	public Integer getDeleteCount() {
		return deleteCount;
	}

	public void setDeleteCount(Integer deleteCount) {
		this.deleteCount = deleteCount;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}
}
