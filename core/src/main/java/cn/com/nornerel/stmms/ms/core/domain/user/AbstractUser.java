/*
 * Supplies the shared user columns (a generated id, unique login name, password, display name,
 * enabled flag, session id and password change count) to every entity class that extends it. As a
 * mapped superclass it has no table of its own.
 */
package cn.com.nornerel.stmms.ms.core.domain.user;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class AbstractUser implements Serializable {

	private static final long serialVersionUID = 1466931021462218546L;

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Unique within the table of each subclass, so two users of the same subclass cannot share a
	 * login name.
	 */
	@Column(unique = true)
	private String loginName;

	private String password;

	private String name;

	/**
	 * New users start enabled, and neither constructor changes that.
	 */
	private boolean enabled = true;

	private String sessionId;

	// 密码修改次数
	private int pwChangedCount;

	public AbstractUser() {
	}

	/**
	 * Sets only the login name and password; name and sessionId stay null and pwChangedCount stays
	 * 0.
	 */
	public AbstractUser(String loginName, String password) {
		this.loginName = loginName;
		this.password = password;
	}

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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getPwChangedCount() {
		return pwChangedCount;
	}

	public void setPwChangedCount(int pwChangedCount) {
		this.pwChangedCount = pwChangedCount;
	}
}
