/*
 * Puts one login interceptor in front of every path under /api/, except a fixed list of login,
 * exam, upload, file, level and collection endpoints.
 */
package cn.com.nornerel.stmms.ms.accesscontrol.config;

import cn.com.nornerel.stmms.ms.accesscontrol.LoginInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class WebConfig extends WebMvcConfigurerAdapter {

	@Bean
	public LoginInterceptor loginInterceptor() {
		return new LoginInterceptor();
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// 采集客户端不经网页会话调用的接口不拦截
		registry.addInterceptor(loginInterceptor()).addPathPatterns("/api/**").excludePathPatterns("/api/login",
				"/api/user/login", "/api/exam/**", "/api/upload/**", "/api/file/**", "/api/subject/collect-config",
				"/api/level/*", "/api/marklog/saveCollectLog");
	}
}
