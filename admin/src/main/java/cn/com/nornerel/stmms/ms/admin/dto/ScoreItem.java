/*
 * Holds one subject's result for a paper: the paper id, the subject both as a Subject value and as
 * a separate name string, a nullable Double score, and two image path strings for the full image
 * and the thumbnail. Each field is set on its own, and nothing keeps subject and subjectName in
 * step.
 */
package cn.com.nornerel.stmms.ms.admin.dto;

import cn.com.nornerel.stmms.ms.core.vo.Subject;

public class ScoreItem {

	private Long paperId;

	private String subjectName;

	private Double score;

	private Subject subject;

	private String imgSrc;

	private String thumbSrc;

	public Long getPaperId() {
		return paperId;
	}

	public void setPaperId(Long paperId) {
		this.paperId = paperId;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public String getImgSrc() {
		return imgSrc;
	}

	public void setImgSrc(String imgSrc) {
		this.imgSrc = imgSrc;
	}

	public String getThumbSrc() {
		return thumbSrc;
	}

	public void setThumbSrc(String thumbSrc) {
		this.thumbSrc = thumbSrc;
	}
}
