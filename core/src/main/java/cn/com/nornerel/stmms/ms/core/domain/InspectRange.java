/*
 * Records an inspection range for a work: its type, a numeric condition, active and editable
 * flags, and a student count.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class InspectRange implements Serializable {

	private static final long serialVersionUID = 8923647316612450131L;

	/**
	 * ZF: 总分大于条件；DKFS: 单科最高分大于条件；SYD: 各生源地总分前 N 名
	 */
	public enum InspectRangeType {
		ZF, DKFS, SYD
	}

	@Id
	@GeneratedValue
	private Long id;

	private Long workId;

	/**
	 * Stored as the constant's name, so renaming ZF, DKFS or SYD stops rows that hold the old name
	 * from mapping.
	 */
	@Enumerated(EnumType.STRING)
	private InspectRangeType type;

	// condition 是 MySQL 保留字
	@Column(name = "inspect_condition")
	private Integer condition;

	/**
	 * As primitives, active and editable start false and studentCount starts at 0 until set.
	 */
	private boolean active;

	private boolean editable;

	private int studentCount;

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

	public InspectRangeType getType() {
		return type;
	}

	public void setType(InspectRangeType type) {
		this.type = type;
	}

	/**
	 * An Integer, so the condition may be null when none was stored.
	 */
	public Integer getCondition() {
		return condition;
	}

	public void setCondition(Integer condition) {
		this.condition = condition;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public int getStudentCount() {
		return studentCount;
	}

	public void setStudentCount(int studentCount) {
		this.studentCount = studentCount;
	}
}
