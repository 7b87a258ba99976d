package cn.com.nornerel.stmms.ms.core.domain.user;

public enum Role {
	MARKER("评卷员"),
	MARK_LEADER("科组长"),
	ADMIN("管理员"),
	INSPECTOR("复评专家"),
	INSPECTION("纪检员"),
    COLLECTOR("采集员"),
	UPLOAD("图片客户端"),
	QC("质检员");

	private String name;
	private Role(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}

	public static Role findByName(String name) {
		for (Role r: Role.values())
			if (r.name.equals(name)) {
				return r;
			}
		return null;
	}
}
