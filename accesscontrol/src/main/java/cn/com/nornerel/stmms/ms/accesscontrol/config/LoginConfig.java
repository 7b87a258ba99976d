/*
 * Binds three groups of login settings from application properties into separate beans under the
 * "app.admin", "app.inspection" and "app.upload" prefixes. AuthApi and LoginInterceptor use the
 * admin group.
 */
package cn.com.nornerel.stmms.ms.accesscontrol.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LoginConfig {

	@Bean
	@ConfigurationProperties(prefix = "app.admin", ignoreUnknownFields = false)
	public AdminLoginConfig adminLoginConfig() {
		return new AdminLoginConfig();
	}

	@Bean
	@ConfigurationProperties(prefix = "app.inspection", ignoreUnknownFields = false)
	public InspectionLoginConfig inspectionLoginConfig() {
		return new InspectionLoginConfig();
	}

	@Bean
	@ConfigurationProperties(prefix = "app.upload", ignoreUnknownFields = false)
	public UploadLoginConfig uploadLoginConfig() {
		return new UploadLoginConfig();
	}
}
