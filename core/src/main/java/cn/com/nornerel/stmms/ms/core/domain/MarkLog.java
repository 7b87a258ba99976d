/*
 * Records one marking action as a row: who acted (user id, name and role name), on which student,
 * work and paper, at which stage, with before and after snapshots kept as plain strings and a free
 * remark. The full constructor turns the Role and Subject objects into strings and stamps
 * createTime, so a log is normally built in one call and then persisted. The no-arg constructor
 * serves JPA and leaves createTime null. Neither constructor sets loginTime, which is filled only
 * through its setter.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class MarkLog implements Serializable {

	private static final long serialVersionUID = -1561493004715683207L;

	/**
	 * Generated on insert, so it stays null on a fresh instance until the entity is persisted and
	 * flushed.
	 */
	@Id
	@GeneratedValue
	private Long id;

	private Long createUserId;

	private String createUserName;

	// 角色名称（中文）
	private String createRole;

	private String subject;

	private String examNumber;

	private String studentName;

	// MarkLogOperType
	private Integer operType;

	private Long workId;

	private String workName;

	private Long paperId;

	/**
	 * Persisted by ordinal, so the column holds the position of each MarkStage constant; inserting
	 * or reordering constants would change the meaning of rows already stored.
	 */
	@Enumerated(EnumType.ORDINAL)
	private MarkStage stage;

	/**
	 * The before and after snapshots are free text with no format imposed here, and either may be
	 * null, as in the collector logs the repository test writes.
	 */
	private String operDataBefore;

	private String operDataAfter;

	private String remark;

	@Temporal(value = TemporalType.TIMESTAMP)
	private Date createTime;

	@Temporal(value = TemporalType.TIMESTAMP)
	private Date loginTime;

	public MarkLog() {
	}

	public MarkLog(Long createUserId, String createUserName, Role createRole, Subject subject, String examNumber,
			String studentName, Integer operType, Long workId, Long paperId, MarkStage stage, String operDataBefore,
			String operDataAfter, String remark, String workName) {
		this.createUserId = createUserId;
		this.createUserName = createUserName;
		// Keeps only the text from Role.getName(); a null role is stored as null instead of
		// throwing.
		this.createRole = createRole == null ? null : createRole.getName();
		// Uses the enum constant name, not its label, so Subject.SC is stored as "SC" and never as
		// the text getName() returns.
		this.subject = subject == null ? null : subject.name();
		this.examNumber = examNumber;
		this.studentName = studentName;
		this.operType = operType;
		this.workId = workId;
		this.paperId = paperId;
		this.stage = stage;
		this.operDataBefore = operDataBefore;
		this.operDataAfter = operDataAfter;
		this.remark = remark;
		this.workName = workName;
		this.createTime = new Date();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(Long createUserId) {
		this.createUserId = createUserId;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}

	public String getCreateRole() {
		return createRole;
	}

	public void setCreateRole(String createRole) {
		this.createRole = createRole;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getExamNumber() {
		return examNumber;
	}

	public void setExamNumber(String examNumber) {
		this.examNumber = examNumber;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public Integer getOperType() {
		return operType;
	}

	public void setOperType(Integer operType) {
		this.operType = operType;
	}

	public Long getWorkId() {
		return workId;
	}

	public void setWorkId(Long workId) {
		this.workId = workId;
	}

	public String getWorkName() {
		return workName;
	}

	public void setWorkName(String workName) {
		this.workName = workName;
	}

	public Long getPaperId() {
		return paperId;
	}

	public void setPaperId(Long paperId) {
		this.paperId = paperId;
	}

	public MarkStage getStage() {
		return stage;
	}

	public void setStage(MarkStage stage) {
		this.stage = stage;
	}

	public String getOperDataBefore() {
		return operDataBefore;
	}

	public void setOperDataBefore(String operDataBefore) {
		this.operDataBefore = operDataBefore;
	}

	public String getOperDataAfter() {
		return operDataAfter;
	}

	public void setOperDataAfter(String operDataAfter) {
		this.operDataAfter = operDataAfter;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}
}
