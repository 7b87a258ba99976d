/*
 * Serializable summary of one subject within a work: identifiers, names, a mark stage and two
 * counts. All fields are plain mutable values, and nothing enforces a relation between them.
 */
package cn.com.nornerel.stmms.ms.admin.dto;

import cn.com.nornerel.stmms.ms.core.domain.MarkStage;

import java.io.Serializable;

public class SubjectOverview implements Serializable {

	/**
	 * Fixed at 1 so a serialized copy still reads back after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private Long workId;

	private String subjectId;

	private String subjectName;

	private String subject;

	private MarkStage markStage;

	/**
	 * A Long that stays null until set, whereas leftCount below is a primitive that reads 0 by
	 * default; callers who unbox this one must allow for null.
	 */
	private Long uploadedCount;

	private long leftCount;

	public Long getWorkId() {
		return workId;
	}

	public void setWorkId(Long workId) {
		this.workId = workId;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public MarkStage getMarkStage() {
		return markStage;
	}

	public void setMarkStage(MarkStage markStage) {
		this.markStage = markStage;
	}

	public Long getUploadedCount() {
		return uploadedCount;
	}

	public void setUploadedCount(Long uploadedCount) {
		this.uploadedCount = uploadedCount;
	}

	public long getLeftCount() {
		return leftCount;
	}

	public void setLeftCount(long leftCount) {
		this.leftCount = leftCount;
	}
}
