/*
 * Holds a login name and password as two plain strings with getters and setters; both stay null
 * until a caller sets them.
 */
package cn.com.nornerel.stmms.ms.accesscontrol.config;

public class UploadLoginConfig {

	private String loginName;

	private String password;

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
}
