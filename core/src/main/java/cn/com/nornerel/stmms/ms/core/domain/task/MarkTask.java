/*
 * JPA entity for one assignment of a paper to a marker at a marking stage, carrying the grade
 * result, level value, rejection, trial, activity and batch data. The constructors copy the
 * marker's id, name, subject and work id from a MarkUser and the question id from the Paper. They
 * also stamp the creation time and build a secret number from the marker, subject, area code and
 * random sequence. The richest constructor also stores a grade. The no-argument constructor is
 * what JPA uses when loading rows.
 */
package cn.com.nornerel.stmms.ms.core.domain.task;

import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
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
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

/**
 * The index is on paperId, the same column the paper join writes, so finding the tasks for one
 * paper can use the index.
 */
@Entity
@Table(indexes = {@Index(name = "idx_mark_task_paper_id", columnList = "paperId")})
public class MarkTask implements Serializable{

    private static final long serialVersionUID = -1095989485341316938L;

    @Id
    @GeneratedValue
    private Long id;

    // The marker id and name are values copied at construction, not a relation, so a later change
    // to the MarkUser does not reach existing tasks.
    @NotNull
    private Long markerId;

    @NotNull
    private String markerName;

    // The subject is stored by constant name, so renaming a Subject constant leaves existing rows
    // unreadable. The secret number uses its ordinal instead.
    @Enumerated(EnumType.STRING)
    private Subject subject;

    @NotNull
    private Long workId;

    // Every constructor reads the question id and area code from the paper, so a null paper throws
    // there before validation runs.
    @NotNull
    @ManyToOne
    @JoinColumn(name = "paperId")
    private Paper paper;

    private Long questionId;

    private String result;

    private String originLevel;

    private Integer levelValue;

    // The stage is stored by ordinal, so reordering or inserting MarkStage constants changes the
    // meaning of rows already saved.
    @NotNull
    @Enumerated(EnumType.ORDINAL)
    private MarkStage stage;

    private boolean isRejected;

    @Temporal(value = TemporalType.TIMESTAMP)
    private Date createdOn;

    @Temporal(value = TemporalType.TIMESTAMP)
    private Date updatedOn;

    // No constructor sets this Integer sequence. Constructors fill randomSeqNew instead, and this
    // field is set only through its setter.
    private Integer randomSeq;

    private String secretNumber;
    
    private Long randomSeqNew;
    
	// Holds a TrialEnum id. Constructors that take a test argument store only 0 or 2.
	@Basic
    @Column(name = "is_test")
    private int test;

	// No constructor sets this, so new tasks start inactive until setActive(true) is called.
	@Basic
    @Column(name = "is_active")
    private boolean isActive;

	@Basic
    @Column(name = "batch_no")
    private Long batchNo;
	
	// These have no column annotations, so they map by default naming, and no constructor fills
	// them.
	private String serialNumber;
	private Integer displayNumber;
	
