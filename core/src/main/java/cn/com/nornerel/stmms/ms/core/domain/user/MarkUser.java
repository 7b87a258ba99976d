/*
 * Models a persisted user of the marking system, bound to one workId and organization and carrying
 * subject, role, group, marking weight, display count and several permission flags. The
 * no-argument constructor gives a new user a random six-digit password, while the full constructor
 * takes the password given; every other field is read and written only through plain getters and
 * setters.
 */
package cn.com.nornerel.stmms.ms.core.domain.user;

import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.security.SecureRandom;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

@Entity
public class MarkUser extends AbstractUser {

    private static final long serialVersionUID = -8261921661291192687L;

    // 科目
    @Enumerated(EnumType.STRING)
    private Subject subject;

    // 任务
    @NotNull
    private Long workId;

    //机构
    @NotNull
    private Long organizationId;

    // 角色
    @Enumerated(EnumType.STRING)
    private Role role;

    // 组编号

    private Long groupId;

    // 阅卷权限
    private MarkRight markRight;

    // 复评SC权限
    @Column(name = "inspect_sc")
    private Boolean inspectSC;

    // 复评SM权限
    @Column(name = "inspect_sm")
    private Boolean inspectSM;

    // 复评SX权限
    @Column(name = "inspect_sx")
    private Boolean inspectSX;

    // 阅卷权重
    private Double weight;

    // 一键定级权限
    private boolean oneClickLevel;

    // 标准卷权限
    private boolean standardVolume;

    // 定级回调
    private boolean levelCallback;

    /**
     * levelCallback, oneClickLevel and standardVolume are primitive booleans that read false until
     * set, whereas the inspect flags and defaultAccount are Boolean wrappers and may be null, so
     * callers unboxing them must check first.
     */
    public boolean getLevelCallback() {
        return levelCallback;
    }

    public void setLevelCallback(boolean levelCallback) {
        this.levelCallback = levelCallback;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public boolean getOneClickLevel() {
        return oneClickLevel;
    }

    public void setOneClickLevel(boolean oneClickLevel) {
        this.oneClickLevel = oneClickLevel;
    }

    //展示张数
    private Integer displayCount;
    //默认账号
    private Boolean defaultAccount;

    // 老师还是管理员
    private String userType;

    public MarkUser(String loginName, String password, Long workId, Subject subject, String name, Role role,
        Double weight) {
        super(loginName, password);
        this.workId = workId;
        this.subject = subject;
        // The display name goes through the inherited setter, since the superclass call takes only
        // login name and password.
        this.setName(name);
        this.role = role;
        this.weight = weight;
    }

    /**
     * 用户默认密码为六位数
     */
    public MarkUser() {
        // Six calls to nextInt(10) each yield one digit 0 to 9 appended in order, so draws 0, 4,
        // 9, 1, 1, 7 give "049117"; as a String it keeps leading zeros and has 1,000,000 possible
        // values.
        StringBuilder sb = new StringBuilder();
        // SecureRandom draws the digits because the result serves as a password.
        SecureRandom ran = new SecureRandom();
        // 由于密码只需要六位 所以循环6次
        for (int i = 0; i < 6; i++) {
            int x = ran.nextInt(10);
            sb.append(x);
        }
        this.setPassword(sb.toString());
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

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public MarkRight getMarkRight() {
        return markRight;
    }

    public void setMarkRight(MarkRight markRight) {
        this.markRight = markRight;
    }

    /**
     * @return the inspectSC
     */
    public Boolean getInspectSC() {
        return inspectSC;
    }

    /**
     * @param inspectSC the inspectSC to set
     */
    public void setInspectSC(Boolean inspectSC) {
        this.inspectSC = inspectSC;
    }

    /**
     * @return the inspectSM
     */
    public Boolean getInspectSM() {
        return inspectSM;
    }

    /**
     * @param inspectSM the inspectSM to set
     */
    public void setInspectSM(Boolean inspectSM) {
        this.inspectSM = inspectSM;
    }

    /**
     * @return the inspectSX
     */
    public Boolean getInspectSX() {
        return inspectSX;
    }

    /**
     * @param inspectSX the inspectSX to set
     */
    public void setInspectSX(Boolean inspectSX) {
        this.inspectSX = inspectSX;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public boolean getStandardVolume() {
        return standardVolume;
    }

    public void setStandardVolume(boolean standardVolume) {
        this.standardVolume = standardVolume;
    }

    /**
     * @return the displayCount
     */
    public Integer getDisplayCount() {
        return displayCount;
    }

    /**
     * @param displayCount the displayCount to set
     */
    public void setDisplayCount(Integer displayCount) {
        this.displayCount = displayCount;
    }

    public Boolean getDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(Boolean defaultAccount) {
        this.defaultAccount = defaultAccount;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * A free String, not a Role, so nothing here limits which values it takes.
     */
    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
