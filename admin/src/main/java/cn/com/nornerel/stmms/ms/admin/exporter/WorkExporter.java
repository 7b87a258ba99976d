/*
 * Exports, for one work, a sheet with one row per area and question pair and its paper count. The
 * rows come from a grouped repository query of positional columns, which are converted into
 * PaperCounter rows and written through ExportUtils.
 */
package cn.com.nornerel.stmms.ms.admin.exporter;

import cn.com.nornerel.stmms.ms.admin.dto.PaperCounter;
import cn.com.nornerel.stmms.ms.commons.utils.excel.ExportUtils;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/export/works")
public class WorkExporter {

	@Autowired
	private PaperRepo paperRepo;

	@RequestMapping(value = "{work}/papercount", method = RequestMethod.GET)
	public void countGropuByQuestion(@PathVariable Work work, HttpServletResponse response) {
		// An unresolved work writes nothing to the response.
		if (work != null) {
			List<PaperCounter> paperCounters = new ArrayList<>();
			List<Object[]> result = paperRepo.countGroupByQuestion(work.getId());
			result.forEach(i -> {
				PaperCounter paperCounter = new PaperCounter();
				// The query returns the area code at index 0 and the area name at index 1, so the
				// two are read in swapped order here.
				paperCounter.setAreaName(String.valueOf(i[1]));
				paperCounter.setAreaCode(String.valueOf(i[0]));
				paperCounter.setQuestionName(String.valueOf(i[2]));
				// The count is parsed from its text, so any numeric column type works. A null
				// count becomes "null" and makes Long.parseLong throw NumberFormatException.
				paperCounter.setPaperCount(Long.parseLong(String.valueOf(i[3])));
				paperCounters.add(paperCounter);
			});
			String fileName = "各省各科试卷数量";
			ExportUtils.exportEXCEL(fileName, PaperCounter.class, paperCounters, response);
		}
	}

}
