/*
 * Builds MarkTaskDTO views of marking tasks. It copies task and paper fields and adds image and
 * thumbnail addresses. One variant also adds a count of level callback log entries. Each of the
 * three methods returns null for a null task. Otherwise it fills the DTO from the task and its
 * paper, then looks up the student for the paper's exam number under the default trial. It then
 * reads the work's ParamSetting from ParamCache to pick the image file name and which SystemConfig
 * URL overload to use. The methods differ in how the level fields are chosen and in how many extra
 * fields they set. ParamCache.paramMap must already hold an entry for the paper's work id, or the
 * lookups throw.
 */
package cn.com.nornerel.stmms.ms.marking.assembler;

import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.commons.utils.MD5Util;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.MarkLogOperType;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.ParamSetting;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.repository.MarkLogRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.marking.dto.MarkTaskDTO;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MarkTaskAssembler {

    /**
     * Builds image and thumbnail URLs, with one overload per storage mode: encrypted or plain.
     */
    @Autowired
    private SystemConfig systemConfig;
    @Autowired
    ImageConfig imageConfig;
    /**
     * Resolves the student behind each paper. Its area code, exam number and id feed the hashed
     * file name and the encrypted image paths.
     */
    @Autowired
    StudentRepo studentRepo;
    /**
     * Used only by the single-argument toDTO, to count level callbacks for a paper.
     */
    @Autowired
    MarkLogRepo markLogRepo;

    /**
     * The most complete mapping. Beyond the shared fields it sets the marker id, an origin level
     * that defaults to empty, the serial number and display flag, the shift flags, the
     * leader-rejection flag and the rejected count. Each call makes two repository queries, one
     * for the student and one for the mark log, so mapping N tasks issues 2N queries.
     */
    public MarkTaskDTO toDTO(MarkTask markTask) {
        MarkTaskDTO markTaskDTO = null;
        if (markTask != null) {
            markTaskDTO = new MarkTaskDTO();
            markTaskDTO.setId(markTask.getId());
            markTaskDTO.setRejected(markTask.isRejected());
            markTaskDTO.setMarkerId(markTask.getMarkerId());
            markTaskDTO.setMarker(markTask.getMarkerName());
            markTaskDTO.setUpdatedOn(markTask.getUpdatedOn());
            markTaskDTO.setResult(markTask.getResult());
            Paper paper = markTask.getPaper();
            // In the level stage the task's own result is the level shown. Other stages show the
            // paper's stored level and leave origin level unset.
            if (markTask.getStage() == MarkStage.LEVEL) {
                markTaskDTO.setLevel(markTask.getResult());
                // A null origin level becomes an empty string here, while the two-argument variant
                // passes null through.
                markTaskDTO.setOriginLevel(markTask.getOriginLevel() == null ? "" : markTask.getOriginLevel());
            } else {
                markTaskDTO.setLevel(paper.getLevel());
            }
            markTaskDTO.setSn(markTask.getSecretNumber());
            markTaskDTO.setRedoLevel(paper.getRedoLevel());
            String imgSrc = null;
            String thumbSrc = null;
            // 默认展示第一场
            String fileName = paper.getExamNumber();
            // Only the default trial is searched. A missing student fails later if the name rule
            // is 1 or images are encrypted. With both off, the student object is never read.
            Student student = studentRepo.findByWorkIdAndExamNumberAndTest(paper.getWorkId(), paper.getExamNumber(),
                    String.valueOf(TrialEnum.DEFAULT.getId()));
            // 	名称生成规则：0=原始名称，1=MD5加密
            if (ParamCache.paramMap.get(paper.getWorkId()).getNameRule() == 1) {
                // 工作代码_科目编码_考区码_考生号_id
                fileName = MD5Util.getImageRuleMd5(paper.getWorkId(), paper.getSubject().ordinal(),
                        student.getAreaCode(), student.getExamNumber(),
                        student.getId());
            }
            // 	图片是否加密：0=否，1=是
            if (Objects.equals(ParamCache.paramMap.get(paper.getWorkId()).getImageEncrypt(), 1)) {
                // 存储的文件夹
                imgSrc = systemConfig.getImageUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 1);
                // Encrypted storage locates files by work id, subject ordinal and student id, so
                // the file name computed above does not reach this branch.
                thumbSrc = systemConfig.getThumbUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 2);
            } else {
                // Plain storage uses the subject's name rather than its ordinal, plus the paper's
                // area code and the file name. For example, with name rule 0 the file name is just
                // the paper's exam number.
                imgSrc = systemConfig.getImageUrl(markTask.getWorkId(), paper.getSubject().toString(), paper
                        .getAreaCode(), fileName);
                thumbSrc = systemConfig.getThumbUrl(markTask.getWorkId(), paper.getSubject().toString(), paper
                        .getAreaCode(), fileName);
            }
            markTaskDTO.setThumbSrc(thumbSrc);
            markTaskDTO.setImgSrc(imgSrc);
            markTaskDTO.setSample(paper.isSample());
            markTaskDTO.setMarkByLeader(paper.isMarkByLeader());
            markTaskDTO.setRandomSeqNew(markTask.getRandomSeqNew());
            markTaskDTO.setRandomSeq(markTask.getRandomSeq());
            markTaskDTO.setPaperId(paper.getId());
            markTaskDTO.setSerialNumber(markTask.getSerialNumber());
            // The display flag is true only when the stored value equals 1. When the value is null
            // the DTO keeps its own default.
            if (Objects.nonNull(markTask.getDisplayNumber())) {
                markTaskDTO.setDisplayNumber(markTask.getDisplayNumber() == 1);
            }
            markTaskDTO.setShift(paper.isShift());
            markTaskDTO.setShiftScore(paper.isShiftScore());
            // A null leader-rejection flag is reported as false rather than left null.
            markTaskDTO.setIsRejectedByLeader(paper.isRejectedByLeader() == null ? false : paper.isRejectedByLeader());

            // Counts this paper's log entries, passing both callback-level operation type ids, so
            // system and manual level callbacks are counted together.
            int rejectedCount = markLogRepo.countByWorkIdAndPaperIdAndOperType(paper.getWorkId(), paper.getId(),
                    MarkLogOperType.SYSTEM_CALLBACK_LEVEl.getId(), MarkLogOperType.CALLBACK_LEVEl.getId());
            markTaskDTO.setRejectedCount(rejectedCount);
        }
        return markTaskDTO;
    }

    /**
     * A lighter mapping that also records the caller's previous rejected state. It sets no marker
     * id, serial number, display flag, shift flags, leader flag or rejected count, and it makes no
     * mark log query. Origin level may stay null.
     */
    public MarkTaskDTO toDTO(MarkTask markTask, boolean oldRejected) {
        MarkTaskDTO markTaskDTO = null;
        if (markTask != null) {
            markTaskDTO = new MarkTaskDTO();
            markTaskDTO.setId(markTask.getId());
            markTaskDTO.setRejected(markTask.isRejected());
            markTaskDTO.setOldRejected(oldRejected);
            markTaskDTO.setMarker(markTask.getMarkerName());
            markTaskDTO.setUpdatedOn(markTask.getUpdatedOn());
            markTaskDTO.setResult(markTask.getResult());
            Paper paper = markTask.getPaper();
            if (markTask.getStage() == MarkStage.LEVEL) {
                markTaskDTO.setLevel(markTask.getResult());
                markTaskDTO.setOriginLevel(markTask.getOriginLevel());
            } else {
                markTaskDTO.setLevel(paper.getLevel());
            }
            markTaskDTO.setSn(markTask.getSecretNumber());
            markTaskDTO.setRedoLevel(paper.getRedoLevel());
            String imgSrc = null;
            String thumbSrc = null;
            // 默认展示第一场
            String fileName = paper.getExamNumber();
            Student student = studentRepo.findByWorkIdAndExamNumberAndTest(paper.getWorkId(), paper.getExamNumber(),
                    String.valueOf(TrialEnum.DEFAULT.getId()));
            // 	名称生成规则：0=原始名称，1=MD5加密
            if (ParamCache.paramMap.get(paper.getWorkId()).getNameRule() == 1) {
                // 工作代码_科目编码_考区码_考生号_id
                fileName = MD5Util.getImageRuleMd5(paper.getWorkId(), paper.getSubject().ordinal(),
                        student.getAreaCode(), student.getExamNumber(),
                        student.getId());
            }
            // 	图片是否加密：0=否，1=是
            if (Objects.equals(ParamCache.paramMap.get(paper.getWorkId()).getImageEncrypt(), 1)) {
                // 存储的文件夹
                imgSrc = systemConfig.getImageUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 1);
                thumbSrc = systemConfig.getThumbUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 2);
            } else {
                imgSrc = systemConfig.getImageUrl(markTask.getWorkId(), paper.getSubject().toString(), paper
                        .getAreaCode(), fileName);
                thumbSrc = systemConfig.getThumbUrl(markTask.getWorkId(), paper.getSubject().toString(), paper
                        .getAreaCode(), fileName);
            }
            markTaskDTO.setThumbSrc(thumbSrc);
            markTaskDTO.setImgSrc(imgSrc);
            markTaskDTO.setSample(paper.isSample());
            markTaskDTO.setMarkByLeader(paper.isMarkByLeader());
            markTaskDTO.setRandomSeqNew(markTask.getRandomSeqNew());
            markTaskDTO.setRandomSeq(markTask.getRandomSeq());
            markTaskDTO.setPaperId(paper.getId());
        }
        return markTaskDTO;
    }

    /**
     * A mapping for shift work. Here the level fields follow the paper's shift flags instead of
     * the task's stage.
     */
    public MarkTaskDTO toShiftDTO(MarkTask markTask) {
        MarkTaskDTO markTaskDTO = null;
        if (markTask != null) {
            markTaskDTO = new MarkTaskDTO();
            markTaskDTO.setId(markTask.getId());
            markTaskDTO.setRejected(markTask.isRejected());
            markTaskDTO.setMarkerId(markTask.getMarkerId());
            markTaskDTO.setMarker(markTask.getMarkerName());
            markTaskDTO.setUpdatedOn(markTask.getUpdatedOn());
            markTaskDTO.setResult(markTask.getResult());
            Paper paper = markTask.getPaper();
            // Shift papers show the task's result as the level, together with the task's origin
            // level.
            if (paper.isShift()) {
                markTaskDTO.setLevel(markTask.getResult());
                markTaskDTO.setOriginLevel(markTask.getOriginLevel());
            }
            // This check runs after the shift check. If both flags are true, level ends as the
            // paper's level while origin level keeps the task's value. If neither flag is true,
            // level stays unset.
            if (paper.isShiftScore()) {
                markTaskDTO.setLevel(paper.getLevel());
            }
            markTaskDTO.setSn(markTask.getSecretNumber());
            markTaskDTO.setRedoLevel(paper.getRedoLevel());
            String imgSrc = null;
            String thumbSrc = null;
            // 默认展示第一场
            String fileName = paper.getExamNumber();
            Student student = studentRepo.findByWorkIdAndExamNumberAndTest(paper.getWorkId(), paper.getExamNumber(),
                    String.valueOf(TrialEnum.DEFAULT.getId()));
            // 	名称生成规则：0=原始名称，1=MD5加密
            if (ParamCache.paramMap.get(paper.getWorkId()).getNameRule() == 1) {
                // 工作代码_科目编码_考区码_考生号_id
                fileName = MD5Util.getImageRuleMd5(paper.getWorkId(), paper.getSubject().ordinal(),
                        student.getAreaCode(), student.getExamNumber(),
                        student.getId());
            }
            // 	图片是否加密：0=否，1=是
            if (Objects.equals(ParamCache.paramMap.get(paper.getWorkId()).getImageEncrypt(), 1)) {
                // 存储的文件夹
                imgSrc = systemConfig.getImageUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 1);
                thumbSrc = systemConfig.getThumbUrl(paper.getWorkId(), paper.getSubject().ordinal(), student.getId(), 2);
            } else {
                imgSrc = systemConfig.getImageUrl(markTask.getWorkId(), paper.getSubject().toString(), paper
                        .getAreaCode(), fileName);
                thumbSrc = systemConfig.getThumbUrl(markTask.getWorkId(), paper.getSubject().toString(), paper
                        .getAreaCode(), fileName);
            }
            markTaskDTO.setThumbSrc(thumbSrc);
            markTaskDTO.setImgSrc(imgSrc);
            markTaskDTO.setSample(paper.isSample());
            markTaskDTO.setMarkByLeader(paper.isMarkByLeader());
            markTaskDTO.setRandomSeqNew(markTask.getRandomSeqNew());
            markTaskDTO.setRandomSeq(markTask.getRandomSeq());
            markTaskDTO.setPaperId(paper.getId());
            // Serial number and display flag are handled as in toDTO. The leader-rejection flag
            // and rejected count are left out, so no mark log query is made.
            markTaskDTO.setSerialNumber(markTask.getSerialNumber());
            if (Objects.nonNull(markTask.getDisplayNumber())) {
                markTaskDTO.setDisplayNumber(markTask.getDisplayNumber() == 1);
            }
            // The shift flags are copied so the client can tell which of the two level rules above
            // applied.
            markTaskDTO.setShift(paper.isShift());
            markTaskDTO.setShiftScore(paper.isShiftScore());
        }
        return markTaskDTO;
    }
}
