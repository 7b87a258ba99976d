/*
 * Binds the single autoCallback switch from properties under sys.level; it stays false when unset,
 * and any unknown key under that prefix makes binding fail.
 */
package cn.com.nornerel.stmms.ms.commons.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "sys.level", ignoreUnknownFields = false)
public class LevelConfig {

	private boolean autoCallback;

	public boolean isAutoCallback() {
		return autoCallback;
	}

	public void setAutoCallback(boolean autoCallback) {
		this.autoCallback = autoCallback;
	}

	
	
	


}
