/*
 * Groups one student's identity fields with a list of per-subject score items. The list starts
 * empty, and getScoreItems returns that same list, so with no setter callers add items through the
 * getter.
 */
package cn.com.nornerel.stmms.ms.admin.dto;

import java.util.ArrayList;
import java.util.List;

public class ScoreCheckDTO {

	private Long id;

	private String name;

	private String areaName;

	private String examRoom;

	private String examNumber;

	private List<ScoreItem> scoreItems = new ArrayList<>();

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

	public String getExamNumber() {
		return examNumber;
	}

	public void setExamNumber(String examNumber) {
		this.examNumber = examNumber;
	}

	public List<ScoreItem> getScoreItems() {
		return scoreItems;
	}
}
