package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.ParamSetting;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * @ClassName ParamSettingRepo
 * <p>
 * 参数配置
 * </p>
 */
@Repository
public interface ParamSettingRepo extends JpaRepository<ParamSetting, Long> {

	/**
	 * 根据作业ID查询参数配置
	 * @param workId
	 * @return
	 */
	ParamSetting findByWorkId(Long workId);
}
