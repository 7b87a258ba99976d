/*
 * Manages marking works: deletion is refused once a work has papers of the default trial kind, and
 * creation seeds everything a new work needs. save runs a unique-name check, inserts the work,
 * then writes its mark subjects, a fresh parameter setting, eleven grade levels and the built-in
 * accounts from BultInAccountUtil, all in one transaction, so a RuntimeException at any step rolls
 * the database writes back.
 */
package cn.com.nornerel.stmms.ms.admin.service;

import cn.com.nornerel.stmms.ms.admin.utils.BultInAccountUtil;
import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.Level;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.ParamSetting;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.repository.LevelRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.ParamSettingRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WorkService {

    @Autowired
    private WorkRepo workRepo;
    @Autowired
    private PaperRepo paperRepo;
    @Autowired
    private MarkSubjectRepo markSubjectRepo;
    @Autowired
    private ParamSettingRepo paramSettingRepo;
    @Autowired
    private LevelRepo levelRepo;
    @Resource
    ImageConfig imageConfig;
    @Autowired
    BultInAccountUtil bultInAccountUtil;

    @Transactional
    public void delete(Long workId) {
        // Only papers tagged with TrialEnum.DEFAULT's id are counted, so a work whose papers all
        // carry another trial id can still be deleted.
        Long paperCount = paperRepo.countByWorkIdAndTest(workId, TrialEnum.DEFAULT.getId());
        if (paperCount > 0) {
            // A RuntimeException, so the surrounding transaction rolls back and nothing is
            // removed.
            throw new RuntimeException("该评卷工作已有数据，不能删除");
        }
        workRepo.delete(workId);
    }

    @Transactional
    public void save(Work work) {
        // Names must be unique across works; an exact-name match rejects the save before anything
        // is written.
        Work workTemp = workRepo.findByName(work.getName());
        if (workTemp != null) {
            throw new RuntimeException("工作任务名称不能重复");
        }
        // Every id used below comes from work.getId() read after this call, so the code relies on
        // save having set the id on this same object.
        workRepo.save(work);
        Subject[] subjects = Subject.values();
        if (!imageConfig.isCustomSubject()) {
            // Without custom subjects, one enabled MarkSubject is made per Subject constant except
            // the last in declaration order; e.g. five constants give four rows.
            for (int i = 0; i < subjects.length - 1; i++) {
                MarkSubject markSubject = new MarkSubject(subjects[i], work.getId());
                markSubject.setWorkId(work.getId());
                markSubject.setEnable(true);
                markSubjectRepo.save(markSubject);
            }
        } else {
            // With custom subjects, a single enabled subject named after the work is created with
            // the CUSTOM kind.
            MarkSubject markSubject = new MarkSubject(work.getName(), Subject.CUSTOM, work.getId());
            markSubject.setWorkId(work.getId());
            markSubject.setEnable(true);
            markSubjectRepo.save(markSubject);
        }
        //初始化评卷参数
        ParamSetting paramSetting = ParamSetting.init();
        paramSetting.setWorkId(work.getId());
        paramSettingRepo.save(paramSetting);
        // The new setting is handed to ParamCache only after it has been stored.
        ParamCache.resetParam(paramSetting);
        //初始化等级
        Level A = new Level(work.getId(), "A", 0, 100, 90, Level.LevelType.ADMITED, 95);
        Level B = new Level(work.getId(), "B", 1, 89, 85, Level.LevelType.ADMITED, 87);
        Level C = new Level(work.getId(), "C", 2, 84, 80, Level.LevelType.ADMITED, 82);
        Level D = new Level(work.getId(), "D", 3, 79, 75, Level.LevelType.ADMITED, 77);
        Level E = new Level(work.getId(), "E", 4, 74, 70, Level.LevelType.ADMITED, 72);
        Level F = new Level(work.getId(), "F", 5, 69, 65, Level.LevelType.ADMITED, 67);
        Level G = new Level(work.getId(), "G", 6, 64, 60, Level.LevelType.ADMITED, 62);
        Level H = new Level(work.getId(), "H", 7, 59, 55, Level.LevelType.ADMITED, 57);
        Level I = new Level(work.getId(), "I", 8, 54, 50, Level.LevelType.ADMITED, 52);
        Level J = new Level(work.getId(), "J", 9, 49, 45, Level.LevelType.ADMITED, 47);
        Level K = new Level(work.getId(), "K", 10, 44, 0, Level.LevelType.ADMITED, 40);
        List<Level> levels = Arrays.asList(A, B, C, D, E, F, G, H, I, J, K);
        // Levels are saved in one call; the account creation that follows throws if the work's
        // organization is missing, which rolls back everything above.
        levelRepo.save(levels);
        //初始化内置账户
        bultInAccountUtil.createAccout(work);
    }
}
