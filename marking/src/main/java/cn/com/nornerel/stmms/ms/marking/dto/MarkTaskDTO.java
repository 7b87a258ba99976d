/*
 * Serializable view of one marking result on a paper, as held in the list PaperDTO exposes through
 * getMarkResults. It carries the same fields as ChangeLevelDTO except examNumber and auditStatus,
 * plus the teacher number and whether to show it, the two shift flags, whether a leader rejected
 * the paper and its rejection count. Every accessor reads or writes one field with no checks or
 * derivation.
 */
package cn.com.nornerel.stmms.ms.marking.dto;

import java.io.Serializable;
import java.util.Date;

public class MarkTaskDTO implements Serializable {

    /**
     * Equal to ChangeLevelDTO's value; changing either makes previously serialized objects of that
     * class unreadable.
     */
    private static final long serialVersionUID = -7780260418569729090L;

    /**
     * 原标记id
     */
    private Long id;

    /**
     * 评卷编号
     */
    private String sn;

    /**
     * 原重做等级
     */
    private String redoLevel;

    /**
     * 等级
     */
    private String level;

    /**
     * 分值、选择题答案
     */
    private Double score;

    /**
     * Object-typed, so any result value fits and readers must check or cast it.
     */
    private Object result;

    private String originLevel;

    /**
     * Accessors are isRejected and setRejected, so bean tools name this property rejected.
     */
    private boolean isRejected;

    private Long markerId;

    private String marker;

    private Date updatedOn;

    private String imgSrc;

    private String thumbSrc;

    /**
     * Bean tools name this property sample, after isSample and setSample.
     */
    private boolean isSample;

    /**
     * 是否组长标记
     */
    private boolean markByLeader;

    /**
     * 原标记是否有异常
     */
    private boolean oldRejected;

    /**
     * 试卷ID
     */
    private Long paperId;

    /**
     * Kept apart from the Integer randomSeq; nothing here keeps the two in step.
     */
    private Long randomSeqNew;

    /**
     * 顺序号
     */
    private Integer randomSeq;

    /**
     * 阅卷老师编号
     */
    private String serialNumber;
    /**
     * 是否展示阅卷老师编号
     */
    private boolean displayNumber;

    /**
     * 是否被分段标记
     */
    private boolean shift;

    /**
     * 是否被分数段标记
     */
    private boolean shiftScore;

    /**
     * 试卷是否被领导异常过
     */
    private Boolean isRejectedByLeader;

    /**
     * 异常次数
     */
    private Integer rejectedCount;

    public Integer getRandomSeq() {
        return randomSeq;
    }

    public void setRandomSeq(Integer randomSeq) {
        this.randomSeq = randomSeq;
    }

    public Long getPaperId() {
        return paperId;
    }

    public void setPaperId(Long paperId) {
        this.paperId = paperId;
    }

    /**
     * Static, so it is not an instance property; it just returns the constant.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public boolean isOldRejected() {
        return oldRejected;
    }

    public void setOldRejected(boolean oldRejected) {
        this.oldRejected = oldRejected;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    /**
     * Returns false until set, since the primitive field cannot be null.
     */
    public boolean isRejected() {
        return isRejected;
    }

    public void setRejected(boolean rejected) {
        isRejected = rejected;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public String getRedoLevel() {
        return redoLevel;
    }

    public void setRedoLevel(String redoLevel) {
        this.redoLevel = redoLevel;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * Returns null when no score was set, because the field is a boxed Double.
     */
    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public String getThumbSrc() {
        return thumbSrc;
    }

    public void setThumbSrc(String thumbSrc) {
        this.thumbSrc = thumbSrc;
    }

    public boolean isSample() {
        return isSample;
    }

    public void setSample(boolean sample) {
        isSample = sample;
    }

    public String getOriginLevel() {
        return originLevel;
    }

    public void setOriginLevel(String originLevel) {
        this.originLevel = originLevel;
    }

    public boolean isMarkByLeader() {
        return markByLeader;
    }

    public void setMarkByLeader(boolean markByLeader) {
        this.markByLeader = markByLeader;
    }

    public Long getMarkerId() {
        return markerId;
    }

    public void setMarkerId(Long markerId) {
        this.markerId = markerId;
    }

    public Long getRandomSeqNew() {
        return randomSeqNew;
    }

    public void setRandomSeqNew(Long randomSeqNew) {
        this.randomSeqNew = randomSeqNew;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Only stores the display choice; getSerialNumber returns the number whatever this flag says.
     */
    public boolean isDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(boolean displayNumber) {
        this.displayNumber = displayNumber;
    }

    public boolean isShift() {
        return shift;
    }

    public void setShift(boolean shift) {
        this.shift = shift;
    }

    public boolean isShiftScore() {
        return shiftScore;
    }

    public void setShiftScore(boolean shiftScore) {
        this.shiftScore = shiftScore;
    }

    /**
     * Boxed, so it has three states: null when never set, then true or false; unboxing a null
     * result throws NullPointerException.
     */
    public Boolean getIsRejectedByLeader() {
        return isRejectedByLeader;
    }

    /**
     * With the prefix kept in both accessor names, bean tools see the property isRejectedByLeader,
     * unlike rejected above.
     */
    public void setIsRejectedByLeader(Boolean rejectedByLeader) {
        isRejectedByLeader = rejectedByLeader;
    }

    /**
     * Null until set, so adding to it needs a null check first.
     */
    public Integer getRejectedCount() {
        return rejectedCount;
    }

    public void setRejectedCount(Integer rejectedCount) {
        this.rejectedCount = rejectedCount;
    }
}
