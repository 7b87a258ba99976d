/*
 * JPA entity for one grading level of a work, holding its code, ordering value, score bounds,
 * weight, admitted or not-admitted type and two percentage-like values.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(indexes = { @Index(name = "idx_level_workId_code", columnList = "workId,code", unique = true) })
public class Level implements Serializable {

	public Level() {
	}

	// Unlike the no-argument constructor, which leaves pt and kdpt at 0, this one sets both to
	// 100.
	public Level(Long workId, String code, int levelValue, int maxScore, int minScore, LevelType levelType,
			Integer weight) {
		this.workId = workId;
		this.code = code;
		this.levelValue = levelValue;
		this.maxScore = maxScore;
		this.minScore = minScore;
		this.levelType = levelType;
		this.weight = weight;
		this.pt = 100;
		this.kdpt = 100;
	}

	private static final long serialVersionUID = -5290818783456310642L;

	@Id
	@GeneratedValue
	private Long id;

	private Long workId;

	public int getLevelValue() {
		return levelValue;
	}

	public void setLevelValue(int levelValue) {
		this.levelValue = levelValue;
	}

	public Long getWorkId() {
		return workId;
	}

	public void setWorkId(Long workId) {
		this.workId = workId;
	}

	@NotNull
	private String code;

	// Primitive, so it reads 0 when the column was never set rather than null.
	private int levelValue;

	@NotNull
	private Integer maxScore;

	@NotNull
	private Integer minScore;

	// Stored by ordinal, so inserting or reordering constants would change what existing rows
	// mean.
	public enum LevelType {
		UNADMIT, ADMITED
	};

	// Defaults to 1 for every new instance, whichever constructor is used.
	private int intervalScore = 1;

	@NotNull
	private Integer weight;

	@Enumerated(EnumType.ORDINAL)
	private LevelType levelType;

	// Free-form text; nothing in this class parses it.
	private String scoreList;

	private int pt = 0;

	private int kdpt = 0;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Integer getMaxScore() {
		return maxScore;
	}

	public void setMaxScore(Integer maxScore) {
		this.maxScore = maxScore;
	}

	public Integer getMinScore() {
		return minScore;
	}

	public void setMinScore(Integer minScore) {
		this.minScore = minScore;
	}

	public int getIntervalScore() {
		return intervalScore;
	}

	public void setIntervalScore(int intervalScore) {
		this.intervalScore = intervalScore;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public LevelType getLevelType() {
		return levelType;
	}

	public void setLevelType(LevelType levelType) {
		this.levelType = levelType;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getScoreList() {
		return scoreList;
	}

	public void setScoreList(String scoreList) {
		this.scoreList = scoreList;
	}

	public int getPt() {
		return pt;
	}

	public void setPt(int pt) {
		this.pt = pt;
	}

	public int getKdpt() {
		return kdpt;
	}

	public void setKdpt(int kdpt) {
		this.kdpt = kdpt;
	}

}
