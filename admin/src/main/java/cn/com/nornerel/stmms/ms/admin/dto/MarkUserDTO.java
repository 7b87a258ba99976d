/*
 * Carries one marking-account row as six annotated text columns, with no logic and no defaults
 * beyond null.
 */
package cn.com.nornerel.stmms.ms.admin.dto;

import cn.com.nornerel.stmms.ms.commons.utils.excel.ExcelProperty;

public class MarkUserDTO {

	/**
	 * Indexes follow declaration order, so column 0 is the login name and column 5 is the right
	 * name.
	 */
	@ExcelProperty(name = "登录名", index = 0, type = 1)
	private String loginName;

	@ExcelProperty(name = "姓名", index = 1, type = 1)
	private String name;

	@ExcelProperty(name = "密码", index = 2, type = 1)
	private String password;

	/**
	 * Subject, role and right are held as display text rather than domain types, so no conversion
	 * to enums or ids happens in this class.
	 */
	@ExcelProperty(name = "科目", index = 3, type = 1)
	private String subjectName;

	@ExcelProperty(name = "角色", index = 4, type = 1)
	private String roleName;

	@ExcelProperty(name = "权限", index = 5, type = 1)
	private String markRightName;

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

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getMarkRightName() {
		return markRightName;
	}

	public void setMarkRightName(String markRightName) {
		this.markRightName = markRightName;
	}
}
