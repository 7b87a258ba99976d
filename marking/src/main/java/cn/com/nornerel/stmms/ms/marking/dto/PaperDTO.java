/*
 * Serializable view of one exam paper as a whole, carrying its identity, level and integer score,
 * state flags, images, subject, inspection result, stage and test mode, plus the list of its
 * MarkTaskDTO results. The list starts empty and is handed out and replaced by reference, so code
 * that edits the returned list edits this paper's results directly. Other accessors each read or
 * write one field without checks.
 */
package cn.com.nornerel.stmms.ms.marking.dto;

import cn.com.nornerel.stmms.ms.core.domain.MarkStage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaperDTO implements Serializable {
    /**
     * Changing this value stops older serialized papers from deserializing.
     */
    private static final long serialVersionUID = 1190036729651352126L;
    private Long id;
    private String sn;
    // 准考证号
    private String examNumber;
    private String level;
    /**
     * An Integer, while MarkTaskDTO.score is a Double, so copying a mark's score here needs an
     * explicit conversion and loses any fraction.
     */
    private Integer score;
    /**
     * Bean tools name the boolean flags declared with an is prefix after their accessors, such as
     * arbitrated, rejected, tagged, manual, sample and missing.
     */
    private boolean isArbitrated;
    private boolean isRejected;
    private String redoLevel;
    private boolean isTagged;
    // 是否被领导标记
    private boolean isManual;
    private Date updatedOn;
    private String imgSrc;
    private String thumbSrc;
    private boolean isSample;
    // 是否组长标记的卷子
    private boolean markByLeader;
    // 是否是逻辑标记(内容逻辑,结构逻辑)
    private boolean markedLogic;
    // 科目编码
    private String areaCode;
    // 科目名称
    private String subjectName;
    // 复核分数
    private Integer inspectScore;
    // 复核分数等级
    private String inspectLevel;
    // 复核人
    private Long inspector;
    // 图片地址
    private String sheetSrc;
    // 是否是缺考
    private boolean isMissing;
    // 待评试卷阶段
    private MarkStage stage;
    // 是否是测试卷 (3:模拟评卷,2:试评,0:正式评卷)
    private int test;
    // 非正式阶段(试评卷或模拟评卷)是否是切换流程后的试卷
    private int paperTest;
    // 试卷是否在友评阶段分段
    private boolean shift;
    // 试卷是否在友评阶段分数分段
    private boolean shiftScore;
    // 试卷是否被领导异常过
    private Boolean isRejectedByLeader;
    // 卷子异常次数(根据科目统计)
    private Integer rejectedCount;

    // 上一次标记相邻的结果
    private int sortSum;

    /**
     * Returns 0 until set, as paperTest is a primitive int.
     */
    public int getPaperTest() {
        return paperTest;
    }

    public void setPaperTest(int paperTest) {
        this.paperTest = paperTest;
    }

    /**
     * Static accessor for the constant; bean tools ignore it as a property.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getSheetSrc() {
        return sheetSrc;
    }

    public void setSheetSrc(String sheetSrc) {
        this.sheetSrc = sheetSrc;
    }

    /**
     * Starts as an empty ArrayList so getMarkResults returns a non-null list until setMarkResults
     * is given null.
     */
    private List<MarkTaskDTO> markResults = new ArrayList<>();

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

    public String getLevel() {
        return level;
    }

    /**
     * level and redoLevel are separate Strings; setting one never changes the other.
     */
    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * May be null because the field is boxed; unboxing it unchecked throws NullPointerException.
     */
    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public boolean isArbitrated() {
        return isArbitrated;
    }

    public void setArbitrated(boolean arbitrated) {
        isArbitrated = arbitrated;
    }

    public boolean isRejected() {
        return isRejected;
    }

    public void setRejected(boolean rejected) {
        isRejected = rejected;
    }

    public boolean isTagged() {
        return isTagged;
    }

    public void setTagged(boolean tagged) {
        isTagged = tagged;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing entries changes this
     * paper.
     */
    public List<MarkTaskDTO> getMarkResults() {
        return markResults;
    }

    /**
     * Keeps the caller's list reference; later changes to that list show through this object, and
     * null makes the getter return null.
     */
    public void setMarkResults(List<MarkTaskDTO> markResults) {
        this.markResults = markResults;
    }

    public String getRedoLevel() {
        return redoLevel;
    }

    public void setRedoLevel(String redoLevel) {
        this.redoLevel = redoLevel;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getExamNumber() {
        return examNumber;
    }

    public void setExamNumber(String examNumber) {
        this.examNumber = examNumber;
    }

    public boolean isManual() {
        return isManual;
    }

    public void setManual(boolean manual) {
        isManual = manual;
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

    public boolean isMarkedLogic() {
        return markedLogic;
    }

    public void setMarkedLogic(boolean markedLogic) {
        this.markedLogic = markedLogic;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    /**
     * Null until an inspection score is set, as with the other boxed fields.
     */
    public Integer getInspectScore() {
        return inspectScore;
    }

    public void setInspectScore(Integer inspectScore) {
        this.inspectScore = inspectScore;
    }

    public String getInspectLevel() {
        return inspectLevel;
    }

    public void setInspectLevel(String inspectLevel) {
        this.inspectLevel = inspectLevel;
    }

    public Long getInspector() {
        return inspector;
    }

    public void setInspector(Long inspector) {
        this.inspector = inspector;
    }

    public boolean isMarkByLeader() {
        return markByLeader;
    }

    public void setMarkByLeader(boolean markByLeader) {
        this.markByLeader = markByLeader;
    }

    public boolean isMissing() {
        return isMissing;
    }

    public void setMissing(boolean missing) {
        isMissing = missing;
    }

    /**
     * Returns the MarkStage value as set, or null when no stage was assigned.
     */
    public MarkStage getStage() {
        return stage;
    }

    public void setStage(MarkStage stage) {
        this.stage = stage;
    }

    /**
     * Returns 0 until set; the codes it can hold are listed on the field.
     */
    public int getTest() {
        return test;
    }

    public void setTest(int test) {
        this.test = test;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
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
     * Defaults to 0 since it is a primitive int.
     */
    public int getSortSum() {
        return sortSum;
    }

    public void setSortSum(int sortSum) {
        this.sortSum = sortSum;
    }

    /**
     * Boxed Boolean, so null, true and false are distinct; code testing it as a plain condition
     * must handle null first.
     */
    public Boolean getIsRejectedByLeader() {
        return isRejectedByLeader;
    }

    public void setIsRejectedByLeader(Boolean isRejectedByLeader) {
        this.isRejectedByLeader = isRejectedByLeader;
    }

    /**
     * Null until set, so sums or comparisons need a null check.
     */
    public Integer getRejectedCount() {
        return rejectedCount;
    }

    public void setRejectedCount(Integer rejectedCount) {
        this.rejectedCount = rejectedCount;
    }
}
