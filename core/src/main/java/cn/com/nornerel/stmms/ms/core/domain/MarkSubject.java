/*
 * JPA entity for one subject inside a work, identified by a string id that joins the work id and
 * the subject with a hyphen. getWorkId and getSubject rebuild both values by splitting that id,
 * not by reading the stored workId field. Both subject-taking constructors set only id, name and
 * stage INIT, so the workId field stays null unless setWorkId is called. Every other field keeps
 * its Java default, except totalScore, which defaults to 100.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

@Entity
public class MarkSubject implements Serializable {

	private static final long serialVersionUID = -7205062745569303448L;

	@Id
	private String id;

	private String name;

	private Long workId;

	private int totalScore = 100;

	private String collectConfig;

	/**
	 * Stored as an ordinal, so reordering MarkStage would change the meaning of saved rows.
	 */
	@Enumerated(EnumType.ORDINAL)
	private MarkStage stage;

	private int sampleCount;

	@Basic
	@Column(name = "is_test")
	private int test;

	@Basic
	@Column(name = "is_formal")
	private boolean formal;

	@Basic
	@Column(name = "all_level")
	private boolean allLevel;

	private boolean enable;

	public boolean isAllLevel() {
		return allLevel;
	}

	public void setAllLevel(boolean allLevel) {
		this.allLevel = allLevel;
	}

	public boolean isFormal() {
		return formal;
	}

	public void setFormal(boolean formal) {
		this.formal = formal;
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	/**
	 * Reports the START_FORMAL trial state as DEFAULT; every other stored value is returned
	 * unchanged, and setTest stores exactly what it is given.
	 */
	public int getTest() {
		return test == TrialEnum.START_FORMAL.getId() ? TrialEnum.DEFAULT.getId() : test;
	}

	public void setTest(int test) {
		this.test = test;
	}

	/**
	 * For work id 12, the id becomes "12-" followed by the subject's string form. A null work id
	 * yields "null-…", and getWorkId would then throw NumberFormatException.
	 */
	public MarkSubject(Subject subject, Long workId) {
		this.id = workId + "-" + subject;
		this.name = subject.getName();
		this.stage = MarkStage.INIT;
	}

	public MarkSubject(String name, Subject subject, Long workId) {
		this.id = workId + "-" + subject;
		this.name = name;
		this.stage = MarkStage.INIT;
	}

	public MarkSubject() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(int totalScore) {
		this.totalScore = totalScore;
	}

	public MarkStage getStage() {
		return stage;
	}

	public void setStage(MarkStage stage) {
		this.stage = stage;
	}

	/**
	 * Parses the part before the first hyphen, so the value ignores the workId field; an id
	 * without a numeric prefix throws NumberFormatException.
	 */
	public Long getWorkId() {
		return Long.parseLong(getId().split("-")[0]);
	}

	/**
	 * Expects the second hyphen-separated segment to be a Subject constant name; otherwise valueOf
	 * throws IllegalArgumentException.
	 */
	public Subject getSubject() {
		return Subject.valueOf(getId().split("-")[1]);
	}

	public void setWorkId(Long workId) {
		this.workId = workId;
	}

	public String getCollectConfig() {
		return collectConfig;
	}

	public void setCollectConfig(String collectConfig) {
		this.collectConfig = collectConfig;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

}
