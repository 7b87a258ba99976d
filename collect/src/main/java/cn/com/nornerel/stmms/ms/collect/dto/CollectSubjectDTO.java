/*
 * Pairs a subject number and name with a collection config whose runtime type varies, so readers
 * must check the type before casting.
 */
package cn.com.nornerel.stmms.ms.collect.dto;

/**
 * 采集端科目及其采集配置
 */
public class CollectSubjectDTO {

    // Subject.ordinal() + 1
    private int subjectId;

    private String name;

    // 登录时为JSONObject，保存时为客户端提交的JSON字符串
    private Object collectConfig;

    /**
     * Leaves subjectId at 0, which no subject gets since ids start at 1, and leaves name and
     * config null.
     */
    public CollectSubjectDTO() {
    }

    public CollectSubjectDTO(int subjectId, String name) {
        this.subjectId = subjectId;
        this.name = name;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getCollectConfig() {
        return collectConfig;
    }

    public void setCollectConfig(Object collectConfig) {
        this.collectConfig = collectConfig;
    }
}
