/*
 * Binds batched scoring settings from keys under sys.score.
 */
package cn.com.nornerel.stmms.ms.commons.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "sys.score")
public class ScoreConfig {

	// 是否分批发布打分任务
	private boolean enable;

	// 第一批打分排除的档位
	private List<String> exclude = new ArrayList<>();

	// 第二批发布方式
	private String taskSort;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * Starts as an empty list, so when the key is absent there are no exclusions rather than a
	 * null.
	 */
	public List<String> getExclude() {
		return exclude;
	}

	public void setExclude(List<String> exclude) {
		this.exclude = exclude;
	}

	/**
	 * Null when sys.score.task-sort is absent, since there is no default.
	 */
	public String getTaskSort() {
		return taskSort;
	}

	public void setTaskSort(String taskSort) {
		this.taskSort = taskSort;
	}

}
