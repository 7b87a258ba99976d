/*
 * Holds optional student search filters and turns them into a JPA Specification for Student, on
 * top of the paging and sorting settings it inherits. Callers set any mix of fields through the
 * setters, then call getSpecification. That call reads the current field values each time the
 * returned lambda runs, and joins the set filters with AND.
 */
package cn.com.nornerel.stmms.ms.core.specification;

import cn.com.nornerel.stmms.ms.commons.utils.specification.PagingAndSortingSpecification;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.criteria.Predicate;

import org.springframework.data.jpa.domain.Specification;

/**
 * 考生查询筛选条件
 */
public class StudentSpecification extends PagingAndSortingSpecification {

	private String workId;

	private String areaCode;

	private String examNumber;

	private String studentName;

	private String uploadStatus;
	
	/**
	 * One field backs two accessor pairs, getAbsent/setAbsent and getIsAbsent/setIsAbsent, so a
	 * value set through either pair is seen by both.
	 */
	private Boolean isAbsent;

	/**
	 * Bound on the entity's examNumber; startNumber and endNumber work together in
	 * getSpecification.
	 */
	private Long startNumber;

	private Long endNumber;

	private Boolean upload;

	private String subject;

	private String school;

	private String examRoom;
	
	

	public Boolean getAbsent() {
		return isAbsent;
	}

	public void setAbsent(Boolean isAbsent) {
		this.isAbsent = isAbsent;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Long getStartNumber() {
		return startNumber;
	}

	public void setStartNumber(Long startNumber) {
		this.startNumber = startNumber;
	}

	public Long getEndNumber() {
		return endNumber;
	}

	public void setEndNumber(Long endNumber) {
		this.endNumber = endNumber;
	}

	public Boolean getUpload() {
		return upload;
	}

	public void setUpload(Boolean upload) {
		this.upload = upload;
	}

	public String getWorkId() {
		return workId;
	}

	public void setWorkId(String workId) {
		this.workId = workId;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String name) {
		this.studentName = name;
	}

	public String getExamNumber() {
		return examNumber;
	}

	public void setExamNumber(String examNumber) {
		this.examNumber = examNumber;
	}

	public Boolean getIsAbsent() {
		return isAbsent;
	}

	public void setIsAbsent(Boolean isAbsent) {
		this.isAbsent = isAbsent;
	}
	
	public String getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(String uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}
	
	public String getExamRoom() {
		return examRoom;
	}

	public void setExamRoom(String examRoom) {
		this.examRoom = examRoom;
	}



	/**
	 * Builds a predicate list inside the lambda. A null field adds no predicate, and so does an
	 * empty string for areaCode, school and examRoom.
	 */
	public Specification<Student> getSpecification() {

		return (root, query, cb) -> {
			List<Predicate> predicates = new ArrayList<>();
			// Added on every query: only rows whose test column equals the string form of
			// TrialEnum.DEFAULT's id can match, whatever else is set.
			predicates.add(cb.equal(root.get("test"), String.valueOf(TrialEnum.DEFAULT.getId())));

			if (getStudentName() != null) {
				// Substring match. An empty name is not skipped and yields "%%", which matches any
				// non-null name.
				predicates.add(cb.like(root.get("name"), "%" + getStudentName() + "%"));
			}
			if (getWorkId() != null) {
				predicates.add(cb.equal(root.get("workId"), getWorkId()));
			}
			if (getAreaCode() != null && !getAreaCode().isEmpty()) {
				predicates.add(cb.equal(root.get("areaCode"), getAreaCode()));
			}

			if (getIsAbsent() != null) {
				predicates.add(cb.equal(root.get("isAbsent"), getIsAbsent()));
			}

			// With both bounds, for example 100 and 200, this is an inclusive range from 100 to
			// 200. With only one bound, it becomes an exact match on that value.
			if ((startNumber != null) && (endNumber != null)) {
				predicates.add(cb.between(root.get("examNumber"), this.startNumber, this.endNumber));
			} else if (startNumber != null) {
				predicates.add(cb.equal(root.get("examNumber"), this.startNumber));
			} else if (endNumber != null) {
				predicates.add(cb.equal(root.get("examNumber"), this.endNumber));
			}

			// 指定科目时按该科目的上传状态匹配，否则要求所有科目状态一致
			if (getUpload() != null && getUpload() == false) {
				// With a subject such as SX and upload false, uploadStatus must contain "SX:0".
				// Without a subject, the whole status string must equal the fixed all-subjects
				// value.
				if (Objects.nonNull(getSubject())) {
					predicates.add(cb.like(root.get("uploadStatus"), "%" + getSubject() + ":0%"));
				} else {
					predicates.add(cb.equal(root.get("uploadStatus"), "SX:0,SC:0,SM:0"));
				}
			} else if (getUpload() != null && getUpload() == true) {
				if (Objects.nonNull(getSubject())) {
					predicates.add(cb.like(root.get("uploadStatus"), "%" + getSubject() + ":1%"));
				} else {
					predicates.add(cb.equal(root.get("uploadStatus"), "SX:1,SC:1,SM:1"));
				}
			}
			
			if (getSchool() != null && !getSchool().isEmpty()) {
				predicates.add(cb.equal(root.get("school"), getSchool()));
			}
			if (getExamRoom() != null && !getExamRoom().isEmpty()) {
				predicates.add(cb.equal(root.get("examRoom"), getExamRoom()));
			}
			
			

			// With no optional filters set, this holds only the test predicate.
			return cb.and(predicates.toArray(new Predicate[predicates.size()]));
		};
	}
}
