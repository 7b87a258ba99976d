/*
 * Holds one student's paper for one question of a work, together with its marking state: the level
 * given, scores, inspection data and flags such as missing, rejected and arbitrated. The full
 * constructor copies the question and student details into the row and derives a secret number
 * from subject, area and random sequence. Marking moves through determineLevel, arbitrate and
 * reject, the only methods besides setUpdatedOn that stamp updatedOn; the plain setters change
 * fields without touching it.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Paper implements Serializable {

	private static final long serialVersionUID = 3127442378127446327L;

	@Id
	@GeneratedValue
	private Long id;

	private Long workId;

	/**
	 * Stored as the constant name such as "SC", the string the native queries in the repository
	 * test pass; reordering constants leaves stored rows intact, renaming one does not.
	 */
	@Enumerated(EnumType.STRING)
	private Subject subject;

	private Long questionId;

	private String questionName;

	private String areaCode;

	private String examNumber;

	private String studentName;

	private String sourceName;

	private String examRoom;

	private String secretNumber;

	/**
	 * Combined with subject and areaCode into secretNumber; the constructor takes it from the
	 * caller and does not check it for uniqueness.
	 */
	private Long randomSeq;

	/**
	 * Null means the paper has no level yet: reject sets it back to null and determineLevel fills
	 * it.
	 */
	private String level;

	private Double score;

	private Double inspectScore;

	private String inspectLevel;

	private Long inspectRange;

	private String redoLevel;

	private boolean isMissing;

	private boolean isManual;

	private boolean isSample;

	private boolean isRejected;

	private boolean isArbitrated;

	private boolean isTagged;

	private boolean markedLogic;

	private boolean markByLeader;

	/**
	 * Boxed, unlike the other flags, so it stays null until setRejectedByLeader is called;
	 * unboxing it into a boolean before then throws.
	 */
	private Boolean isRejectedByLeader;

	private boolean isShift;

	private boolean isShiftScore;

	private boolean isOneClick;

	@Basic
	@Column(name = "is_active")
	private boolean active;

	/**
	 * Mapped to column is_test as an int that defaults to 0, the value
	 * findByWorkIdAndExamNumberAndTest is called with in the test to find ordinary papers.
	 */
	@Basic
	@Column(name = "is_test")
	private int test;

	private Long batchNo;

	private Long scoreBatchNo;

	@Temporal(value = TemporalType.TIMESTAMP)
	private Date uploadedOn;

	@Temporal(value = TemporalType.TIMESTAMP)
	private Date updatedOn;

	private String sheetMD5;

	private String sliceMD5;

	public Paper() {
	}

	/**
	 * Question, student and subject must be non-null, since each is dereferenced; level may be
	 * null, as for the papers the test builds before they are leveled.
	 */
	public Paper(Long workId, String level, Subject subject, ExamQuestion question, Student student, boolean isManual,
			Long randomSeq) {
		this.workId = workId;
		this.level = level;
		this.subject = subject;
		this.questionId = question.getId();
		this.questionName = question.getName();
		this.areaCode = student.getAreaCode();
		this.examNumber = student.getExamNumber();
		this.studentName = student.getName();
		this.sourceName = student.getSourceName();
		this.isManual = isManual;
		this.randomSeq = randomSeq;
		// String concatenation starting from an int: subject SC has ordinal 1, so areaCode "一区"
		// and randomSeq 11 give "1一区11". Since the ordinal is used, reordering Subject constants
		// changes the numbers given to new papers.
		this.secretNumber = subject.ordinal() + areaCode + randomSeq;
		this.uploadedOn = new Date();
	}

	/**
	 * 定档：记录档次，清除打回与仲裁状态
	 */
	public void determineLevel(String level) {
		// Leaves redoLevel as it was, so a paper that was rejected keeps its redo level after it
		// is leveled again.
		this.level = level;
		this.isRejected = false;
		this.isArbitrated = false;
		this.updatedOn = new Date();
	}

	/**
	 * 评卷员分歧过大，进入仲裁
	 */
	public void arbitrate() {
		// Does not touch level or isRejected: in the rules test a rejected paper, once arbitrated,
		// is both rejected and arbitrated until determineLevel clears the two.
		this.isArbitrated = true;
		this.updatedOn = new Date();
	}

	/**
	 * 打回重评，清除档次
	 */
	public void reject(String redoLevel) {
		this.isRejected = true;
		this.redoLevel = redoLevel;
		// Clearing the level puts the paper back among those counted as left without a level.
		this.level = null;
		this.updatedOn = new Date();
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

	public Long getQuestionId() {
		return questionId;
	}

	public void setQuestionId(Long questionId) {
		this.questionId = questionId;
	}

	public String getQuestionName() {
		return questionName;
	}

	public void setQuestionName(String questionName) {
		this.questionName = questionName;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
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

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getExamRoom() {
		return examRoom;
	}

	public void setExamRoom(String examRoom) {
		this.examRoom = examRoom;
	}

	public String getSecretNumber() {
		return secretNumber;
	}

	public void setSecretNumber(String secretNumber) {
		this.secretNumber = secretNumber;
	}

	public Long getRandomSeq() {
		return randomSeq;
	}

	public void setRandomSeq(Long randomSeq) {
		this.randomSeq = randomSeq;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public Double getInspectScore() {
		return inspectScore;
	}

	public void setInspectScore(Double inspectScore) {
		this.inspectScore = inspectScore;
	}

	public String getInspectLevel() {
		return inspectLevel;
	}

	public void setInspectLevel(String inspectLevel) {
		this.inspectLevel = inspectLevel;
	}

	public Long getInspectRange() {
		return inspectRange;
	}

	public void setInspectRange(Long inspectRange) {
		this.inspectRange = inspectRange;
	}

	public String getRedoLevel() {
		return redoLevel;
	}

	public void setRedoLevel(String redoLevel) {
		this.redoLevel = redoLevel;
	}

	public boolean getIsMissing() {
		return isMissing;
	}

	public void setIsMissing(boolean isMissing) {
		this.isMissing = isMissing;
	}

	public boolean isManual() {
		return isManual;
	}

	public void setManual(boolean isManual) {
		this.isManual = isManual;
	}

	public boolean isSample() {
		return isSample;
	}

	public void setSample(boolean isSample) {
		this.isSample = isSample;
	}

	public boolean isRejected() {
		return isRejected;
	}

	public void setRejected(boolean isRejected) {
		this.isRejected = isRejected;
	}

	public boolean isArbitrated() {
		return isArbitrated;
	}

	public void setArbitrated(boolean isArbitrated) {
		this.isArbitrated = isArbitrated;
	}

	public boolean isTagged() {
		return isTagged;
	}

	public void setTagged(boolean isTagged) {
		this.isTagged = isTagged;
	}

	public boolean isMarkedLogic() {
		return markedLogic;
	}

	public void setMarkedLogic(boolean markedLogic) {
		this.markedLogic = markedLogic;
	}

	public boolean isMarkByLeader() {
		return markByLeader;
	}

	public void setMarkByLeader(boolean markByLeader) {
		this.markByLeader = markByLeader;
	}

	public Boolean isRejectedByLeader() {
		return isRejectedByLeader;
	}

	public void setRejectedByLeader(Boolean isRejectedByLeader) {
		this.isRejectedByLeader = isRejectedByLeader;
	}

	public boolean isShift() {
		return isShift;
	}

	public void setShift(boolean isShift) {
		this.isShift = isShift;
	}

	public boolean isShiftScore() {
		return isShiftScore;
	}

	public void setShiftScore(boolean isShiftScore) {
		this.isShiftScore = isShiftScore;
	}

	public boolean isOneClick() {
		return isOneClick;
	}

	public void setOneClick(boolean isOneClick) {
		this.isOneClick = isOneClick;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getTest() {
		return test;
	}

	public void setTest(int test) {
		this.test = test;
	}

	public Long getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(Long batchNo) {
		this.batchNo = batchNo;
	}

	public Long getScoreBatchNo() {
		return scoreBatchNo;
	}

	public void setScoreBatchNo(Long scoreBatchNo) {
		this.scoreBatchNo = scoreBatchNo;
	}

	public Date getUploadedOn() {
		return uploadedOn;
	}

	public void setUploadedOn(Date uploadedOn) {
		this.uploadedOn = uploadedOn;
	}

	public Date getUpdatedOn() {
		return updatedOn;
	}

	public void setUpdatedOn(Date updatedOn) {
		this.updatedOn = updatedOn;
	}

	public String getSheetMD5() {
		return sheetMD5;
	}

	public void setSheetMD5(String sheetMD5) {
		this.sheetMD5 = sheetMD5;
	}

	public String getSliceMD5() {
		return sliceMD5;
	}

	public void setSliceMD5(String sliceMD5) {
		this.sliceMD5 = sliceMD5;
	}
}
