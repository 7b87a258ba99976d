/*
 * Lists the user roles, each with a Chinese display name, and maps a display name back to its
 * role.
 */
package cn.com.nornerel.stmms.ms.core.domain.user;

public enum Role {

	MARKER("评卷员"), 
	MARK_LEADER("科组长"), 
	ADMIN("管理员"), 
	INSPECTOR("复评专家"), 
	INSPECTION("纪检员"),
	COLLECTOR("采集员"),
	UPLOAD("图片客户端"),
	QC("质检员"),
	SUPER_ADMIN("超级管理员");
	private String name;

	private Role(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * 根据角色名称查询角色
	* @Title：findByName 
	* @param name 角色名称（中文）
	* @return Role    返回类型 
	 */
	public static Role findByName(String name) {
		for (Role role : values()) {
			if (role.name.equals(name)) {
				return role;
			}
		}
		// Returns null when no display name matches, including for a null argument.
		return null;
	}
}
