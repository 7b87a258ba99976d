/*
 * Stores one publishing round's figures for one level code of a question in a work and subject:
 * total papers, how many were published successfully, how many still wait and how many to publish
 * this time. publishCount numbers the round, so the repository finds the latest round by its
 * maximum and sums the counts of one round per code. In the test, two rows for code A with totals
 * 3 and 2 and one success each add up to 5 total, 2 successful and 3 waiting.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class TaskPublishSetting implements Serializable {

	private static final long serialVersionUID = 6102373364370861147L;

	@Id
	@GeneratedValue
	private Long id;

	private Long workId;

	private Long questionId;

	/**
	 * Holds the Subject constant name such as "SC", matching the strings the repository methods
	 * take.
	 */
	private String subject;

	// 档位
	private String code;

	/**
	 * The boxed counts are null on a new setting, unlike the primitive int fields below, which
	 * start at 0.
	 */
	private Integer totalCount;

	private Integer successCount;

	private Integer waitCount;

	// 本次发布数量
	private Integer taskCount;

	// 排序规则 0/1
	private int sortRule;

	// 显示序号 0/1
	private int displayNumber;

	// 发布次数
	private int publishCount;

	private Long batchNo;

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

	public Long getQuestionId() {
		return questionId;
	}

	public void setQuestionId(Long questionId) {
		this.questionId = questionId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public Integer getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(Integer successCount) {
		this.successCount = successCount;
	}

	public Integer getWaitCount() {
		return waitCount;
	}

	public void setWaitCount(Integer waitCount) {
		this.waitCount = waitCount;
	}

	public Integer getTaskCount() {
		return taskCount;
	}

	public void setTaskCount(Integer taskCount) {
		this.taskCount = taskCount;
	}

	public int getSortRule() {
		return sortRule;
	}

	public void setSortRule(int sortRule) {
		this.sortRule = sortRule;
	}

	public int getDisplayNumber() {
		return displayNumber;
	}

	public void setDisplayNumber(int displayNumber) {
		this.displayNumber = displayNumber;
	}

	public int getPublishCount() {
		return publishCount;
	}

	public void setPublishCount(int publishCount) {
		this.publishCount = publishCount;
	}

	public Long getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(Long batchNo) {
		this.batchNo = batchNo;
	}
}
