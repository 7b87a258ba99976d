/*
 * Carries the collection client's login result: organization, user and exam ids, exam name, an
 * image encryption flag, the subject list and the raw parameter settings. Fields are set one at a
 * time, and subjects and paramSetting stay null until set.
 */
package cn.com.nornerel.stmms.ms.collect.dto;

import cn.com.nornerel.stmms.ms.core.domain.ParamSetting;

import java.util.List;

/**
 * 采集端登录结果
 */
public class LoginDTO {

    private Long organizationId;

    private Long userId;

    private Long examId;

    private String examName;

    // 图片是否加密
    private boolean imageEnc;

    /**
     * Each entry carries subjectId as the Subject ordinal plus 1, as CollectApiTest checks.
     */
    private List<CollectSubjectDTO> subjects;

    private ParamSetting paramSetting;

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getExamId() {
        return examId;
    }

    public void setExamId(Long examId) {
        this.examId = examId;
    }

    public String getExamName() {
        return examName;
    }

    public void setExamName(String examName) {
        this.examName = examName;
    }

    /**
     * CollectApiTest expects true here when the work's ParamSetting has imageEncrypt 1.
     */
    public boolean isImageEnc() {
        return imageEnc;
    }

    public void setImageEnc(boolean imageEnc) {
        this.imageEnc = imageEnc;
    }

    public List<CollectSubjectDTO> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<CollectSubjectDTO> subjects) {
        this.subjects = subjects;
    }

    public ParamSetting getParamSetting() {
        return paramSetting;
    }

    public void setParamSetting(ParamSetting paramSetting) {
        this.paramSetting = paramSetting;
    }
}
