/*
 * Maps raw Object[] rows from progress queries into QuestionStatDTO and MarkQuestionStatDTO
 * objects by column position, so each method depends on the column order of the query that feeds
 * it. toMarkProgressDTO also queries a marker's level-stage and score-stage tasks to count
 * rejected papers and shifted papers still waiting for a result.
 */
package cn.com.nornerel.stmms.ms.marking.assembler;

import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.marking.dto.MarkQuestionStatDTO;
import cn.com.nornerel.stmms.ms.marking.dto.QuestionStatDTO;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QuestionStatAssembler {

    @Autowired
    private LevelRepo levelRepo;

    @Autowired
    private PaperRepo paperRepo;

    @Autowired
    private MarkTaskRepo markTaskRepo;

    public QuestionStatDTO toDTO(Object[] qStats) {
        return assemble(qStats);
    }

    /**
     * Gives the same result as toDTO, since both delegate to assemble.
     */
    public QuestionStatDTO toDTOWithMarkers(Object[] qStats) {
        return assemble(qStats);
    }

    /**
     * Expects the columns id, name, left count, total count and area code at indexes 0 to 4. A
     * null row yields null.
     */
    private QuestionStatDTO assemble(Object[] qStats) {
        QuestionStatDTO qpDTO = null;
        if (qStats != null) {
            qpDTO = new QuestionStatDTO();
            qpDTO.setId(qStats[0]);
            qpDTO.setName(qStats[1]);
            qpDTO.setLeftCount(qStats[2]);
            qpDTO.setTotalCount(qStats[3]);
            qpDTO.setAreaCode(qStats[4]);
        }
        return qpDTO;
    }

    /**
     * Progress rows use a different order: area code, area name, name, left count, total count.
     */
    public QuestionStatDTO toProgressDTO(Object[] qStats) {
        QuestionStatDTO qpDTO = null;
        if (qStats != null) {
            qpDTO = new QuestionStatDTO();
            qpDTO.setAreaCode(qStats[0]);
            qpDTO.setAreaName(qStats[1]);
            qpDTO.setName(qStats[2]);
            qpDTO.setLeftCount(qStats[3]);
            qpDTO.setTotalCount(qStats[4]);
        }
        return qpDTO;
    }

    /**
     * Column 1 holds the marker id, parsed through its string form, so it must be a whole number.
     * Both task queries are filtered by that marker, the work and the subject.
     */
    public MarkQuestionStatDTO toMarkProgressDTO(Object[] qStats,Long workId,Subject subject) {
        List<MarkTask> tasks = markTaskRepo.findByWorkIdAndSubjectAndMarkerIdAndStage(workId, subject, Long.valueOf(qStats[1].toString()), MarkStage.LEVEL);
        // The shift count covers level-stage tasks whose paper is shifted and which have no result
        // yet.
        long shift = tasks.stream().filter(m -> m.getPaper().isShift() && Objects.isNull(m.getResult())).count();
        List<MarkTask> scoreTasks = markTaskRepo.findByWorkIdAndSubjectAndMarkerIdAndStage(workId, subject, Long.valueOf(qStats[1].toString()), MarkStage.SCORE);
        // The score stage is counted the same way, using the paper's shiftScore flag instead.
        long shiftScore = scoreTasks.stream().filter(m -> m.getPaper().isShiftScore() && Objects.isNull(m.getResult())).count();
        // Rejections are counted on level-stage tasks only.
        long rejectCount = tasks.stream().filter(m -> m.isRejected()).count();
        MarkQuestionStatDTO qpDTO = null;
        if (qStats != null) {
            qpDTO = new MarkQuestionStatDTO();
            // Row layout: 0 id, 1 marker id, 2 login name, 3 marker name, 4 name, 5 left count, 6
            // total count, 8 area code.
            qpDTO.setId(qStats[0]);
            qpDTO.setLoginName(qStats[2]);
            qpDTO.setMarkerName(qStats[3]);
            qpDTO.setName(qStats[4]);
            qpDTO.setLeftCount(qStats[5]);
            qpDTO.setTotalCount(qStats[6]);
            qpDTO.setRejectedCount(rejectCount);
            qpDTO.setShiftCount(shift);
            qpDTO.setShiftScoreCount(shiftScore);
            qpDTO.setAreaCode(qStats[8]);
        }
        return qpDTO;
    }
}
