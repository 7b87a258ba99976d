/*
 * Describes a marking work owned by an organization, with its active flag and creation time, and
 * exposes the subjects linked to it. The subjects list is only read through this entity:
 * MarkSubject rows hold the workId themselves, so saving a Work never inserts, updates or unlinks
 * them.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
public class Work implements Serializable {

	private static final long serialVersionUID = 2785330745166125532L;

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	private boolean active;

	@Temporal(value = TemporalType.TIMESTAMP)
	private Date createdOn;

	// 考目：只读，由 MarkSubject.workId 关联
	@OneToMany(fetch = FetchType.EAGER)
	@JoinColumn(name = "workId", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private List<MarkSubject> subjects;

	/**
	 * A plain id with no relation; the repository finds the active work of an organization by it.
	 */
	private Long organizationId;

	// 是否可修改其他设置（尚无分档结果）
	@Transient
	private boolean modifyOtherVal;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public List<MarkSubject> getSubjects() {
		return subjects;
	}

	/**
	 * Replacing or nulling the list changes nothing in the database, because the join column is
	 * neither insertable nor updatable; the test saves a Work with no subjects and still finds its
	 * one MarkSubject afterwards.
	 */
	public void setSubjects(List<MarkSubject> subjects) {
		this.subjects = subjects;
	}

	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(Long organizationId) {
		this.organizationId = organizationId;
	}

	public boolean isModifyOtherVal() {
		return modifyOtherVal;
	}

	public void setModifyOtherVal(boolean modifyOtherVal) {
		this.modifyOtherVal = modifyOtherVal;
	}
}
