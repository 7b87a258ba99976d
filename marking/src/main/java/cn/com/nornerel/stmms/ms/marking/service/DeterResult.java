/*
 * Pairs the level code chosen by DetermineLevelService.determine with whether that code came from
 * a majority vote or a weighted average.
 */
package cn.com.nornerel.stmms.ms.marking.service;

class DeterResult {

	/**
	 * A level code: the winning task result, or the code of the level matched by the weighted
	 * average.
	 */
	private String result;
	private DetermineLevelService.DeterType deterType;

	public DeterResult(String result, DetermineLevelService.DeterType deterType) {
		this.result = result;
		this.deterType = deterType;
	}

	// getter and setter

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public DetermineLevelService.DeterType getDeterType() {
		return deterType;
	}

	public void setDeterType(DetermineLevelService.DeterType deterType) {
		this.deterType = deterType;
	}
}
