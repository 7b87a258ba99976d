/*
 * Serializable holder for one level's figures within a work and subject: its code, a score range,
 * counts and proportions. Every member is a plain getter or setter, with no validation or
 * derivation.
 */
package cn.com.nornerel.stmms.ms.marking.dto;

import java.io.Serializable;

public class LevelDetailDTO implements Serializable {

    /**
     * A fixed id keeps previously serialized instances readable while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private Long workId;
    private String subjectName;
    private String code;
    /**
     * The score bounds are boxed and stay null when unset, while the int and double figures below
     * default to 0.
     */
    private Integer minScore;
    private Integer maxScore;
    private int levelCount;
    /**
     * Proportions are doubles, except examLevelProp, which is an int and so holds whole numbers
     * only.
     */
    private double levelProp;
    private int examLevelProp;
    private double diffProp;
    private int cumulateCount;
    private double cumulateProp;
    private int adjustmentCount;

    public Long getWorkId() {
        return workId;
    }

    public void setWorkId(Long workId) {
        this.workId = workId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getMinScore() {
        return minScore;
    }

    public void setMinScore(Integer minScore) {
        this.minScore = minScore;
    }

    public Integer getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(Integer maxScore) {
        this.maxScore = maxScore;
    }

    public int getLevelCount() {
        return levelCount;
    }

    public void setLevelCount(int levelCount) {
        this.levelCount = levelCount;
    }

    public double getLevelProp() {
        return levelProp;
    }

    public void setLevelProp(double levelProp) {
        this.levelProp = levelProp;
    }

    public int getExamLevelProp() {
        return examLevelProp;
    }

    public void setExamLevelProp(int examLevelProp) {
        this.examLevelProp = examLevelProp;
    }

    public double getDiffProp() {
        return diffProp;
    }

    public void setDiffProp(double diffProp) {
        this.diffProp = diffProp;
    }

    public int getCumulateCount() {
        return cumulateCount;
    }

    public void setCumulateCount(int cumulateCount) {
        this.cumulateCount = cumulateCount;
    }

    public double getCumulateProp() {
        return cumulateProp;
    }

    public void setCumulateProp(double cumulateProp) {
        this.cumulateProp = cumulateProp;
    }

    public int getAdjustmentCount() {
        return adjustmentCount;
    }

    public void setAdjustmentCount(int adjustmentCount) {
        this.adjustmentCount = adjustmentCount;
    }
}
