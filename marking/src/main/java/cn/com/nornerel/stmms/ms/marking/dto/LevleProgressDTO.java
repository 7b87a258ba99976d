/*
 * Serializable progress snapshot for one area or question: total, finished and waiting counts, a
 * progress value, the area name and question id, each stored as given.
 */
package cn.com.nornerel.stmms.ms.marking.dto;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape and any field change
 * breaks reading older serialized copies.
 */
public class LevleProgressDTO implements Serializable {
    private int totalCount;
    private int successCount;
    private int waitCount;
    private double progress;
    private String areaName;
    private Long questionId;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getWaitCount() {
        return waitCount;
    }

    public void setWaitCount(int waitCount) {
        this.waitCount = waitCount;
    }

    /**
     * Set separately from the counts; nothing here derives it from successCount and totalCount.
     */
    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public Long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Long questionId) {
        this.questionId = questionId;
    }
}
