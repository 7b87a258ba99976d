/*
 * Carries one collection-log row for spreadsheet export as eight text fields, each annotated with
 * its column header and a column index from 0 to 7 in declaration order.
 */
package cn.com.nornerel.stmms.ms.admin.dto;

import cn.com.nornerel.stmms.ms.commons.utils.excel.ExcelProperty;

public class MarkLogCollectDTO {

	/**
	 * Every field uses type 1 in its annotation. The column position comes from the index value,
	 * not from where the field is declared.
	 */
	@ExcelProperty(name = "工作", index = 0, type = 1)
	private String workName;

	@ExcelProperty(name = "采集员", index = 1, type = 1)
	private String createUserName;

	@ExcelProperty(name = "科目", index = 2, type = 1)
	private String subject;

	/**
	 * Because the exam number is held as text, any leading zeros in it are kept.
	 */
	@ExcelProperty(name = "准考证号", index = 3, type = 1)
	private String examNumber;

	@ExcelProperty(name = "学生姓名", index = 4, type = 1)
	private String studentName;

	@ExcelProperty(name = "备注", index = 5, type = 1)
	private String remark;

	/**
	 * Times are held as text, so whatever format the caller chooses reaches the row unchanged; no
	 * date handling happens in this class.
	 */
	@ExcelProperty(name = "采集时间", index = 6, type = 1)
	private String createTime;

	@ExcelProperty(name = "登录时间", index = 7, type = 1)
	private String loginTime;

	public String getWorkName() {
		return workName;
	}

	public void setWorkName(String workName) {
		this.workName = workName;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getExamNumber() {
		return examNumber;
	}

	public void setExamNumber(String examNumber) {
		this.examNumber = examNumber;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}
}
