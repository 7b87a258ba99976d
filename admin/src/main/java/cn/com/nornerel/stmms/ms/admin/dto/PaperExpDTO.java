/*
 * Three text columns (name, exam number and subject, at indexes 0 to 2) are set once through the
 * constructor; with no setters and no no-argument constructor, each row must be built whole.
 */
package cn.com.nornerel.stmms.ms.admin.dto;

import cn.com.nornerel.stmms.ms.commons.utils.excel.ExcelProperty;

/**
 * 错误试卷（图片文件缺失）导出
 */
public class PaperExpDTO {

	@ExcelProperty(name = "姓名", index = 0, type = 1)
	private String studentName;

	@ExcelProperty(name = "准考证号", index = 1, type = 1)
	private String examNumber;

	@ExcelProperty(name = "科目", index = 2, type = 1)
	private String subjectName;

	public PaperExpDTO(String studentName, String examNumber, String subjectName) {
		this.studentName = studentName;
		this.examNumber = examNumber;
		this.subjectName = subjectName;
	}

	public String getStudentName() {
		return studentName;
	}

	public String getExamNumber() {
		return examNumber;
	}

	public String getSubjectName() {
		return subjectName;
	}
}
