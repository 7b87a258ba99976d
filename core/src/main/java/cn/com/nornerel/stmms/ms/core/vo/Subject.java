/*
 * The subjects a work can mark, each with a display name returned by getName.
 */
package cn.com.nornerel.stmms.ms.core.vo;

public enum Subject {
	SX("速写"),
	SC("色彩"),
	SM("素描"),
	CUSTOM("自定义");

	private String name;

	private Subject(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
