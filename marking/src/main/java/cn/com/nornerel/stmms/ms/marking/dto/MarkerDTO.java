/*
 * Serializable holder for one marking user's account and marking setup: login details, enabled
 * flag, work, subject, stage, role, right and group. Four fields carry ExcelProperty annotations
 * with column names and indexes 0 to 3, all of type 1; the rest have none. Members are plain
 * accessors with no checks.
 */
package cn.com.nornerel.stmms.ms.marking.dto;

import cn.com.nornerel.stmms.ms.commons.utils.excel.ExcelProperty;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkRight;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.io.Serializable;

public class MarkerDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String loginName;
    private String password;
    /**
     * A primitive, so a new instance is disabled until setEnabled(true) is called.
     */
    private boolean enabled;
    private Long workId;
    /**
     * Held as a String, unlike the numeric workId.
     */
    private String markSubjectId;
    private MarkStage markStage;
    private Role role;

    /**
     * The annotated fields use indexes 0 to 3 in declaration order; a new annotated field needs an
     * index that is not already taken.
     */
    @ExcelProperty(name = "姓名", index = 0, type = 1)
    private String name;

    @ExcelProperty(name = "科目", index = 1, type = 1)
    private Subject subject;

    @ExcelProperty(name = "评卷权限", index = 2, type = 1)
    private MarkRight markRight;

    /**
     * The group id is text here even though other ids in this class are numeric.
     */
    @ExcelProperty(name = "分组", index = 3, type = 1)
    private String groupId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public MarkRight getMarkRight() {
        return markRight;
    }

    public void setMarkRight(MarkRight markRight) {
        this.markRight = markRight;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Long getWorkId() {
        return workId;
    }

    public void setWorkId(Long workId) {
        this.workId = workId;
    }

    public String getMarkSubjectId() {
        return markSubjectId;
    }

    public void setMarkSubjectId(String markSubjectId) {
        this.markSubjectId = markSubjectId;
    }

    public MarkStage getMarkStage() {
        return markStage;
    }

    public void setMarkStage(MarkStage markStage) {
        this.markStage = markStage;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
