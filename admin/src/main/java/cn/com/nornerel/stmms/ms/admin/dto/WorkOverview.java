/*
 * Holds the summary figures for one work: its name, student totals (overall, absent, uploaded),
 * and the paper, marker and question counts, plus one SubjectOverview per subject. The counts are
 * primitive longs, so any that are never set read as 0 rather than null.
 */
package cn.com.nornerel.stmms.ms.admin.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkOverview implements Serializable {

	private static final long serialVersionUID = -5958886079362318462L;

	private String workName;

	private long stuTotalCount;

	private long stuAbsentCount;

	private long stuUploadedCount;

	private long paperCount;

	private long markerCount;

	private long questionCount;

	/**
	 * Starts as an empty ArrayList, so a fresh overview can be appended to through the getter
	 * without a null check.
	 */
	private List<SubjectOverview> subjectOverviews = new ArrayList<SubjectOverview>();

	public String getWorkName() {
		return workName;
	}

	public void setWorkName(String workName) {
		this.workName = workName;
	}

	public long getStuTotalCount() {
		return stuTotalCount;
	}

	public void setStuTotalCount(long stuTotalCount) {
		this.stuTotalCount = stuTotalCount;
	}

	public long getStuAbsentCount() {
		return stuAbsentCount;
	}

	public void setStuAbsentCount(long stuAbsentCount) {
		this.stuAbsentCount = stuAbsentCount;
	}

	public long getPaperCount() {
		return paperCount;
	}

	public void setPaperCount(long paperCount) {
		this.paperCount = paperCount;
	}

	public long getMarkerCount() {
		return markerCount;
	}

	public void setMarkerCount(long markerCount) {
		this.markerCount = markerCount;
	}

	public long getQuestionCount() {
		return questionCount;
	}

	public void setQuestionCount(long questionCount) {
		this.questionCount = questionCount;
	}

	public List<SubjectOverview> getSubjectOverviews() {
		return subjectOverviews;
	}

	/**
	 * Replaces the list reference itself, so a null passed here makes the getter return null and
	 * drops the default empty list.
	 */
	public void setSubjectOverviews(List<SubjectOverview> subjectOverviews) {
		this.subjectOverviews = subjectOverviews;
	}

	public long getStuUploadedCount() {
		return stuUploadedCount;
	}

	public void setStuUploadedCount(long stuUploadedCount) {
		this.stuUploadedCount = stuUploadedCount;
	}

}
