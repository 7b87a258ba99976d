/*
 * Converts a MarkUser into a MarkUserDTO for display, copying login name, name, password, subject
 * name and role name, and turning the user's marking rights into one readable string. Mark leaders
 * get their enabled flags joined by semicolons. Any other role gets the name of its single mark
 * right. A null user gives null.
 */
package cn.com.nornerel.stmms.ms.admin.assembler;

import cn.com.nornerel.stmms.ms.admin.dto.MarkUserDTO;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;

import java.util.Objects;
import java.util.StringJoiner;

import org.springframework.stereotype.Component;

/**
 * 评卷用户Assembler
 */
@Component
public class MarkUserAssembler {

	public MarkUserDTO toDTO(MarkUser markUser) {
		MarkUserDTO markUserDTO = null;
		if (markUser != null) {
			markUserDTO = new MarkUserDTO();
			markUserDTO.setLoginName(markUser.getLoginName());
			markUserDTO.setName(markUser.getName());
			markUserDTO.setPassword(markUser.getPassword());
			markUserDTO.setSubjectName(markUser.getSubject().getName());
			markUserDTO.setRoleName(markUser.getRole().getName());
			// Leader rights come from three flags rather than one mark right. For example, with
			// only one-click and callback set the result is "一键定档;建议档位打回". With no flag set it is
			// an empty string.
			if (Objects.equals(Role.MARK_LEADER.name(), markUser.getRole().name())) {
				StringJoiner sj = new StringJoiner(";");
				if (markUser.getOneClickLevel()) {
					sj.add("一键定档");
				}
				if (markUser.getStandardVolume()) {
					sj.add("设立标准卷");
				}
				if (markUser.getLevelCallback()) {
					sj.add("建议档位打回");
				}
				markUserDTO.setMarkRightName(sj.toString());
			} else {
				// A null mark right gives an empty name rather than a null string.
				String markRight = markUser.getMarkRight() == null ? "" : markUser.getMarkRight().getName();
				markUserDTO.setMarkRightName(markRight);
			}
		}
		return markUserDTO;
	}
}
