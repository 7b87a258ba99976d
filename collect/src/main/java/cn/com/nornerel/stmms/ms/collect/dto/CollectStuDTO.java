/*
 * Carries one candidate's record for the collection client: exam id, exam number, name, site and
 * room codes, level, upload time as text, two flags and a paper id. It has no logic and no
 * defaults beyond Java's.
 */
package cn.com.nornerel.stmms.ms.collect.dto;

/**
 * 采集端考生信息
 */
public class CollectStuDTO {

    private Long examId;

    private String examNumber;

    private String name;

    // 考点
    private String siteCode;

    // 考场
    private String roomCode;

    /**
     * Level is a free string here, not a typed value.
     */
    private String level;

    /**
     * Upload time is text, so its format is whatever the caller writes.
     */
    private String uploadTime;

    /**
     * Both flags are primitives and read false until set, unlike examId and paperId, which are
     * Long and may be null.
     */
    private boolean absent;

    private boolean manual;

    private Long paperId;

    public Long getExamId() {
        return examId;
    }

    public void setExamId(Long examId) {
        this.examId = examId;
    }

    public String getExamNumber() {
        return examNumber;
    }

    public void setExamNumber(String examNumber) {
        this.examNumber = examNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public void setSiteCode(String siteCode) {
        this.siteCode = siteCode;
    }

    public String getRoomCode() {
        return roomCode;
    }

    public void setRoomCode(String roomCode) {
        this.roomCode = roomCode;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public boolean isAbsent() {
        return absent;
    }

    public void setAbsent(boolean absent) {
        this.absent = absent;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public Long getPaperId() {
        return paperId;
    }

    public void setPaperId(Long paperId) {
        this.paperId = paperId;
    }
}
