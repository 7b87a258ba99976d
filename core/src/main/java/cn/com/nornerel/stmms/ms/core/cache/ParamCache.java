/*
 * Keeps every ParamSetting row in memory keyed by its work id, so settings can be read without a
 * database query. Spring calls init once after the repository is injected, and destroy clears the
 * map on shutdown. Until init has run, the map is empty. Because the map and resetParam are
 * static, code can read or update entries without holding the bean.
 */
package cn.com.nornerel.stmms.ms.core.cache;

import cn.com.nornerel.stmms.ms.core.domain.ParamSetting;
import cn.com.nornerel.stmms.ms.core.repository.ParamSettingRepo;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ParamCache {

	private final static Logger LOGGER = LoggerFactory.getLogger(ParamCache.class);

	/**
	 * ConcurrentHashMap lets readers and resetParam work from several threads without extra
	 * locking; each work id maps to at most one setting.
	 */
	public static Map<Long, ParamSetting> paramMap = new ConcurrentHashMap<Long, ParamSetting>();

	@Autowired
	private ParamSettingRepo paramSettingRepo;

	@PostConstruct
	public void init() {
		List<ParamSetting> paramSettings = paramSettingRepo.findAll();
		// If two rows share a work id, the row returned later by findAll replaces the earlier one.
		for (ParamSetting param : paramSettings) {
			paramMap.put(param.getWorkId(), param);
		}
		LOGGER.info("加载参数成功：{}", JSONObject.toJSONString(paramMap));
	}

	@PreDestroy
	public void destroy() {
		paramMap.clear();
	}

	/**
	 * Replaces or adds the entry for this setting's work id, so later reads see the new values
	 * without a reload.
	 */
	public static void resetParam(ParamSetting paramSetting) {
		paramMap.put(paramSetting.getWorkId(), paramSetting);
		LOGGER.info("修改参数后重新加载成功：{}", JSONObject.toJSONString(paramMap));
	}
}
