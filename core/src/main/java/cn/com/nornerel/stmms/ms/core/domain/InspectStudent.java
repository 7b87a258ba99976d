/*
 * JPA entity that links one exam number to the inspect range it belongs to; both fields must be
 * non-null for validation to pass.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.validation.constraints.NotNull;

@Entity
public class InspectStudent implements Serializable {

	private static final long serialVersionUID = -250396162022769459L;

	/**
	 * The database generates the key on insert, so new instances start with a null id.
	 */
	@Id
	@GeneratedValue
	private Long id;

	@NotNull
	private Long inspectRangeId;

	@NotNull
	private String examNumber;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getInspectRangeId() {
		return inspectRangeId;
	}

	public void setInspectRangeId(Long inspectRangeId) {
		this.inspectRangeId = inspectRangeId;
	}

	public String getExamNumber() {
		return examNumber;
	}

	public void setExamNumber(String examNumber) {
		this.examNumber = examNumber;
	}

}
