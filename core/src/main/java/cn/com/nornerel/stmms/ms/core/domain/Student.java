/*
 * JPA entity for a student within a work, holding names, exam number, area, room, school, absence
 * flag, trial marker and an upload-status string. The table indexes name and examNumber separately
 * and neither index is unique, so the same exam number may appear in several rows, for example
 * across works. The full constructor copies the exam number into relateExamNumber. It leaves
 * isAbsent false and uploadStatus at its initial value, and the generated id stays null until the
 * row is saved.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(indexes = { @Index(name = "idx_student_name", columnList = "name"), @Index(name = "idx_student_exam_number", columnList = "examNumber") })
public class Student implements Serializable {

	private static final long serialVersionUID = -8190655998628521750L;

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	private String sourceName;

	private String examNumber;

	private String areaCode;
	
	private String areaName;

	private Long workId;

	// Hibernate-style accessors for this field are isAbsent and setAbsent, not isIsAbsent.
	private boolean isAbsent = false;

	private String examRoom;

	// A comma-separated list of key:value pairs, with every value starting at 0 for each new
	// instance from either constructor.
	private String uploadStatus = "SX:0,SC:0,SM:0";

	// Mapped to column is_test, like MarkSubject's field, but stored here as a String, not an int.
	@Basic
	@Column(name = "is_test")
	private String test;
	
	// Starts equal to examNumber when built with the full constructor; setExamNumber later does
	// not update it.
	private String relateExamNumber;
	
	//学校
	private String school;
	

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public String getTest() {
		return test;
	}

	public void setTest(String test) {
		this.test = test;
	}

	// The argument order differs from the field order: areaName comes before areaCode, and
	// sourceName and test come after examRoom, so swapped strings will compile without error.
	public Student(String name, String examNumber, String areaName, String areaCode, Long workId, String examRoom,
			String sourceName, String test,String school) {
		this.name = name;
		this.examNumber = examNumber;
		this.areaName = areaName;
		this.areaCode = areaCode;
		this.workId = workId;
		this.examRoom = examRoom;
		this.sourceName = sourceName;
		this.test = test;
		this.relateExamNumber = examNumber;
		this.school = school;
	}

	public Student() {
	}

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

	public String getExamRoom() {
		return examRoom;
	}

	public void setExamRoom(String examRoom) {
		this.examRoom = examRoom;
	}

	public boolean isAbsent() {
		return isAbsent;
	}

	public void setAbsent(boolean isAbsent) {
		this.isAbsent = isAbsent;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(String uploadStatus) {
		this.uploadStatus = uploadStatus;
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

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

}
