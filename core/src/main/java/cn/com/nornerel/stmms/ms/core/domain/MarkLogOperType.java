/*
 * Enumerates the kinds of marking-log operations, each with a numeric id and a Chinese display
 * name. convertToId maps a display name to its id, and convertToName maps an id back to its name.
 * In both methods, any input they don't recognise falls back to CRITERION_PAPER_SET. listTypes
 * builds the list of id, constant-name and display-name maps that is offered as a selectable
 * subset.
 */
package cn.com.nornerel.stmms.ms.core.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum MarkLogOperType {

	LEVEL(1, "分档"), 
	SCORE(2, "打分"), 
	ONCE_LEVEl(3, "回评分档"),
	ONCE_SCORE(4, "回评打分"),
	CALLBACK_LEVEl(5, "建议档位打回"),
	CALLBACK_ONCE_LEVEL(6, "档位打回回评"), 
	ONE_CLICK_LEVEl(7, "一键定档"), 
	CRITERION_PAPER_SET(8, "标准卷设置"), 
	COLLECT(9, "采集"), 
	SYSTEM_CALLBACK_LEVEl(10, "系统自动打回"),
	REEVALUATION_LEVEl(11, "重评"),
	HANDLE_LEVEl(12, "手动打回"),
	LEVEl_DIFFERENCE(13, "档位落差"),
	LEVEl_DEVIATION(14, "档位偏差"),
	CHANGE_LEVEL_APPLY(15, "改档申请"),
	CHANGE_LEVEL_AGREE(16, "改档同意"),
	CHANGE_LEVEL(17, "改档打档"),
	CHANGE_SCORE(18, "改档打分");

	/**
	 * Read directly by the lookup methods below, so setId or setName on a constant changes what
	 * they match for every caller.
	 */
	private int id;

	private String name;

	private MarkLogOperType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Trims the input and compares it with each display name in turn, so " 打分 " returns 2. A null
	 * value throws NullPointerException. Any unmatched text returns 8, the CRITERION_PAPER_SET id,
	 * which is also how that constant's own name is resolved. A new constant therefore needs its
	 * own branch here, or its name will silently map to 8.
	 */
	public static int convertToId(String value) {
		if (value.trim().equals(LEVEL.name)) {
			return LEVEL.getId();
		}
		if (value.trim().equals(SCORE.name)) {
			return SCORE.getId();
		}
		if (value.trim().equals(ONCE_LEVEl.name)) {
			return ONCE_LEVEl.getId();
		}
		if (value.trim().equals(ONCE_SCORE.name)) {
			return ONCE_SCORE.getId();
		}
		if (value.trim().equals(CALLBACK_LEVEl.name)) {
			return CALLBACK_LEVEl.getId();
		}
		if (value.trim().equals(CALLBACK_ONCE_LEVEL.name)) {
			return CALLBACK_ONCE_LEVEL.getId();
		}
		if (value.trim().equals(ONE_CLICK_LEVEl.name)) {
			return ONE_CLICK_LEVEl.getId();
		}
		if (value.trim().equals(COLLECT.name)) {
			return COLLECT.getId();
		}
		if (value.trim().equals(SYSTEM_CALLBACK_LEVEl.name)) {
			return SYSTEM_CALLBACK_LEVEl.getId();
		}
		if (value.trim().equals(REEVALUATION_LEVEl.name)) {
			return REEVALUATION_LEVEl.getId();
		}
		if (value.trim().equals(HANDLE_LEVEl.name)) {
			return HANDLE_LEVEl.getId();
		}
		if (value.trim().equals(LEVEl_DIFFERENCE.name)) {
			return LEVEl_DIFFERENCE.getId();
		}
		if (value.trim().equals(LEVEl_DEVIATION.name)) {
			return LEVEl_DEVIATION.getId();
		}
		if (value.trim().equals(CHANGE_LEVEL_APPLY.name)) {
			return CHANGE_LEVEL_APPLY.getId();
		}
		if (value.trim().equals(CHANGE_LEVEL_AGREE.name)) {
			return CHANGE_LEVEL_AGREE.getId();
		}
		if (value.trim().equals(CHANGE_LEVEL.name)) {
			return CHANGE_LEVEL.getId();
		}
		if (value.trim().equals(CHANGE_SCORE.name)) {
			return CHANGE_SCORE.getId();
		}
		return CRITERION_PAPER_SET.getId();
	}

	/**
	 * Mirrors convertToId: ids 1 to 7 and 9 to 18 return their own names, while 8 and any unknown
	 * id, such as 0 or 99, return the CRITERION_PAPER_SET name.
	 */
	public static String convertToName(int id) {
		if (id == LEVEL.getId()) {
			return LEVEL.name;
		}
		if (id == SCORE.getId()) {
			return SCORE.name;
		}
		if (id == ONCE_LEVEl.getId()) {
			return ONCE_LEVEl.name;
		}
		if (id == ONCE_SCORE.getId()) {
			return ONCE_SCORE.name;
		}
		if (id == CALLBACK_LEVEl.getId()) {
			return CALLBACK_LEVEl.name;
		}
		if (id == CALLBACK_ONCE_LEVEL.getId()) {
			return CALLBACK_ONCE_LEVEL.name;
		}
		if (id == ONE_CLICK_LEVEl.getId()) {
			return ONE_CLICK_LEVEl.name;
		}
		if (id == COLLECT.getId()) {
			return COLLECT.name;
		}
		if (id == SYSTEM_CALLBACK_LEVEl.getId()) {
			return SYSTEM_CALLBACK_LEVEl.name;
		}
		if (id == REEVALUATION_LEVEl.getId()) {
			return REEVALUATION_LEVEl.name;
		}
		if (id == HANDLE_LEVEl.getId()) {
			return HANDLE_LEVEl.name;
		}
		if (id == LEVEl_DIFFERENCE.getId()) {
			return LEVEl_DIFFERENCE.name;
		}
		if (id == LEVEl_DEVIATION.getId()) {
			return LEVEl_DEVIATION.name;
		}
		if (id == CHANGE_LEVEL_APPLY.getId()) {
			return CHANGE_LEVEL_APPLY.name;
		}
		if (id == CHANGE_LEVEL_AGREE.getId()) {
			return CHANGE_LEVEL_AGREE.name;
		}
		if (id == CHANGE_LEVEL.getId()) {
			return CHANGE_LEVEL.name;
		}
		if (id == CHANGE_SCORE.getId()) {
			return CHANGE_SCORE.name;
		}
		return CRITERION_PAPER_SET.name;
	}

	/**
	 * Returns maps only for the twelve ids listed in ints. CALLBACK_ONCE_LEVEL, COLLECT,
	 * REEVALUATION_LEVEl, HANDLE_LEVEl, LEVEl_DIFFERENCE and LEVEl_DEVIATION are left out.
	 */
	public static List<Map> listTypes() {
		MarkLogOperType[] values = MarkLogOperType.values();
		Integer[] ints = { LEVEL.getId(), SCORE.getId(), ONCE_LEVEl.getId(), ONCE_SCORE.getId(),
				CRITERION_PAPER_SET.getId(), ONE_CLICK_LEVEl.getId(), SYSTEM_CALLBACK_LEVEl.getId(), CALLBACK_LEVEl.getId(),
				CHANGE_LEVEL_APPLY.getId(), CHANGE_LEVEL_AGREE.getId(), CHANGE_LEVEL.getId(), CHANGE_SCORE.getId() };
		List<Integer> intList = Arrays.asList(ints);
		List<Map> list = new ArrayList<Map>();
		// The output follows declaration order, not the order of ints, so CRITERION_PAPER_SET (8)
		// appears after ONE_CLICK_LEVEl (7).
		for (MarkLogOperType value : values) {
			if (intList.contains(value.getId())) {
				Map map = new HashMap();
				map.put("id", value.getId());
				// "type" holds the constant name, such as ONCE_SCORE, and "name" holds the display
				// name.
				map.put("type", value.name());
				map.put("name", value.getName());
				list.add(map);
			}
		}
		return list;
	}
}
