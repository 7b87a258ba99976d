/*
 * Holds one row of the one-click level export: subject, sequence number, exam number, original
 * level and level after review, in columns 0 to 4 with type 1.
 */
package cn.com.nornerel.stmms.ms.admin.dto;

import cn.com.nornerel.stmms.ms.commons.utils.excel.ExcelProperty;

public class OneClickExpDTO {
	
	@ExcelProperty(name = "科目", index = 0, type = 1)
	private String subject;
	
	/**
	 * Boxed Integer, so an unset sequence number stays null.
	 */
	@ExcelProperty(name = "序号", index = 1, type = 1)
	private Integer seqNo;

	@ExcelProperty(name = "考号", index = 2, type = 1)
	private String examNumber;
	
	@ExcelProperty(name = "原档位", index = 3, type = 1)
	private String originLevel;

	/**
	 * Holds the level after review. It pairs with originLevel, which holds the level before.
	 */
	@ExcelProperty(name = "复审后档位", index = 4, type = 1)
	private String level;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Integer getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(Integer seqNo) {
		this.seqNo = seqNo;
	}

	public String getExamNumber() {
		return examNumber;
	}

	public void setExamNumber(String examNumber) {
		this.examNumber = examNumber;
	}

	public String getOriginLevel() {
		return originLevel;
	}

	public void setOriginLevel(String originLevel) {
		this.originLevel = originLevel;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}
	
}
