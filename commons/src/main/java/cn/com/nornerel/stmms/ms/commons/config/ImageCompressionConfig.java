/*
 * Binds image compression limits from keys under sys.image-compression, so min-with and min-height
 * override the defaults of 1200 and 850.
 */
package cn.com.nornerel.stmms.ms.commons.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "sys.image-compression")
public class ImageCompressionConfig {

	// 最小宽度（横图），竖图时与高度交换
	private int minWith = 1200;

	// 最小高度
	private int minHeight = 850;

	// 压缩百分比 1-100
	private Integer percent;

	public int getMinWith() {
		return minWith;
	}

	public void setMinWith(int minWith) {
		this.minWith = minWith;
	}

	public int getMinHeight() {
		return minHeight;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	/**
	 * Returns null when no percent key is configured because, unlike the two sizes, this field has
	 * no default.
	 */
	public Integer getPercent() {
		return percent;
	}

	public void setPercent(Integer percent) {
		this.percent = percent;
	}

}
