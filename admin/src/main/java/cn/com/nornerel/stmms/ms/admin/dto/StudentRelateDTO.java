/*
 * Describes one student row, with exam number, name, related exam number, area name and code, exam
 * room and source, for spreadsheet handling through ExcelProperty. Annotated fields map to columns
 * 1 to 7 in declaration order, and every column uses the same type value. The id and workId fields
 * carry no ExcelProperty, so they stay out of the sheet and must be set in code.
 */
package cn.com.nornerel.stmms.ms.admin.dto;

import cn.com.nornerel.stmms.ms.commons.utils.excel.ExcelProperty;

import java.io.Serializable;

public class StudentRelateDTO implements Serializable {

	private static final long serialVersionUID = -4556126416794102992L;
	/**
	 * Not a sheet column, so a row built from a spreadsheet leaves this null until it is assigned.
	 */
	private Long id;
	/**
	 * The column indexes start at 1 here and rise by one per annotated field, so a new column
	 * needs an index that does not clash with 1 to 7.
	 */
	@ExcelProperty(index = 1, name = "准考证号", type = 2)
	private String examNumber;
	@ExcelProperty(index = 2, name = "姓名", type = 2)
	private String name;
	@ExcelProperty(index = 3, name = "关联考号", type = 2)
	private String relateExamNumber;
	@ExcelProperty(index = 4, name = "考区名称", type = 2)
	private String areaName;
	@ExcelProperty(index = 5, name = "考区代码", type = 2)
	private String areaCode;
	@ExcelProperty(index = 6, name = "考场", type = 2)
	private String examRoom;
	@ExcelProperty(index = 7, name = "生源地", type = 2)
	private String sourceName;
	/**
	 * Links the row to a work; it is not mapped to the sheet, so callers fill it from the request
	 * context.
	 */
	private Long workId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExamNumber() {
		return examNumber;
	}

	public void setExamNumber(String examNumber) {
		this.examNumber = examNumber;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public Long getWorkId() {
		return workId;
	}

	public void setWorkId(Long workId) {
		this.workId = workId;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getExamRoom() {
		return examRoom;
	}

	public void setExamRoom(String examRoom) {
		this.examRoom = examRoom;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getRelateExamNumber() {
		return relateExamNumber;
	}

	public void setRelateExamNumber(String relateExamNumber) {
		this.relateExamNumber = relateExamNumber;
	}

}
