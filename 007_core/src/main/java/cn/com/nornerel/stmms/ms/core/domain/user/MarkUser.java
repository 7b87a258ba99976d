package cn.com.nornerel.stmms.ms.core.domain.user;

import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.Random;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

@Entity
public class MarkUser extends AbstractUser {

	private static final long serialVersionUID = -8261921661291192687L;

	@Enumerated(EnumType.STRING)
	private Subject subject;

	@NotNull
	private Long workId;

	@Enumerated(EnumType.STRING)
	private Role role;

	private Long groupId;

	private MarkRight markRight;

	@Column(name = "inspect_sc")
	private Boolean inspectSC;

	@Column(name = "inspect_sm")
	private Boolean inspectSM;

	@Column(name = "inspect_sx")
	private Boolean inspectSX;

	private Double weight;

	// 一键分档
	private boolean oneClickLevel;

	private boolean standardVolume;

	private boolean levelCallback;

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

	public MarkUser(String loginName, String password, Long workId, Subject subject, String name, Role role, Double weight) {
		super(loginName, password);
		this.workId = workId;
		this.subject = subject;
		this.setName(name);
		this.role = role;
		this.weight = weight;
	}

	public MarkUser() {
		// 设置默认密码
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			Random ran = new Random();
			int x = ran.nextInt(9);
			sb.append(x);
		}
		this.setPassword("123456");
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

	public Boolean getInspectSC() {
		return inspectSC;
	}

	public void setInspectSC(Boolean inspectSC) {
		this.inspectSC = inspectSC;
	}

	public Boolean getInspectSM() {
		return inspectSM;
	}

	public void setInspectSM(Boolean inspectSM) {
		this.inspectSM = inspectSM;
	}

	public Boolean getInspectSX() {
		return inspectSX;
	}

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

	private Integer displayCount;

	public Integer getDisplayCount() {
		return displayCount;
	}

	public void setDisplayCount(Integer displayCount) {
		this.displayCount = displayCount;
	}

	private Boolean defaultAccount;

	public Boolean getDefaultAccount() {
		return defaultAccount;
	}

	public void setDefaultAccount(Boolean isDefaultAccount) {
		this.defaultAccount = isDefaultAccount;
	}
}
