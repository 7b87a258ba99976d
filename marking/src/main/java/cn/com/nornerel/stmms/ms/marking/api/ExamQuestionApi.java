/*
 * Lists the exam questions of a work for one subject, with the source depending on whether
 * ImageConfig enables custom subjects.
 */
package cn.com.nornerel.stmms.ms.marking.api;

import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.core.domain.ExamQuestion;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/questions")
public class ExamQuestionApi {

    @Autowired
    private ExamQuestionRepo examQuestionRepo;
    @Resource
    ImageConfig imageConfig;

    @RequestMapping(method = RequestMethod.GET)
    public List<ExamQuestion> list(@RequestParam Long workId, @RequestParam Subject subject) {
        // Without custom subjects, questions whose test value differs from DEFAULT are preferred.
        // If there are none, the DEFAULT ones for the same subject are returned instead.
        if (!imageConfig.isCustomSubject()) {
            List<ExamQuestion> questions = examQuestionRepo.findByWorkIdAndSubjectAndTestNot(workId, subject, TrialEnum.DEFAULT.getId());
            if (questions == null || questions.size() == 0) {
                questions = examQuestionRepo.findByWorkIdAndSubjectAndTest(workId, subject, TrialEnum.DEFAULT.getId());
            }
            return questions;
        }
        // With custom subjects the requested subject is ignored, and the DEFAULT questions filed
        // under Subject.CUSTOM are returned.
        return examQuestionRepo.findByWorkIdAndSubjectAndTest(workId, Subject.CUSTOM, TrialEnum.DEFAULT.getId());
    }
}
