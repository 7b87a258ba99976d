/*
 * Holds one export row giving the paper count for one area and subject, in four columns with type
 * 1.
 */
package cn.com.nornerel.stmms.ms.admin.dto;

import cn.com.nornerel.stmms.ms.commons.utils.excel.ExcelProperty;

public class PaperCounter {
	
	/**
	 * Area name has index 1 and area code index 0, the reverse of their declaration order. Only
	 * this column sets a width of 50.
	 */
	@ExcelProperty(name = "考区名", index = 1,width=50, type = 1)
	private String areaName;
	
	
	@ExcelProperty(name = "考区代码", index = 0, type = 1)
	private String areaCode;

	/**
	 * The field is named questionName but carries the subject-name header.
	 */
	@ExcelProperty(name = "科目名", index = 2, type = 1)
	private String questionName;
	
	/**
	 * Primitive long, so it reads 0 until set.
	 */
	@ExcelProperty(name = "试卷数量", index = 3, type = 1)
	private long paperCount;

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	
	public long getPaperCount() {
		return paperCount;
	}

	public void setPaperCount(long paperCount) {
		this.paperCount = paperCount;
	}

	public String getQuestionName() {
		return questionName;
	}

	public void setQuestionName(String questionName) {
		this.questionName = questionName;
	}
	
	
}
