/*
 * Records one inspection task: a paper given to a marker under an inspection range and question,
 * with the subject, the level, the re-score score, and its creation and update times.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class InspectTask implements Serializable {

	private static final long serialVersionUID = -4815602361271153628L;

	@Id
	@GeneratedValue
	private Long id;

	private Long workId;

	/**
	 * The range, question and marker are held as plain ids; only paper is mapped as a related
	 * entity.
	 */
	private Long inspectRangeId;

	private Long questionId;

	private Long markerId;

	private String markerName;

	/**
	 * Stored as the Subject constant's name, so renaming a constant stops rows that hold the old
	 * name from mapping.
	 */
	@Enumerated(EnumType.STRING)
	private Subject subject;

	@ManyToOne
	@JoinColumn(name = "paperId")
	private Paper paper;

	/**
	 * Plain text, with no check on its values in this class.
	 */
	private String level;

	// 复评分数，未评为 null
	private Integer score;

	/**
	 * Nothing in this entity fills createdOn or updatedOn, so callers must set them.
	 */
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date createdOn;

	/**
	 * TIMESTAMP keeps both the date and the time of day of the last update.
	 */
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date updatedOn;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getWorkId() {
		return workId;
	}

	public void setWorkId(Long workId) {
		this.workId = workId;
	}

	public Long getInspectRangeId() {
		return inspectRangeId;
	}

	public void setInspectRangeId(Long inspectRangeId) {
		this.inspectRangeId = inspectRangeId;
	}

	public Long getQuestionId() {
		return questionId;
	}

	public void setQuestionId(Long questionId) {
		this.questionId = questionId;
	}

	public Long getMarkerId() {
		return markerId;
	}

	public void setMarkerId(Long markerId) {
		this.markerId = markerId;
	}

	public String getMarkerName() {
		return markerName;
	}

	public void setMarkerName(String markerName) {
		this.markerName = markerName;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public Paper getPaper() {
		return paper;
	}

	public void setPaper(Paper paper) {
		this.paper = paper;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public Integer getScore() {
		return score;
	}

	public void setScore(Integer score) {
		this.score = score;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public Date getUpdatedOn() {
		return updatedOn;
	}

	public void setUpdatedOn(Date updatedOn) {
		this.updatedOn = updatedOn;
	}
}
