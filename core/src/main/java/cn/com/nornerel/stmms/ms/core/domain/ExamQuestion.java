/*
 * Records a question set for a work, subject and exam area, with its name and a test flag. One
 * constructor builds the name from the subject and the area code; the other takes the name as
 * given.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class ExamQuestion implements Serializable {

	private static final long serialVersionUID = -3390297469582364791L;

	@Id
	@GeneratedValue
	private Long id;

	private Long workId;

	/**
	 * STRING stores the constant's name, so reordering Subject is harmless, while renaming a
	 * constant stops rows that hold the old name from mapping.
	 */
	@Enumerated(EnumType.STRING)
	private Subject subject;

	private String name;

	private String areaCode;

	private String areaName;

	/**
	 * Maps the int field test to column is_test. No constructor sets it, so new objects start at
	 * 0.
	 */
	@Basic
	@Column(name = "is_test")
	private int test;

	/**
	 * The no-argument constructor is the one JPA uses to load rows.
	 */
	public ExamQuestion() {
	}

	public ExamQuestion(String areaCode, Subject subject, Long workId, String areaName) {
		// The name is subject.getName() followed directly by the area code, with nothing between.
		// A null subject throws NullPointerException here, before the delegation.
		this(areaCode, subject, subject.getName() + areaCode, workId, areaName);
	}

	/**
	 * id is left null; the provider assigns it when the entity is persisted.
	 */
	public ExamQuestion(String areaCode, Subject subject, String name, Long workId, String areaName) {
		this.areaCode = areaCode;
		this.subject = subject;
		this.name = name;
		this.workId = workId;
		this.areaName = areaName;
	}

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

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public int getTest() {
		return test;
	}

	public void setTest(int test) {
		this.test = test;
	}
}
