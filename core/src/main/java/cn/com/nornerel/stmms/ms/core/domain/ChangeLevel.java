/*
 * Records a request to change one paper's level within a work and subject, from originalLevel to
 * suggestLevel, with its creator, its creation time and its audit status.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class ChangeLevel implements Serializable {

	/**
	 * A fixed id keeps serialized instances compatible across recompiles that keep the fields.
	 */
	private static final long serialVersionUID = 5536403926815034370L;

	/**
	 * null until persisted, when the provider assigns it.
	 */
	@Id
	@GeneratedValue
	private Long id;

	private Long workId;

	private String subject;

	/**
	 * Held as a plain id, not a relation, so loading a request does not load the paper.
	 */
	private Long paperId;

	private String originalLevel;

	private String suggestLevel;

	// 0 待审核，1 同意
	private Integer auditStatus;

	private Long createId;

	/**
	 * TIMESTAMP keeps both the date and the time of day.
	 */
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date createDate;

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

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Long getPaperId() {
		return paperId;
	}

	public void setPaperId(Long paperId) {
		this.paperId = paperId;
	}

	public String getOriginalLevel() {
		return originalLevel;
	}

	public void setOriginalLevel(String originalLevel) {
		this.originalLevel = originalLevel;
	}

	public String getSuggestLevel() {
		return suggestLevel;
	}

	public void setSuggestLevel(String suggestLevel) {
		this.suggestLevel = suggestLevel;
	}

	/**
	 * The value is boxed and may be null; comparing it with == 0 then throws NullPointerException
	 * on unboxing.
	 */
	public Integer getAuditStatus() {
		return auditStatus;
	}

	public void setAuditStatus(Integer auditStatus) {
		this.auditStatus = auditStatus;
	}

	public Long getCreateId() {
		return createId;
	}

	public void setCreateId(Long createId) {
		this.createId = createId;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
