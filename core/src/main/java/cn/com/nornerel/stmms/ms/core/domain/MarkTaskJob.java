/*
 * Queues a deferred job for a work: dataObject carries its JSON parameters, status false marks it
 * pending, and version guards against running it twice. The repository claims a job with an update
 * that matches only while the stored version equals the one the caller read, so of two callers
 * holding the same version only the first gets an update count of 1.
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
public class MarkTaskJob implements Serializable {

	private static final long serialVersionUID = -2163914700829567236L;

	@Id
	@GeneratedValue
	private Long id;

	// {"paperId":..,"type":"levelsLog"|"autoCallback","deviation":..}
	private String dataObject;

	// false 待执行
	private boolean status;

	private Long workId;

	private Integer version = 0;

	@Temporal(value = TemporalType.TIMESTAMP)
	private Date createTime;

	public MarkTaskJob() {
	}

	public MarkTaskJob(String dataObject, boolean status, Long workId) {
		this.dataObject = dataObject;
		this.status = status;
		this.workId = workId;
		this.createTime = new Date();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDataObject() {
		return dataObject;
	}

	public void setDataObject(String dataObject) {
		this.dataObject = dataObject;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public Long getWorkId() {
		return workId;
	}

	public void setWorkId(Long workId) {
		this.workId = workId;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
