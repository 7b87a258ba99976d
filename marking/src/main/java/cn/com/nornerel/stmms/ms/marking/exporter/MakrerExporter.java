/*
 * Serves a GET download of the markers of one work as an Excel sheet, built the same way as the
 * mark leader export. Users with the MARKER role for the workId are mapped to MarkerDTO by the
 * assembler, and ExportUtils writes the workbook straight into the response.
 */
package cn.com.nornerel.stmms.ms.marking.exporter;

import cn.com.nornerel.stmms.ms.commons.utils.excel.ExportUtils;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.marking.assembler.MarkerAssembler;
import cn.com.nornerel.stmms.ms.marking.dto.MarkerDTO;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("export/markers")
public class MakrerExporter {

	@Autowired
	private MarkUserRepo markUserRepo;

	@Autowired
	private MarkerAssembler markerAssembler;

	@RequestMapping(method = RequestMethod.GET)
	public void list(@RequestParam Long workId, HttpServletResponse response) {

		List<MarkerDTO> markUsers = new ArrayList<>();
		// Only the role filter differs from the mark leader export; the DTO class and the
		// assembler are the same.
		markUserRepo.findByWorkIdAndRole(workId, Role.MARKER).forEach(m -> markUsers.add(markerAssembler.toDTO(m)));

		ExportUtils.exportEXCEL("评卷员列表", MarkerDTO.class, markUsers, response);
	}
}
