/*
 * Records one file for a work, subject and exam number: its type, name, extension, local path and
 * time, where its copy sits in object storage (key, name, bucket), and how the upload and deletion
 * turned out. The class holds only fields and accessors and has no logic of its own.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Attachment implements Serializable {

	/**
	 * A fixed id keeps serialized instances readable after recompiling, as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -6419537311206839214L;

	/**
	 * null until the entity is persisted, when the provider assigns it.
	 */
	@Id
	@GeneratedValue
	private Long id;

	private Long workId;

	private String subject;

	private String examNumber;

	private String fileType;

	private String fileName;

	private String fileExt;

	private String filePathLocal;

	/**
	 * TIMESTAMP keeps both the date and the time of day.
	 */
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date time;

	private String objectKey;

	private String ossName;

	private String bucket;

	// SUCCESS / FAIL
	private String ossStatus;

	/**
	 * The length of 2000 sizes the column when the schema is generated from the entity, so longer
	 * failure messages do not fit it.
	 */
	@Column(length = 2000)
	private String ossFailMsg;

	// SUCCESS / FAIL
	private String deleteStatus;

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

	public String getExamNumber() {
		return examNumber;
	}

	public void setExamNumber(String examNumber) {
		this.examNumber = examNumber;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	public String getFilePathLocal() {
		return filePathLocal;
	}

	public void setFilePathLocal(String filePathLocal) {
		this.filePathLocal = filePathLocal;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public String getOssName() {
		return ossName;
	}

	public void setOssName(String ossName) {
		this.ossName = ossName;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	/**
	 * The status is free text, not an enum, so it must be spelled exactly where it is compared.
	 */
	public String getOssStatus() {
		return ossStatus;
	}

	public void setOssStatus(String ossStatus) {
		this.ossStatus = ossStatus;
	}

	public String getOssFailMsg() {
		return ossFailMsg;
	}

	public void setOssFailMsg(String ossFailMsg) {
		this.ossFailMsg = ossFailMsg;
	}

	public String getDeleteStatus() {
		return deleteStatus;
	}

	public void setDeleteStatus(String deleteStatus) {
		this.deleteStatus = deleteStatus;
	}
}
