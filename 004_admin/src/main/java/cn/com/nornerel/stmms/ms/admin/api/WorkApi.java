package cn.com.nornerel.stmms.ms.admin.api;

import cn.com.nornerel.stmms.ms.admin.assembler.WorkOverviewAssembler;
import cn.com.nornerel.stmms.ms.admin.dto.WorkOverview;
import cn.com.nornerel.stmms.ms.admin.service.WorkService;
import cn.com.nornerel.stmms.ms.commons.utils.RandomUtil;
import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/admin/works")
public class WorkApi {

    @Autowired
    private WorkRepo workRepo;

    @Autowired
    private LevelRepo levelRepo;

    @Autowired
    private MarkUserRepo markUserRepo;

    @Autowired
    private ExamQuestionRepo questionRepo;

    @Autowired
    private WorkService workService;

    @Autowired
    private StudentRepo studentRepo;

    @Autowired
    private WorkOverviewAssembler workOverviewAssembler;

    @Autowired
    private MarkSubjectRepo markSubjectRepo;

    @Autowired
    RandomUtil randomUtil;

    @RequestMapping(method = RequestMethod.GET)
    public List<Work> list() {
        Sort sort = new Sort(Sort.Direction.DESC, "id");
        return workRepo.findAll(sort);
    }

    @RequestMapping(value = "{work}", method = RequestMethod.GET)
    public Work getOne(@PathVariable Work work) {
        if(work.isActive()){
            randomUtil.getRandom(work.getId(),false);
        }
        return work;
    }

    @RequestMapping(method = RequestMethod.POST)
    public void create(@RequestBody Work work) {
        workService.save(work);
    }

    @RequestMapping(value = "{workId}", method = RequestMethod.PUT)
    public Work update(@PathVariable Long workId, @RequestBody Work work) {

        List<MarkSubject> subjects = markSubjectRepo.findAllByWorkId(workId);
        long count = subjects.stream().filter(m -> m.getStage().ordinal() != 0).count();
        if (count > 0) {
            throw new RuntimeException("档位参数只能采集阶段修改");
        }
        work.setCreatedOn(new Date());
        return workRepo.save(work);
    }

    @RequestMapping(value = "{workId}", method = RequestMethod.PATCH)
    public void active(@PathVariable Long workId) {
        List<Work> works = workRepo.findAll();
        for (Work w : works) {
            w.setActive(false);
            if (w.getId().equals(workId)) {
                w.setActive(true);
                randomUtil.getRandom(w.getId(),false);
            }
        }
        workRepo.save(works);
    }

    @RequestMapping(value = "{workId}", method = RequestMethod.DELETE)
    public void remove(@PathVariable Long workId) {
        workService.delete(workId);
    }

    @RequestMapping(value = "{workId}/levels", method = RequestMethod.GET)
    public List<Level> list(@PathVariable Long workId) {

        return levelRepo.findByWorkId(workId);
    }

    @RequestMapping(value = "{workId}/levels/{levelId}", method = RequestMethod.DELETE)
    public void deleteLevel(@PathVariable Long workId, @PathVariable Long levelId) {
        levelRepo.delete(levelId);
    }

    @RequestMapping(value = "{work}/overview", method = RequestMethod.GET)
    public WorkOverview overview(@PathVariable Work work) {

        return workOverviewAssembler.toDTO(work);
    }

}