	public Long getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(Long batchNo) {
		this.batchNo = batchNo;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public int getTest() {
		return test;
	}

	public void setTest(int test) {
		this.test = test;
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	
	public Long getRandomSeqNew() {
		return randomSeqNew;
	}

	public void setRandomSeqNew(Long randomSeqNew) {
		this.randomSeqNew = randomSeqNew;
	}
	
    // Builds a task that is not a trial: test stays 0 (TrialEnum.DEFAULT), and result, levelValue
    // and updatedOn stay null. The marker's subject must be non-null, or the ordinal call below
    // throws.
    public MarkTask(MarkUser marker, Paper paper, MarkStage stage, Long randomSeqNew) {
        this.markerId = marker.getId();
        this.markerName = marker.getName();
        this.subject = marker.getSubject();
        this.workId = marker.getWorkId();
        this.paper = paper;
        this.questionId = paper.getQuestionId();
        this.stage = stage;
        this.createdOn = new Date();
        // This is string concatenation, not addition: marker id 12, subject ordinal 3, area code
        // 45 and sequence 678 give 12345678. A null randomSeqNew appends the text null.
        this.secretNumber = String.valueOf(marker.getId()) + subject.ordinal() + paper.getAreaCode() + randomSeqNew;
        this.randomSeqNew = randomSeqNew;
    }
    
    // Same as the first constructor, plus the trial flag.
    public MarkTask(MarkUser marker, Paper paper, MarkStage stage, Long randomSeqNew, int test) {
        this.markerId = marker.getId();
        this.markerName = marker.getName();
        this.subject = marker.getSubject();
        this.workId = marker.getWorkId();
        this.paper = paper;
        this.questionId = paper.getQuestionId();
        this.stage = stage;
        this.createdOn = new Date();
        this.secretNumber = String.valueOf(marker.getId()) + subject.ordinal() + paper.getAreaCode() + randomSeqNew;
        this.randomSeqNew = randomSeqNew;
        // Any non-zero id collapses to START_TRIAL: passing 1 (INIT) or 3 (START_FORMAL) stores 2,
        // and only 0 stays 0.
        this.test = test != TrialEnum.DEFAULT.getId() ? TrialEnum.START_TRIAL.getId() : test;
    }
    
    // Creates a task that already carries a grade. The result copies the paper's level text,
    // levelValue comes from level, and updatedOn is stamped along with createdOn. The level must
    // be non-null.
    public MarkTask(MarkUser marker, Paper paper, Level level, MarkStage stage, Long randomSeqNew, int test) {
        this.markerId = marker.getId();
        this.markerName = marker.getName();
        this.subject = marker.getSubject();
        this.workId = marker.getWorkId();
        this.paper = paper;
        this.questionId = paper.getQuestionId();
        this.stage = stage;
        this.createdOn = new Date();
        this.secretNumber = String.valueOf(marker.getId()) + subject.ordinal() + paper.getAreaCode() + randomSeqNew;
        this.randomSeqNew = randomSeqNew;
        this.test = test != TrialEnum.DEFAULT.getId() ? TrialEnum.START_TRIAL.getId() : test;
        this.result = paper.getLevel();
        this.levelValue = level.getLevelValue();
        this.updatedOn = new Date();
    }

    // Leaves every field at its default. It exists for JPA, which needs a no-argument constructor
    // to build loaded rows.
    public MarkTask() {

    }

	public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Long questionId) {
        this.questionId = questionId;
    }

    public MarkStage getStage() {
        return stage;
    }

    public void setStage(MarkStage stage) {
        this.stage = stage;
    }


    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    public boolean isRejected() {
        return isRejected;
    }

    public void setRejected(boolean rejected) {
        isRejected = rejected;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public Long getWorkId() {
        return workId;
    }

    public void setWorkId(Long workId) {
        this.workId = workId;
    }

    public Integer getLevelValue() {
        return levelValue;
    }

    public void setLevelValue(Integer levelValue) {
        this.levelValue = levelValue;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

	public Long getMarkerId() {
		return markerId;
	}

	public void setMarkerId(Long markerId) {
		this.markerId = markerId;
	}

	public Paper getPaper() {
		return paper;
	}

	public void setPaper(Paper paper) {
		this.paper = paper;
	}

	public String getMarkerName() {
		return markerName;
	}

	public void setMarkerName(String markerName) {
		this.markerName = markerName;
	}

    public String getOriginLevel() {
        return originLevel;
    }

    public void setOriginLevel(String originLevel) {
        this.originLevel = originLevel;
    }

	public Integer getRandomSeq() {
		return randomSeq;
	}

	public void setRandomSeq(Integer randomSeq) {
		this.randomSeq = randomSeq;
	}

	public String getSecretNumber() {
		return secretNumber;
	}

	public void setSecretNumber(String secretNumber) {
		this.secretNumber = secretNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Integer getDisplayNumber() {
		return displayNumber;
	}

	public void setDisplayNumber(Integer displayNumber) {
		this.displayNumber = displayNumber;
	}
}
