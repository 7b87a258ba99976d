/*
 * Builds Excel downloads of marking results for one work id and hands each one, with the HTTP
 * response, to ExportUtils.exportEXCEL. export and export2 flatten per-student subject scores into
 * ScoreDTO lists. exportLevelResult and exportScoreResult instead run hand-built SQL per subject,
 * pour the map rows through assembleData into three lookup maps, draw a two-row header, then write
 * one sheet row per exam number. The header pass must run before the data pass: drawExcelTeacher
 * stores each teacher's column on the subjectMap entries, and the data rows read those columns
 * back. Header merges and data cells compute their columns from the same offsets (level, score,
 * the interval fields and per-subject teacher counts), so a change to one formula needs the same
 * change in its twin.
 */
package cn.com.nornerel.stmms.ms.admin.exporter;

import cn.com.nornerel.stmms.ms.admin.dto.ExportLevelResultDTO;
import cn.com.nornerel.stmms.ms.admin.dto.HeaderNode;
import cn.com.nornerel.stmms.ms.admin.dto.ScoreDTO;
import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.commons.utils.SqlUtil;
import cn.com.nornerel.stmms.ms.commons.utils.excel.ExportUtils;
import cn.com.nornerel.stmms.ms.core.domain.ExamQuestion;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mapped methods answer GET requests under api/export/score, return void and write their
 * spreadsheet into the response. The layout fields below are instance state on the controller, but
 * nothing here assigns them after initialisation, so concurrent requests only read them.
 */
@RestController
@RequestMapping("api/export/score")
public class ScoreExporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScoreExporter.class);
    @Autowired
    private PaperRepo paperRepo;
    @Autowired
    private ExamQuestionRepo examQuestionRepo;
    @Autowired
    private StudentRepo studentRepo;

    /**
     * Runs the hand-built SQL text and returns rows that assembleData casts to Map, one map per
     * result row.
     */
    @Autowired
    SqlUtil sqlUtil;


    /**
     * First column of the subject blocks in the level sheet. Columns 0 to 3 hold exam number,
     * name, area and source name, so the SC block starts at 4.
     */
    private int level = 4;
    /**
     * First column of the subject blocks in the score sheet, after the six fixed columns 0 to 5:
     * exam number, name, area, school, exam room and source name.
     */
    private int score=6;
    /**
     * Passed as the type argument for the level sheet. The value 2 makes drawExcelTeacher append
     * six status headers after each subject's teachers. The level layout's column gaps come from
     * the literals 5, 6 and 12, not from this field.
     */
    private int levelInterval = 2;
    /**
     * Has two roles in the score sheet. As type 1 it selects one final-score column per subject.
     * As a number it is the step from a block's teachers to the next block, so changing it shifts
     * the offsets and also the branch taken in the header methods.
     */
    private int scoreInterval = 1;
    /**
     * Header texts. TEACHER is appended to each marker's name; the others label fixed columns or
     * the per-subject status columns.
     */
    private final String LEADER = "科组长定档";
    private final String AVG_SOCRE = "最终成绩";
    private final String FINAL = "最终档位";
    private final String UPLOAD = "是否上传";
    private final String MISSING = "是否缺考";
    private final String SAMPLE = "是否标准卷";
    private final String ONE_CLICK = "是否一键定档";
    private final String SHIFT = "是否改档";
    private final String TEACHER = "阅卷员";
    private final String EXAM_NUMBER = "准考证号";
    private final String NAME = "姓名";
    private final String AREA_NAME = "考区";
    private final String SCHOOL = "学校";
    private final String EXAM_ROOM = "考场";
    private final String SOURCE_NAME = "生源地";

    /**
     * Row-0 titles for the three standard subject blocks. The custom subject takes its title from
     * MarkSubject instead.
     */
    private final String SC_NAME = "色彩";
    private final String SM_NAME = "素描";
    private final String SX_NAME = "速写";

    /**
     * Used both as the sheet name and as the download name passed to ExportUtils.
     */
    private final String LEVEL_FILE_NAME = "档位成绩表";
    private final String SCORE_FILE_NAME = "分数成绩表";



    /**
     * Looked up by the key workId + "-CUSTOM" to title the custom subject block.
     */
    @Resource
    MarkSubjectRepo markSubjectRepo;
    /**
     * isCustomSubject() picks between the three fixed subjects SC, SM, SX and a single CUSTOM
     * subject, both in the two SQL exports and in the two subject-header methods.
     */
    @Resource
    ImageConfig imageConfig;
    /**
     * 分数成绩总表
     * @param workId
     * @param response
     */
    public void export(@RequestParam Long workId, HttpServletResponse response) {
        // Each findScores row is read by position: 0 exam number, 1 student name, 2 exam question
        // id, 3 source name, 4 a comma-separated score text.
        List<ScoreDTO>scoreDTOs = new ArrayList<>();
        List<Object[]> objects = paperRepo.findScores(workId);
        objects.forEach(o -> {
            Long questionId = Long.valueOf(o[2].toString());
            String sourceName = o[3].toString();
            // The area name costs one extra repository lookup per row, so n rows mean n further
            // calls.
            String areaName= examQuestionRepo.findOne(questionId).getAreaName();
            ScoreDTO scoreDTO= new ScoreDTO();
            scoreDTO.setExamNumber(o[0].toString());
            scoreDTO.setStudentName(o[1].toString());
            // Scores are set only when the text splits into exactly three parts, in SC, SM, SX
            // order. For example "80,75,90" gives sc 80, sm 75 and sx 90, while "80,75" leaves all
            // three unset. A null column becomes the text "null", which splits into one part and
            // also leaves them unset.
            String scoreList = String.valueOf(o[4]);
            if(scoreList!=null&&scoreList.split(",").length==3){
                scoreDTO.setSc(scoreList.split(",")[0]);
                scoreDTO.setSm(scoreList.split(",")[1]);
                scoreDTO.setSx(scoreList.split(",")[2]);
            }
            scoreDTO.setAreaName(areaName);
            scoreDTO.setSourceName(sourceName);
            scoreDTOs.add(scoreDTO);
        });
        String fileName = "成绩总表";
        ExportUtils.exportEXCEL(fileName, ScoreDTO.class, scoreDTOs, response);
    }

    /**
     * Lists the work's students whose test flag equals the DEFAULT trial id, passed as text. It
     * builds one ScoreDTO per student from the student record plus that exam number's SC, SM and
     * SX papers.
     */
    @RequestMapping(method = RequestMethod.GET)
    public void export2(@RequestParam Long workId, HttpServletResponse response) {

        List<ScoreDTO>scoreDTOs = new ArrayList<>();
        List<Student> students=studentRepo.findByWorkIdAndTest(workId, String.valueOf(TrialEnum.DEFAULT.getId()));
        for (Student student:students){
            ScoreDTO scoreDTO =new ScoreDTO();
            scoreDTO.setSourceName(student.getSourceName());
            scoreDTO.setAreaName(student.getAreaName());
            scoreDTO.setExamNumber(student.getExamNumber());
            scoreDTO.setStudentName(student.getName());
            // Three paper lookups per student, so n students cost 3n queries.
            Paper sc= paperRepo.findByWorkIdAndSubjectAndExamNumber(workId, Subject.SC,student.getExamNumber());
            Paper sm= paperRepo.findByWorkIdAndSubjectAndExamNumber(workId, Subject.SM,student.getExamNumber());
            Paper sx= paperRepo.findByWorkIdAndSubjectAndExamNumber(workId, Subject.SX,student.getExamNumber());
            // A subject scores 0 when its paper is absent or its score does not print as a number;
            // String.valueOf(null) gives "null", which NumberUtils rejects. Otherwise intValue
            // keeps only the integer part, so 87.5 becomes 87.
            int scScore = sc != null && NumberUtils.isNumber(String.valueOf(sc.getScore())) ? sc.getScore().intValue() : 0;
            int smScore = sm != null && NumberUtils.isNumber(String.valueOf(sm.getScore())) ? sm.getScore().intValue() : 0;
            int sxScore = sx != null && NumberUtils.isNumber(String.valueOf(sx.getScore())) ? sx.getScore().intValue() : 0;
            scoreDTO.setSc(String.valueOf(scScore));
            scoreDTO.setSm(String.valueOf(smScore));
            scoreDTO.setSx(String.valueOf(sxScore));
            scoreDTOs.add(scoreDTO);
        }
        String fileName = "成绩总表";
        ExportUtils.exportEXCEL(fileName, ScoreDTO.class, scoreDTOs, response);
    }


    /**
     * 封装头部 阅卷员
     *
     * @param type
     * @param map
     * @param sheet
     * @param style
     * @param row
     * @param index
     */
    public void drawExcelTeacher(int type, Map<String, ExportLevelResultDTO> map, Sheet sheet, CellStyle style, Row row, AtomicInteger index) {
        // Each teacher gets one header cell at the running index, and setFirstCol saves that index
        // on the map's own value object. The data pass later looks the teacher up in the same map
        // to find its column, so this must run first. Teachers appear in the map's iteration
        // order.
        if (Objects.nonNull(map) && map.size() > 0) {
            map.forEach((k, v) -> {
                // Header text is the teacher name with the TEACHER suffix; only row and column of
                // the node's start are used when drawing.
                this.drawExcelFixedHead(sheet, style, row, new HeaderNode(v.getTeacherName() + TEACHER, 1, 1, index.get(), index.get()));
                v.setFirstCol(index.get());
                index.getAndIncrement();
            });
        }
        // Type 2 (level sheet) appends six status headers after the teachers. With the index
        // starting at 4 and two teachers: teachers at 4 and 5, FINAL 6, UPLOAD 7, MISSING 8,
        // SAMPLE 9, ONE_CLICK 10, SHIFT 11.
        if (type == 2) {
            this.drawExcelFixedHead(sheet, style, row, new HeaderNode(FINAL, 1, 1, index.get(), index.get()));
            index.getAndIncrement();
            this.drawExcelFixedHead(sheet, style, row, new HeaderNode(UPLOAD, 1, 1, index.get(), index.get()));
            index.getAndIncrement();
            this.drawExcelFixedHead(sheet, style, row, new HeaderNode(MISSING, 1, 1, index.get(), index.get()));
            index.getAndIncrement();
            this.drawExcelFixedHead(sheet, style, row, new HeaderNode(SAMPLE, 1, 1, index.get(), index.get()));
            index.getAndIncrement();
            this.drawExcelFixedHead(sheet, style, row, new HeaderNode(ONE_CLICK, 1, 1, index.get(), index.get()));
            index.getAndIncrement();
            // No increment follows the last header. Every caller passes a fresh AtomicInteger and
            // never reads it afterwards.
            this.drawExcelFixedHead(sheet, style, row, new HeaderNode(SHIFT, 1, 1, index.get(), index.get()));
        } else if (type == 1) {
            this.drawExcelFixedHead(sheet, style, row, new HeaderNode(AVG_SOCRE, 1, 1, index.get(), index.get()));
        }

    }

    /**
     * 封装头部 公共字段
     *
     * @param sheet
     * @param style
     * @param row
     * @param headerNode
     * @return
     */
    public Sheet drawExcelFixedHead(Sheet sheet, CellStyle style, Row row, HeaderNode headerNode) {
        // Writes one styled cell at the node's first column and uses the node's name as its text.
        // This serves both header labels and data values. The end row and column carried by
        // HeaderNode are not read here, so no merge happens, and the sheet comes back unchanged
        // for chaining.
        Cell cell = row.createCell(headerNode.getFirstCol());
        cell.setCellValue(headerNode.getName());
        cell.setCellStyle(style);
        return sheet;
    }

    /**
     * 封装头部 公共字段
     *
     * @param sheet
     * @param style
     * @param row
     * @param subjectMap
     * @param workId
     * @return
     */

    public Sheet drawExcelFixedHeadLevel(int type,Sheet sheet, CellStyle style, Row row, Map<String, Map<String, ExportLevelResultDTO>> subjectMap, Long workId) {
        // Draws row 0 of the level sheet: four fixed titles in columns 0 to 3, each merged down
        // over rows 0 and 1 so it spans the teacher row beneath, then one title per subject merged
        // across that subject's block.
        Cell cell = row.createCell(0);
        cell.setCellValue(EXAM_NUMBER);
        cell.setCellStyle(style);
        // The merge runs over rows 0 to 1 in column 0, so the title covers both header rows.
        CellRangeAddress region1 = new CellRangeAddress(0, 1, (short) 0, (short) 0);
        sheet.addMergedRegion(region1);
        // POI measures widths in 1/256 of a character, so this is about 15 characters. Column 2
        // gets 30.
        sheet.setColumnWidth(0, 256 * 15);
        Cell cell1 = row.createCell(1);
        cell1.setCellValue(NAME);
        cell1.setCellStyle(style);
        CellRangeAddress region2 = new CellRangeAddress(0, 1, (short) 1, (short) 1);
        sheet.addMergedRegion(region2);
        Cell cell2 = row.createCell(2);
        cell2.setCellValue(AREA_NAME);
        cell2.setCellStyle(style);
        CellRangeAddress region3 = new CellRangeAddress(0, 1, (short) 2, (short) 2);
        sheet.addMergedRegion(region3);
        sheet.setColumnWidth(2, 256 * 30);
        Cell cell3 = row.createCell(3);
        cell3.setCellValue(SOURCE_NAME);
        cell3.setCellStyle(style);
        CellRangeAddress region4 = new CellRangeAddress(0, 1, (short) 3, (short) 3);
        sheet.addMergedRegion(region4);
        if (!imageConfig.isCustomSubject()) {
            int size = 0;
            if (Objects.nonNull(subjectMap.get(Subject.SC.toString()))) {
                size = subjectMap.get(Subject.SC.toString()).size();
            }
            // The SC block ends at level + size + 5: size teacher columns plus six status columns,
            // minus one for the inclusive end. With level 4 and three SC teachers the merge covers
            // 4 to 12.
            int scSumCount = level + size + 5;
            Cell cell4 = row.createCell(level);
            cell4.setCellValue(SC_NAME);
            cell4.setCellStyle(style);
            // scSumCount is at least level + 5 here, so this branch always merges.
            if (level != scSumCount) {
                CellRangeAddress region5 = new CellRangeAddress(0, 0, (short) level, scSumCount);
                sheet.addMergedRegion(region5);
            }
            LOGGER.info("level:{},scSumCount:{}", level, scSumCount);
            // Steps past the inclusive end so SM starts in the next column. In the example SM
            // starts at 13, matching exportLevelResult's level + size + 6.
            scSumCount += 1;

            size = 0;
            if (Objects.nonNull(subjectMap.get(Subject.SM.toString()))) {
                size = subjectMap.get(Subject.SM.toString()).size();
            }
            // Same width rule for SM: its teachers plus six status columns, starting where SC
            // ended plus one.
            int smSumCount = scSumCount + size + 5;
            Cell cell7 = row.createCell(scSumCount);
            cell7.setCellValue(SM_NAME);
            cell7.setCellStyle(style);
            if (scSumCount != smSumCount) {
                CellRangeAddress region6 = new CellRangeAddress(0, 0, (short) scSumCount, smSumCount);
                sheet.addMergedRegion(region6);
            }
            LOGGER.info("scSumCount:{},smSumCount:{}", scSumCount, smSumCount);
            smSumCount += 1;

            size = 0;
            if (Objects.nonNull(subjectMap.get(Subject.SX.toString()))) {
                size = subjectMap.get(Subject.SX.toString()).size();
            }
            // SX follows the same pattern. Its start equals exportLevelResult's level + scSize +
            // smSize + 12.
            int sxSumCount = smSumCount + size + 5;
            Cell cell8 = row.createCell(smSumCount);
            cell8.setCellValue(SX_NAME);
            cell8.setCellStyle(style);
            if (smSumCount != sxSumCount) {
                CellRangeAddress region9 = new CellRangeAddress(0, 0, (short) smSumCount, sxSumCount);
                sheet.addMergedRegion(region9);
            }
            LOGGER.info("smSumCount:{},sxSumCount:{}", smSumCount, sxSumCount);
        } else {
            int size = 0;
            if (Objects.nonNull(subjectMap.get(Subject.CUSTOM.toString()))) {
                size = subjectMap.get(Subject.CUSTOM.toString()).size();
            }
            // Custom block: size teacher columns, plus one more column for type 2. With level 4,
            // two teachers and type 2 the merge covers 4 to 7; with any other type it covers 4 to
            // 6.
            int customSumCount = 0;
            if (type == 2) {
                customSumCount = level + size + 1;
            } else {
                customSumCount = level + size;
            }

            // The title is the configured name of this work's custom subject, keyed by work id and
            // the enum name, for example "12-CUSTOM" for work 12.
            MarkSubject markSubject = markSubjectRepo.findOne(workId + "-" + Subject.CUSTOM.name());

            Cell cell6 = row.createCell(level);
            cell6.setCellValue(markSubject.getName());
            cell6.setCellStyle(style);
            if (level != customSumCount) {
                CellRangeAddress region7 = new CellRangeAddress(0, 0, (short) level, customSumCount);
                sheet.addMergedRegion(region7);
            }
            LOGGER.info("level:{},customSumCount:{}", level, customSumCount);
        }
        return sheet;
    }
    /**
     * 封装头部 公共字段
     *
     * @param sheet
     * @param style
     * @param row
     * @param subjectMap
     * @param workId
     * @return
     */
    public Sheet drawExcelFixedHead(int type, Sheet sheet, CellStyle style, Row row, Map<String, Map<String, ExportLevelResultDTO>> subjectMap, Long workId) {
        // Draws row 0 of the score sheet: six fixed titles in columns 0 to 5, each merged over
        // rows 0 and 1, then a title per subject merged across its block starting at score.
        Cell cell = row.createCell(0);
        cell.setCellValue(EXAM_NUMBER);
        cell.setCellStyle(style);
        CellRangeAddress region1 = new CellRangeAddress(0, 1, (short) 0, (short) 0);
        sheet.addMergedRegion(region1);
        sheet.setColumnWidth(0, 256 * 15);
        Cell cell1 = row.createCell(1);
        cell1.setCellValue(NAME);
        cell1.setCellStyle(style);
        CellRangeAddress region2 = new CellRangeAddress(0, 1, (short) 1, (short) 1);
        sheet.addMergedRegion(region2);
        Cell cell2 = row.createCell(2);
        cell2.setCellValue(AREA_NAME);
        cell2.setCellStyle(style);
        CellRangeAddress region3 = new CellRangeAddress(0, 1, (short) 2, (short) 2);
        sheet.addMergedRegion(region3);
        sheet.setColumnWidth(2, 256 * 30);

        // School and exam room exist only in the score layout. Both get 30-character widths like
        // the area column.
        Cell cell3 = row.createCell(3);
        cell3.setCellValue(SCHOOL);
        cell3.setCellStyle(style);
        CellRangeAddress region4 = new CellRangeAddress(0, 1, (short) 3, (short) 3);
        sheet.addMergedRegion(region4);
        sheet.setColumnWidth(3, 256 * 30);

        Cell cell4 = row.createCell(4);
        cell4.setCellValue(EXAM_ROOM);
        cell4.setCellStyle(style);
        CellRangeAddress region5 = new CellRangeAddress(0, 1, (short) 4, (short) 4);
        sheet.addMergedRegion(region5);
        sheet.setColumnWidth(4, 256 * 30);

        Cell cell5 = row.createCell(5);
        cell5.setCellValue(SOURCE_NAME);
        cell5.setCellStyle(style);
        CellRangeAddress region6 = new CellRangeAddress(0, 1, (short) 5, (short) 5);
        sheet.addMergedRegion(region6);
        if (!imageConfig.isCustomSubject()) {
            int size = 0;
            if (Objects.nonNull(subjectMap.get(Subject.SC.toString()))) {
                size = subjectMap.get(Subject.SC.toString()).size();
            }
            // With type 1, which exportScoreResult passes, the SC block ends at score + size: the
            // teachers plus the final-score column. With three teachers the merge covers 6 to 9.
            // Type 2 would reserve seven more columns.
            int scSumCount = 0;
            if (type == 2) {
                scSumCount = score + size + 7;
            } else {
                scSumCount = score + size;
            }
            Cell cell6 = row.createCell(score);
            cell6.setCellValue(SC_NAME);
            cell6.setCellStyle(style);
            // With no SC teachers, size is 0 and type 1 gives scSumCount equal to score. The
            // single column gets its title without a merge.
            if (score != scSumCount) {
                CellRangeAddress region7 = new CellRangeAddress(0, 0, (short) score, scSumCount);
                sheet.addMergedRegion(region7);
            }
            LOGGER.info("level:{},scSumCount:{}", score, scSumCount);
            // The next block starts one column after the inclusive end, 10 in the example,
            // matching exportScoreResult's score + size + scoreInterval.
            scSumCount += 1;

            size = 0;
            if (Objects.nonNull(subjectMap.get(Subject.SM.toString()))) {
                size = subjectMap.get(Subject.SM.toString()).size();
            }
            int smSumCount = 0;
            if (type == 2) {
                smSumCount = scSumCount + size + 7;
            } else {
                // SM spans its teachers plus the final-score column. The example's two SM teachers
                // give 10 to 12.
                smSumCount = scSumCount + size;
            }
            Cell cell7 = row.createCell(scSumCount);
            cell7.setCellValue(SM_NAME);
            cell7.setCellStyle(style);
            if (scSumCount != smSumCount) {
                CellRangeAddress region8 = new CellRangeAddress(0, 0, (short) scSumCount, smSumCount);
                sheet.addMergedRegion(region8);
            }
            LOGGER.info("scSumCount:{},smSumCount:{}", scSumCount, smSumCount);
            smSumCount += 1;

            size = 0;
            if (Objects.nonNull(subjectMap.get(Subject.SX.toString()))) {
                size = subjectMap.get(Subject.SX.toString()).size();
            }
            int sxSumCount = 0;
            if (type == 2) {
                sxSumCount = smSumCount + size + 7;
            } else {
                // SX likewise. One SX teacher after the example gives 13 to 14.
                sxSumCount = smSumCount + size;
            }
            Cell cell8 = row.createCell(smSumCount);
            cell8.setCellValue(SX_NAME);
            cell8.setCellStyle(style);
            if (smSumCount != sxSumCount) {
                CellRangeAddress region9 = new CellRangeAddress(0, 0, (short) smSumCount, sxSumCount);
                sheet.addMergedRegion(region9);
            }
            LOGGER.info("smSumCount:{},sxSumCount:{}", smSumCount, sxSumCount);
        } else {
            int size = 0;
            if (Objects.nonNull(subjectMap.get(Subject.CUSTOM.toString()))) {
                size = subjectMap.get(Subject.CUSTOM.toString()).size();
            }
            // Custom score block: teachers plus one column for type 2, or teachers only otherwise.
            // Two teachers with type 1 merge 6 to 8.
            int customSumCount = 0;
            if (type == 2) {
                customSumCount = score + size + 1;
            } else {
                customSumCount = score + size;
            }

            MarkSubject markSubject = markSubjectRepo.findOne(workId + "-" + Subject.CUSTOM.name());

            Cell cell6 = row.createCell(score);
            cell6.setCellValue(markSubject.getName());
            cell6.setCellStyle(style);
            if (score != customSumCount) {
                CellRangeAddress region7 = new CellRangeAddress(0, 0, (short) score, customSumCount);
                sheet.addMergedRegion(region7);
            }
            LOGGER.info("level:{},customSumCount:{}", score, customSumCount);
        }
        return sheet;
    }

    /**
     * 导出档位成绩总表
     */
    @RequestMapping(value = "exportLevelResult", method = RequestMethod.GET)
    public void exportLevelResult(@RequestParam Long workId, HttpServletResponse response) {
        StringBuilder sbAll = null;
        if (!imageConfig.isCustomSubject()) {

            // Per subject, the first half lists stage-1 mark tasks of non-missing papers. It names
            // the teacher through enabled MARKER users with mark_right 0 or 2 and joins
            // change_level, whose id, when present, flags a changed level. Because the WHERE tests
            // mt columns, only papers with a stage-1 task survive the left join. The second half
            // adds missing papers and papers with is_test 3, joined ON 1 = 1 to every such marker
            // with a null result, so each such student gets one row per marker. p.id is aliased
            // upload.
            String scSql = new StringBuilder().append("select temp.*, mt.`result`, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, p.mark_by_leader as markByLeader, p.`level`, p.id upload, p.is_missing isMissing, p.is_sample isSample,p.is_one_click isOneClick, cl.id isShift ").append("from student t ").append("left join paper p on t.work_id = p.work_id and t.exam_number = p.exam_number ").append("left join mark_task AS mt on p.work_id = mt.work_id and p.id = mt.paper_id ").append("left join (SELECT mu.id, mu.name AS teacherName, mu.`role`, mu.subject, mu.work_id AS workId FROM mark_user AS mu WHERE mu.work_id = ? AND mu.`role` = 'MARKER' AND (mu.mark_right = 0 OR mu.mark_right = 2) AND mu.subject = 'SC' AND mu.enabled = 1) temp on mt.work_id = temp.workId and mt.marker_id = temp.id ").append("left join  (SELECT id, work_id, paper_id FROM change_level WHERE work_id = ? AND subject = 'SC') cl ON p.work_id = cl.work_id and p.id = cl.paper_id ").append("WHERE mt.work_id = ? AND mt.stage = 1 AND p.is_missing = FALSE ").append("UNION ALL ").append("select temp.*, null as result, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, p.mark_by_leader as markByLeader, p.`level`, p.id upload, p.is_missing missing, p.is_sample isSample,p.is_one_click isOneClick, cl.id isShift from student t ").append("LEFT JOIN paper p ON t.work_id = p.work_id AND t.exam_number = p.exam_number ").append("LEFT JOIN (SELECT  id, work_id, paper_id FROM change_level WHERE work_id = ? AND subject = 'SC') cl ON p.work_id = cl.work_id AND p.id = cl.paper_id ").append("LEFT JOIN (SELECT mu.id,mu.name AS teacherName,mu.`role`,mu.subject, mu.work_id AS workId FROM  mark_user AS mu WHERE mu.work_id = ? AND mu.`role` = 'MARKER' AND (mu.mark_right = 0 OR mu.mark_right = 2) AND mu.subject = 'SC' AND mu.enabled = 1) temp ON 1 = 1 ").append("WHERE (p.is_missing = TRUE OR p.is_test = 3) AND p.work_id = ? AND p.subject = 'SC' ").toString();
            // Same text as scSql except that each 'SC' literal reads 'SM', and in sxSql 'SX'.
            String smSql = new StringBuilder().append("select temp.*, mt.`result`, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, p.mark_by_leader as markByLeader, p.`level`, p.id upload, p.is_missing isMissing, p.is_sample isSample,p.is_one_click isOneClick, cl.id isShift ").append("from student t ").append("left join paper p on t.work_id = p.work_id and t.exam_number = p.exam_number ").append("left join mark_task AS mt on p.work_id = mt.work_id and p.id = mt.paper_id ").append("left join (SELECT mu.id, mu.name AS teacherName, mu.`role`, mu.subject, mu.work_id AS workId FROM mark_user AS mu WHERE mu.work_id = ? AND mu.`role` = 'MARKER' AND (mu.mark_right = 0 OR mu.mark_right = 2) AND mu.subject = 'SM' AND mu.enabled = 1) temp on mt.work_id = temp.workId and mt.marker_id = temp.id ").append("left join  (SELECT id, work_id, paper_id FROM change_level WHERE work_id = ? AND subject = 'SM') cl ON p.work_id = cl.work_id and p.id = cl.paper_id ").append("WHERE mt.work_id = ? AND mt.stage = 1 AND p.is_missing = FALSE ").append("UNION ALL ").append("select temp.*, null as result, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, p.mark_by_leader as markByLeader, p.`level`, p.id upload, p.is_missing missing, p.is_sample isSample,p.is_one_click isOneClick, cl.id isShift from student t ").append("LEFT JOIN paper p ON t.work_id = p.work_id AND t.exam_number = p.exam_number ").append("LEFT JOIN (SELECT  id, work_id, paper_id FROM change_level WHERE work_id = ? AND subject = 'SM') cl ON p.work_id = cl.work_id AND p.id = cl.paper_id ").append("LEFT JOIN (SELECT mu.id,mu.name AS teacherName,mu.`role`,mu.subject, mu.work_id AS workId FROM  mark_user AS mu WHERE mu.work_id = ? AND mu.`role` = 'MARKER' AND (mu.mark_right = 0 OR mu.mark_right = 2) AND mu.subject = 'SM' AND mu.enabled = 1) temp ON 1 = 1 ").append("WHERE (p.is_missing = TRUE OR p.is_test = 3) AND p.work_id = ? AND p.subject = 'SM' ").toString();
            String sxSql = new StringBuilder().append("select temp.*, mt.`result`, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, p.mark_by_leader as markByLeader, p.`level`, p.id upload, p.is_missing isMissing, p.is_sample isSample,p.is_one_click isOneClick, cl.id isShift ").append("from student t ").append("left join paper p on t.work_id = p.work_id and t.exam_number = p.exam_number ").append("left join mark_task AS mt on p.work_id = mt.work_id and p.id = mt.paper_id ").append("left join (SELECT mu.id, mu.name AS teacherName, mu.`role`, mu.subject, mu.work_id AS workId FROM mark_user AS mu WHERE mu.work_id = ? AND mu.`role` = 'MARKER' AND (mu.mark_right = 0 OR mu.mark_right = 2) AND mu.subject = 'SX' AND mu.enabled = 1) temp on mt.work_id = temp.workId and mt.marker_id = temp.id ").append("left join  (SELECT id, work_id, paper_id FROM change_level WHERE work_id = ? AND subject = 'SX') cl ON p.work_id = cl.work_id and p.id = cl.paper_id ").append("WHERE mt.work_id = ? AND mt.stage = 1 AND p.is_missing = FALSE ").append("UNION ALL ").append("select temp.*, null as result, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, p.mark_by_leader as markByLeader, p.`level`, p.id upload, p.is_missing missing, p.is_sample isSample,p.is_one_click isOneClick, cl.id isShift from student t ").append("LEFT JOIN paper p ON t.work_id = p.work_id AND t.exam_number = p.exam_number ").append("LEFT JOIN (SELECT  id, work_id, paper_id FROM change_level WHERE work_id = ? AND subject = 'SX') cl ON p.work_id = cl.work_id AND p.id = cl.paper_id ").append("LEFT JOIN (SELECT mu.id,mu.name AS teacherName,mu.`role`,mu.subject, mu.work_id AS workId FROM  mark_user AS mu WHERE mu.work_id = ? AND mu.`role` = 'MARKER' AND (mu.mark_right = 0 OR mu.mark_right = 2) AND mu.subject = 'SX' AND mu.enabled = 1) temp ON 1 = 1 ").append("WHERE (p.is_missing = TRUE OR p.is_test = 3) AND p.work_id = ? AND p.subject = 'SX' ").toString();
            // Each query receives workId six times, once for each ? placeholder, in order of
            // appearance.
            scSql = sqlUtil.sqlPrint(scSql, workId, workId, workId, workId, workId, workId);
            smSql = sqlUtil.sqlPrint(smSql, workId, workId, workId, workId, workId, workId);
            sxSql = sqlUtil.sqlPrint(sxSql, workId, workId, workId, workId, workId, workId);
            // The three subject texts become one statement: sqlUnionAll is applied to the text so
            // far before the next subject's query is appended, and the whole text runs once in
            // execSqlForMap.
            sbAll = new StringBuilder(sqlUtil.sqlUnionAll(scSql));
            sbAll = sbAll.append(smSql);
            sbAll = new StringBuilder(sqlUtil.sqlUnionAll(sbAll.toString()));
            sbAll = sbAll.append(sxSql);
        } else {
            // Comma joins mean every row needs a matching marker, paper and student. The second
            // half pairs each missing or is_test 3 CUSTOM paper with every eligible marker. The
            // select list has no upload, missing, sample, one-click or shift columns, so those DTO
            // fields stay unset in custom exports.
            String customSql = new StringBuilder().append("select temp.*, mt.`result`, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, p.mark_by_leader as markByLeader, p.`level` ").append("from mark_task as mt , ").append("(select mu.id, mu.name as teacherName, mu.`role`, mu.subject, mu.work_id as workId from mark_user as mu where mu.work_id = ? and mu.`role` = 'MARKER'and (mu.mark_right = 0 or mu.mark_right = 2) and mu.subject = 'CUSTOM' and mu.enabled = 1) temp, ").append("paper p, ").append("student t ").append("where mt.marker_id = temp.id and mt.paper_id = p.id and t.exam_number = p.exam_number and mt.work_id = ? and mt.stage = 1 and p.is_missing = false ").append("UNION ALL ").append("select temp.*, null as result, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, p.mark_by_leader as markByLeader, p.`level` ").append("from paper p, (select mu.id, mu.name as teacherName, mu.`role`, mu.subject, mu.work_id as workId from mark_user as mu where mu.work_id = ? and mu.`role` = 'MARKER' and (mu.mark_right = 0 or mu.mark_right = 2) and mu.subject = 'CUSTOM' and mu.enabled = 1) temp, student t ").append("where (p.is_missing = true or p.is_test = 3) and p.work_id = ? and p.subject = 'CUSTOM' and t.exam_number = p.exam_number ").toString();
            customSql = sqlUtil.sqlPrint(customSql, workId, workId, workId, workId);
            sbAll = new StringBuilder(customSql);
        }
        // A null list skips everything below, so no workbook is written to the response.
        List list = sqlUtil.execSqlForMap(sbAll.toString());
        if (Objects.nonNull(list)) {
            //key1:subject  key2:teacherName
            Map<String, Map<String, ExportLevelResultDTO>> subjectMap = new HashMap<>();
            //key1:examNumber  key2:SubjectWithTeacherName
            Map<String, Map<String, ExportLevelResultDTO>> studentAnswerMap = new HashMap<>();
            Map<String, ExportLevelResultDTO> exportLevelResultDTOs = new HashMap<>();
            // After this call subjectMap holds one entry per teacher name per subject,
            // studentAnswerMap one per subject-and-teacher key per exam number, and
            // exportLevelResultDTOs one per exam number. All later drawing reads only these maps.
            this.assembleData(list, subjectMap, studentAnswerMap, exportLevelResultDTOs);
            // SXSSFWorkbook keeps only a window of recent rows in memory (100 by default) and
            // flushes older rows. Both header rows are therefore filled completely before any data
            // row is created.
            SXSSFWorkbook wb = new SXSSFWorkbook();
            Sheet sheet = wb.createSheet(LEVEL_FILE_NAME);
            CellStyle style = wb.createCellStyle();
            style.setAlignment(CellStyle.ALIGN_CENTER);
            style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
            // 构建头单元格
            Row row = sheet.createRow(0);
            // levelInterval (2) goes in as the type, and the same value goes to drawExcelTeacher,
            // so the title merges and the six status headers line up.
            sheet = this.drawExcelFixedHeadLevel(levelInterval,sheet, style, row, subjectMap, workId);

            // 构建动态列
            Row dynamicHeadRow = sheet.createRow(1);
            if (!imageConfig.isCustomSubject()) {
                Map<String, ExportLevelResultDTO> scMap = subjectMap.get(Subject.SC.toString());
                int size = 0;
                // Offsets mirror drawExcelFixedHeadLevel: SC starts at level, SM at level + scSize
                // + 6, SX at level + scSize + smSize + 12. With two SC and three SM teachers: SC 4
                // to 11, SM 12 to 20, SX from 21. drawExcelTeacher runs even for a null or empty
                // map, so every subject still gets its status headers.
                this.drawExcelTeacher(levelInterval,scMap, sheet, style, dynamicHeadRow, new AtomicInteger(level));
                // Read after the call; a null or empty map adds 0.
                size = Objects.nonNull(scMap) && scMap.size() > 0 ? scMap.size() : 0;
                Map<String, ExportLevelResultDTO> smMap = subjectMap.get(Subject.SM.toString());
                this.drawExcelTeacher(levelInterval,smMap, sheet, style, dynamicHeadRow, new AtomicInteger(level + size + 6));
                size += Objects.nonNull(smMap) && smMap.size() > 0 ? smMap.size() : 0;
                Map<String, ExportLevelResultDTO> sxMap = subjectMap.get(Subject.SX.toString());
                this.drawExcelTeacher(levelInterval,sxMap, sheet, style, dynamicHeadRow, new AtomicInteger(level + size + 12));

                // 构建数据节点
                AtomicInteger cellIndex = new AtomicInteger(0);
                // sheet is reassigned above, so the lambdas capture this final copy. The
                // AtomicIntegers exist because a lambda cannot change a captured local int.
                Sheet finalSheet = sheet;

                AtomicInteger i = new AtomicInteger(0);
                // Data starts at row 2, below both header rows. i counts students in HashMap
                // iteration order, so rows are not sorted by exam number.
                AtomicInteger r = new AtomicInteger(2);
                exportLevelResultDTOs.forEach((listk, listv) -> {
                    int firstRow = i.get() + r.get();
                    // Reset for each student, so the four fixed fields always land in columns 0 to
                    // 3.
                    cellIndex.set(0);
                    Row hssfRow = finalSheet.createRow(firstRow);
                    // 每行 公共固定字段 考试号
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getExamNumber(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 姓名
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getStudentName(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 考区
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getAreaName(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 生源地
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getSourceName(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 阅卷员评卷结果
                    Map<String, ExportLevelResultDTO> map = studentAnswerMap.get(listv.getExamNumber());
                    if (Objects.nonNull(map) && map.size() > 0) {
                        map.forEach((k, v) -> {
                            if (k.contains(Subject.SC.toString())) {
                                // The teacher's column is the firstCol that drawExcelTeacher
                                // recorded on the subjectMap entry of the same name.
                                ExportLevelResultDTO exportLevelResultDTO = scMap.get(v.getTeacherName());
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getResult(), firstRow, firstRow, exportLevelResultDTO.getFirstCol(), exportLevelResultDTO.getFirstCol()));
                                // The level and five status flags go to the six columns after the
                                // SC teachers: level + scSize is FINAL, then +1 upload, +2
                                // missing, +3 sample, +4 one-click, +5 shift; with two SC teachers
                                // that is 6 to 11. Upload shows 是 when the paper id is present;
                                // missing, sample and one-click need a true Boolean; shift needs a
                                // change_level id. Every SC entry rewrites these cells with its
                                // own values, so the last one iterated remains.
                                if (Objects.nonNull(v.getLevel())) {
                                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getLevel(), firstRow, firstRow, level + (scMap == null ? 0 : scMap.size()), level + (scMap == null ? 0 : scMap.size())));
                                }
                                //上传
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getUpload()) ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size())+1, level + (scMap == null ? 0 : scMap.size())+1));
                                //缺考
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getMissing()) && v.getMissing() ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size())+2, level + (scMap == null ? 0 : scMap.size())+2));
                                //标准卷
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getSample()) && v.getSample() ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size())+3, level + (scMap == null ? 0 : scMap.size())+3));
                                //一键定档
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getOneClick()) && v.getOneClick() ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size())+4, level + (scMap == null ? 0 : scMap.size())+4));
                                //改档
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getIsShift()) ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size())+5, level + (scMap == null ? 0 : scMap.size())+5));

                            } else if (k.contains(Subject.SM.toString())) {
                                // SM's FINAL column is level + scSize + smSize + 6, the first
                                // column after the SM teachers: 4 + 2 + 3 + 6 = 15 in the example,
                                // with the statuses at 16 to 20.
                                ExportLevelResultDTO exportLevelResultDTO = smMap.get(v.getTeacherName());
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getResult(), firstRow, firstRow, exportLevelResultDTO.getFirstCol(), exportLevelResultDTO.getFirstCol()));
                                if (Objects.nonNull(v.getLevel())) {
                                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getLevel(), firstRow, firstRow, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+5+1, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+5+1));
                                }
                                //上传
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getUpload()) ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+5+2, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+5+2));
                                //缺考
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getMissing()) && v.getMissing() ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+5+3, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+5+3));
                                //标准卷
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getSample()) && v.getSample() ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+5+4, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+5+4));
                                //一键定档
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getOneClick()) && v.getOneClick() ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+5+5, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+5+5));
                                //改档
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getIsShift()) ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+5+6, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+5+6));



                            } else if (k.contains(Subject.SX.toString())) {
                                // SX's FINAL column is level + scSize + smSize + sxSize + 12. With
                                // one SX teacher at 21 it is 4 + 2 + 3 + 1 + 12 = 22, and the
                                // statuses run to 27.
                                ExportLevelResultDTO exportLevelResultDTO = sxMap.get(v.getTeacherName());
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getResult(), firstRow, firstRow, exportLevelResultDTO.getFirstCol(), exportLevelResultDTO.getFirstCol()));
                                if (Objects.nonNull(v.getLevel())) {
                                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getLevel(), firstRow, firstRow, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+12, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+12));
                                }
                                //上传
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getUpload()) ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+12+1, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+12+1));
                                //缺考
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getMissing()) && v.getMissing() ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+12+2, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+12+2));
                                //标准卷
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getSample()) && v.getSample() ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+12+3, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+12+3));
                                //一键定档
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getOneClick()) && v.getOneClick() ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+12+4, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+12+4));
                                //改档
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(Objects.nonNull(v.getIsShift()) ? "是" : "否", firstRow, firstRow,
                                        level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+12+5, level + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+12+5));



                            }
                        });
                    }
                    // Moves to the next sheet row only after all of this student's results are
                    // written.
                    i.getAndIncrement();
                });

            } else {
                // Teacher and status headers are drawn only when the custom subject has markers,
                // unlike the standard-subject branch.
                Map<String, ExportLevelResultDTO> customMap = subjectMap.get(Subject.CUSTOM.toString());
                int size = 0;
                if (Objects.nonNull(customMap) && customMap.size() > 0) {
                    this.drawExcelTeacher(levelInterval,customMap, sheet, style, dynamicHeadRow, new AtomicInteger(level));
                    size = customMap.size();
                }
                AtomicInteger cellIndex = new AtomicInteger(0);
                Sheet finalSheet = sheet;

                AtomicInteger i = new AtomicInteger(0);
                AtomicInteger r = new AtomicInteger(2);
                exportLevelResultDTOs.forEach((listk, listv) -> {
                    int firstRow = i.get() + r.get();
                    cellIndex.set(0);
                    Row hssfRow = finalSheet.createRow(firstRow);
                    // 每行 公共固定字段 考试号
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getExamNumber(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 姓名
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getStudentName(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 考区
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getAreaName(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 生源地
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getSourceName(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 阅卷员评卷结果
                    Map<String, ExportLevelResultDTO> map = studentAnswerMap.get(listv.getExamNumber());
                    if (Objects.nonNull(map) && map.size() > 0) {
                        map.forEach((k, v) -> {
                                // The subject part of the key is not tested, since only CUSTOM
                                // rows are queried in this mode.
                                ExportLevelResultDTO exportLevelResultDTO = customMap.get(v.getTeacherName());
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getResult(), firstRow, firstRow, exportLevelResultDTO.getFirstCol(), exportLevelResultDTO.getFirstCol()));
                                // A leader-marked level is written in the column right after the
                                // teachers, and any non-null level also one column further. With
                                // teachers at 4 and 5, the leader level goes to 6 and the level to
                                // 7.
                                if (v.getMarkByLeader()) {
                                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getLevel(), firstRow, firstRow, level + (customMap == null ? 0 : customMap.size()), level + (customMap == null ? 0 : customMap.size())));
                                }
                                if (Objects.nonNull(v.getLevel())) {
                                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getLevel(), firstRow, firstRow, level + (customMap == null ? 0 : customMap.size())+1, level + (customMap == null ? 0 : customMap.size())+1));
                                }
                        });
                    }
                    i.getAndIncrement();
                });

            }
            ExportUtils.exportEXCEL(LEVEL_FILE_NAME, wb, response);
        }
    }

    /**
     * 导出分数成绩总表
     */
    @RequestMapping(value = "exportScoreResult", method = RequestMethod.GET)
    public void exportScoreResult(@RequestParam Long workId, HttpServletResponse response) {
        StringBuilder sbAll = null;
        if (!imageConfig.isCustomSubject()) {
            // The first half lists stage-2 mark tasks of non-missing papers marked by enabled
            // MARKER users with mark_right 1 or 2. The second half pairs every missing paper of
            // the subject with every such marker at result 0. IFNULL turns absent results and
            // paper scores into 0, and the paper score is aliased level, so the DTO's level field
            // carries the final score here. Comma joins need a match in every table.
            String scSql = new StringBuilder().append("select temp.*, IFNULL(mt.`result`,0) as result, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, t.school, t.exam_room examRoom, IFNULL(p.score,0) as level,p.mark_by_leader as markByLeader ").append("from mark_task as mt , ").append("(select mu.id, mu.name as teacherName, mu.`role`, mu.subject, mu.work_id as workId from mark_user as mu where mu.work_id = ? and mu.`role` = 'MARKER'and (mu.mark_right = 1 or mu.mark_right = 2) and mu.subject = 'SC'and mu.enabled = 1) temp, ").append("paper p, ").append("student t ").append("where mt.marker_id = temp.id and mt.paper_id = p.id and t.exam_number = p.exam_number and mt.work_id = ? and mt.stage = 2 and p.is_missing = false ").append("UNION ALL ").append("select temp.*, 0 as result, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, t.school, t.exam_room examRoom, IFNULL(p.score,0) as level, p.mark_by_leader as markByLeader ").append("from paper p, (select mu.id, mu.name as teacherName, mu.`role`, mu.subject, mu.work_id as workId from mark_user as mu where mu.work_id = ? and mu.`role` = 'MARKER' and (mu.mark_right = 1 or mu.mark_right = 2) and mu.subject = 'SC' and mu.enabled = 1) temp, student t ").append("where p.is_missing = true and p.work_id = ? and p.subject = 'SC' and t.exam_number = p.exam_number ").toString();
            String smSql=new StringBuilder().append("select temp.*, IFNULL(mt.`result`,0) as result, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, t.school, t.exam_room examRoom, IFNULL(p.score,0) as level,p.mark_by_leader as markByLeader ").append("from mark_task as mt , ").append("(select mu.id, mu.name as teacherName, mu.`role`, mu.subject, mu.work_id as workId from mark_user as mu where mu.work_id = ? and mu.`role` = 'MARKER'and (mu.mark_right = 1 or mu.mark_right = 2) and mu.subject = 'SM'and mu.enabled = 1) temp, ").append("paper p, ").append("student t ").append("where mt.marker_id = temp.id and mt.paper_id = p.id and t.exam_number = p.exam_number and mt.work_id = ? and mt.stage = 2 and p.is_missing = false ").append("UNION ALL ").append("select temp.*, 0 as result, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, t.school, t.exam_room examRoom, IFNULL(p.score,0) as level, p.mark_by_leader as markByLeader ").append("from paper p, (select mu.id, mu.name as teacherName, mu.`role`, mu.subject, mu.work_id as workId from mark_user as mu where mu.work_id = ? and mu.`role` = 'MARKER' and (mu.mark_right = 1 or mu.mark_right = 2) and mu.subject = 'SM' and mu.enabled = 1) temp, student t ").append("where p.is_missing = true and p.work_id = ? and p.subject = 'SM' and t.exam_number = p.exam_number ").toString();
            String sxSql=new StringBuilder().append("select temp.*, IFNULL(mt.`result`,0) as result, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, t.school, t.exam_room examRoom, IFNULL(p.score,0) as level,p.mark_by_leader as markByLeader ").append("from mark_task as mt , ").append("(select mu.id, mu.name as teacherName, mu.`role`, mu.subject, mu.work_id as workId from mark_user as mu where mu.work_id = ? and mu.`role` = 'MARKER'and (mu.mark_right = 1 or mu.mark_right = 2) and mu.subject = 'SX'and mu.enabled = 1) temp, ").append("paper p, ").append("student t ").append("where mt.marker_id = temp.id and mt.paper_id = p.id and t.exam_number = p.exam_number and mt.work_id = ? and mt.stage = 2 and p.is_missing = false ").append("UNION ALL ").append("select temp.*, 0 as result, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, t.school, t.exam_room examRoom, IFNULL(p.score,0) as level, p.mark_by_leader as markByLeader ").append("from paper p, (select mu.id, mu.name as teacherName, mu.`role`, mu.subject, mu.work_id as workId from mark_user as mu where mu.work_id = ? and mu.`role` = 'MARKER' and (mu.mark_right = 1 or mu.mark_right = 2) and mu.subject = 'SX' and mu.enabled = 1) temp, student t ").append("where p.is_missing = true and p.work_id = ? and p.subject = 'SX' and t.exam_number = p.exam_number ").toString();
            // Four ? placeholders per query, each filled with workId.
            scSql=sqlUtil.sqlPrint(scSql,workId,workId,workId,workId);
            smSql=sqlUtil.sqlPrint(smSql,workId,workId,workId,workId);
            sxSql=sqlUtil.sqlPrint(sxSql,workId,workId,workId,workId);
            // Chained into one statement the same way as in the level export.
            sbAll= new StringBuilder(sqlUtil.sqlUnionAll(scSql));
            sbAll=sbAll.append(smSql);
            sbAll=new StringBuilder(sqlUtil.sqlUnionAll(sbAll.toString()));
            sbAll=sbAll.append(sxSql);
        } else {
            // Same shape as the standard-subject queries, with every subject filter set to
            // 'CUSTOM'.
            String customSql = new StringBuilder().append("select temp.*, IFNULL(mt.`result`,0) as result, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, t.school, t.exam_room examRoom, IFNULL(p.score,0) as level,p.mark_by_leader as markByLeader ").append("from mark_task as mt , ").append("(select mu.id, mu.name as teacherName, mu.`role`, mu.subject, mu.work_id as workId from mark_user as mu where mu.work_id = ? and mu.`role` = 'MARKER'and (mu.mark_right = 1 or mu.mark_right = 2) and mu.subject = 'CUSTOM'and mu.enabled = 1) temp, ").append("paper p, ").append("student t ").append("where mt.marker_id = temp.id and mt.paper_id = p.id and t.exam_number = p.exam_number and mt.work_id = ? and mt.stage = 2 and p.is_missing = false ").append("UNION ALL ").append("select temp.*, 0 as result, p.source_name as sourceName, p.exam_number as examNumber, p.student_name as studentName, t.area_name as areaName, t.school, t.exam_room examRoom, IFNULL(p.score,0) as level, p.mark_by_leader as markByLeader ").append("from paper p, (select mu.id, mu.name as teacherName, mu.`role`, mu.subject, mu.work_id as workId from mark_user as mu where mu.work_id = ? and mu.`role` = 'MARKER' and (mu.mark_right = 1 or mu.mark_right = 2) and mu.subject = 'CUSTOM' and mu.enabled = 1) temp, student t ").append("where p.is_missing = true and p.work_id = ? and p.subject = 'CUSTOM' and t.exam_number = p.exam_number ").toString();
            customSql=sqlUtil.sqlPrint(customSql,workId,workId,workId,workId);
            sbAll= new StringBuilder(customSql);
        }
        List list = sqlUtil.execSqlForMap(sbAll.toString());
        if (Objects.nonNull(list)) {

            //key1:subject  key2:teacherName
            Map<String, Map<String, ExportLevelResultDTO>> subjectMap = new HashMap<>();
            //key1:examNumber  key2:SubjectWithTeacherName
            Map<String, Map<String, ExportLevelResultDTO>> studentAnswerMap = new HashMap<>();
            Map<String, ExportLevelResultDTO> exportLevelResultDTOs = new HashMap<>();
            this.assembleData(list, subjectMap, studentAnswerMap, exportLevelResultDTOs);
            SXSSFWorkbook wb = new SXSSFWorkbook();
            Sheet sheet = wb.createSheet(SCORE_FILE_NAME);
            CellStyle style = wb.createCellStyle();
            style.setAlignment(CellStyle.ALIGN_CENTER);
            style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
            // 构建头单元格
            Row row = sheet.createRow(0);
            // scoreInterval (1) as the type gives each subject block one final-score column after
            // its teachers.
            sheet =  this.drawExcelFixedHead(scoreInterval,sheet, style, row, subjectMap, workId);

            // 构建动态列
            Row dynamicHeadRow = sheet.createRow(1);
            if (!imageConfig.isCustomSubject()) {
                // Offsets mirror the score header: SC at score, SM at score + scSize + 1, SX at
                // score + scSize + smSize + 2. With 3 SC, 2 SM and 1 SX teachers: SC 6 to 9, SM 10
                // to 12, SX 13 to 14, and each block's last column holds the final score.
                Map<String, ExportLevelResultDTO> scMap = subjectMap.get(Subject.SC.toString());
                int size = 0;
                // An absent or empty subject draws no headers here and adds 0 to size. This
                // differs from the level sheet, which always draws its status headers.
                if (Objects.nonNull(scMap) && scMap.size() > 0) {
                    this.drawExcelTeacher(scoreInterval,scMap, sheet, style, dynamicHeadRow, new AtomicInteger(score));
                    size = scMap.size();
                }
                Map<String, ExportLevelResultDTO> smMap = subjectMap.get(Subject.SM.toString());
                if (Objects.nonNull(smMap) && smMap.size() > 0) {
                    this.drawExcelTeacher(scoreInterval,smMap, sheet, style, dynamicHeadRow, new AtomicInteger(score + size + scoreInterval));
                    size += smMap.size();
                }
                Map<String, ExportLevelResultDTO> sxMap = subjectMap.get(Subject.SX.toString());
                if (Objects.nonNull(sxMap) && sxMap.size() > 0) {
                    this.drawExcelTeacher(scoreInterval,sxMap, sheet, style, dynamicHeadRow, new AtomicInteger(score + size + scoreInterval*2));
                }

                // 构建数据节点
                AtomicInteger cellIndex = new AtomicInteger(0);
                Sheet finalSheet = sheet;

                AtomicInteger i = new AtomicInteger(0);
                AtomicInteger r = new AtomicInteger(2);
                // Rows start at 2 and follow HashMap order, as in the level export.
                exportLevelResultDTOs.forEach((listk, listv) -> {
                    int firstRow = i.get() + r.get();
                    cellIndex.set(0);
                    Row hssfRow = finalSheet.createRow(firstRow);
                    // 每行 公共固定字段 考试号
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getExamNumber(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 姓名
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getStudentName(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 考区
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getAreaName(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 学校
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getSchool(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 考场
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getExamRoom(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 生源地
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getSourceName(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 阅卷员评卷结果
                    Map<String, ExportLevelResultDTO> map = studentAnswerMap.get(listv.getExamNumber());
                    if (Objects.nonNull(map) && map.size() > 0) {
                        map.forEach((k, v) -> {
                            if (k.contains(Subject.SC.toString())) {
                                // SC's final score, carried in the DTO's level field, goes to
                                // score + scSize: 9 with three SC teachers. Each SC entry rewrites
                                // it with its own row's value.
                                ExportLevelResultDTO exportLevelResultDTO = scMap.get(v.getTeacherName());
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getResult(), firstRow, firstRow, exportLevelResultDTO.getFirstCol(), exportLevelResultDTO.getFirstCol()));
                                if (Objects.nonNull(v.getLevel())) {
                                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getLevel(), firstRow, firstRow, score + (scMap == null ? 0 : scMap.size()), score + (scMap == null ? 0 : scMap.size())));
                                }
                            } else if (k.contains(Subject.SM.toString())) {
                                // SM's final score goes to score + scSize + smSize +
                                // scoreInterval: 6 + 3 + 2 + 1 = 12.
                                ExportLevelResultDTO exportLevelResultDTO = smMap.get(v.getTeacherName());
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getResult(), firstRow, firstRow, exportLevelResultDTO.getFirstCol(), exportLevelResultDTO.getFirstCol()));
                                if (Objects.nonNull(v.getLevel())) {
                                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getLevel(), firstRow, firstRow, score + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+scoreInterval, score + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size())+scoreInterval));
                                }
                            } else if (k.contains(Subject.SX.toString())) {
                                // SX's final score goes to score + scSize + smSize + sxSize + 2 ×
                                // scoreInterval: 6 + 3 + 2 + 1 + 2 = 14.
                                ExportLevelResultDTO exportLevelResultDTO = sxMap.get(v.getTeacherName());
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getResult(), firstRow, firstRow, exportLevelResultDTO.getFirstCol(), exportLevelResultDTO.getFirstCol()));
                                if (Objects.nonNull(v.getLevel())) {
                                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getLevel(), firstRow, firstRow, score + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+scoreInterval*2, score + (scMap == null ? 0 : scMap.size()) + (smMap == null ? 0 : smMap.size()) + (sxMap == null ? 0 : sxMap.size())+scoreInterval*2));
                                }
                            }
                        });
                    }
                    i.getAndIncrement();
                });
            }else {
                // Teacher headers and the final-score header appear only when the custom subject
                // has markers.
                Map<String, ExportLevelResultDTO> customMap = subjectMap.get(Subject.CUSTOM.toString());
                int size = 0;
                if (Objects.nonNull(customMap) && customMap.size() > 0) {
                    this.drawExcelTeacher(scoreInterval,customMap, sheet, style, dynamicHeadRow, new AtomicInteger(score));
                    size = customMap.size();
                }
                AtomicInteger cellIndex = new AtomicInteger(0);
                Sheet finalSheet = sheet;

                AtomicInteger i = new AtomicInteger(0);
                AtomicInteger r = new AtomicInteger(2);
                exportLevelResultDTOs.forEach((listk, listv) -> {
                    int firstRow = i.get() + r.get();
                    cellIndex.set(0);
                    Row hssfRow = finalSheet.createRow(firstRow);
                    // 每行 公共固定字段 考试号
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getExamNumber(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 姓名
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getStudentName(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 考区
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getAreaName(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 学校
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getSchool(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 考场
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getExamRoom(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 每行 公共固定字段 生源地
                    this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(listv.getSourceName(), firstRow, firstRow, cellIndex.get(), cellIndex.get()));
                    cellIndex.getAndIncrement();
                    // 阅卷员评卷结果
                    Map<String, ExportLevelResultDTO> map = studentAnswerMap.get(listv.getExamNumber());
                    if (Objects.nonNull(map) && map.size() > 0) {
                        map.forEach((k, v) -> {
                            // The result goes in the teacher's recorded column, and the final
                            // score at score + customSize, which is 8 for two teachers at 6 and 7.
                            ExportLevelResultDTO exportLevelResultDTO = customMap.get(v.getTeacherName());
                            this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getResult(), firstRow, firstRow, exportLevelResultDTO.getFirstCol(), exportLevelResultDTO.getFirstCol()));
                            if (Objects.nonNull(v.getLevel())) {
                                this.drawExcelFixedHead(finalSheet, style, hssfRow, new HeaderNode(v.getLevel(), firstRow, firstRow, score + (customMap == null ? 0 : customMap.size()), score + (customMap == null ? 0 : customMap.size())));
                            }

                        });
                    }
                    i.getAndIncrement();
                });

            }
            ExportUtils.exportEXCEL(SCORE_FILE_NAME, wb, response);
        }
    }

    /**
     * Turns each SQL row map into an ExportLevelResultDTO by round-tripping it through Gson JSON,
     * then files it three ways for the drawing code. Gson matches map keys to the DTO's JSON field
     * names, so renaming a SQL alias can leave a DTO field null without any error.
     */
    public void assembleData(List list, Map<String, Map<String, ExportLevelResultDTO>> subjectMap, Map<String, Map<String, ExportLevelResultDTO>> studentAnswerMap,
                             Map<String, ExportLevelResultDTO> exportLevelResultDTOs) {
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            Gson gson = new Gson();
            ExportLevelResultDTO exportLevelResultDTO = gson.fromJson(gson.toJson(map), ExportLevelResultDTO.class);
            //key:examNumber
            exportLevelResultDTOs.put(exportLevelResultDTO.getExamNumber(), exportLevelResultDTO);

            // One slim entry per subject and teacher name; a repeat replaces the earlier object,
            // and the survivor is the one drawExcelTeacher gives a column. A null subject or
            // teacher name becomes a null key, which HashMap accepts.
            if (subjectMap.containsKey(exportLevelResultDTO.getSubject())) {
                subjectMap.get(exportLevelResultDTO.getSubject()).put(exportLevelResultDTO.getTeacherName(), new ExportLevelResultDTO(exportLevelResultDTO.getExamNumber(), exportLevelResultDTO.getTeacherName(), exportLevelResultDTO.getResult()));
            } else {
                Map<String, ExportLevelResultDTO> m = new HashMap<>();
                m.put(exportLevelResultDTO.getTeacherName(), new ExportLevelResultDTO(exportLevelResultDTO.getExamNumber(), exportLevelResultDTO.getTeacherName(), exportLevelResultDTO.getResult()));
                subjectMap.put(exportLevelResultDTO.getSubject(), m);
            }

            // Per student, results are keyed by subject code, ":" and teacher name, and a later
            // row for the same pair replaces the earlier one. The value carries what the data pass
            // prints: result, leader flag, level, teacher and the status fields. School and exam
            // room are copied too, though the data pass reads those from exportLevelResultDTOs.
            if (studentAnswerMap.containsKey(exportLevelResultDTO.getExamNumber())) {
                studentAnswerMap.get(exportLevelResultDTO.getExamNumber()).put(exportLevelResultDTO.getSubject() + ":" + exportLevelResultDTO.getTeacherName(), new ExportLevelResultDTO(exportLevelResultDTO.getResult(), exportLevelResultDTO.getMarkByLeader(), exportLevelResultDTO.getLevel(), exportLevelResultDTO.getTeacherName(),
                        exportLevelResultDTO.getUpload(),exportLevelResultDTO.getMissing(),exportLevelResultDTO.getSample(),exportLevelResultDTO.getOneClick(),exportLevelResultDTO.getIsShift(),exportLevelResultDTO.getSchool(),exportLevelResultDTO.getExamRoom()));
            } else {
                Map<String, ExportLevelResultDTO> m = new HashMap<>();
                m.put(exportLevelResultDTO.getSubject() + ":" + exportLevelResultDTO.getTeacherName(), new ExportLevelResultDTO(exportLevelResultDTO.getResult(), exportLevelResultDTO.getMarkByLeader(), exportLevelResultDTO.getLevel(), exportLevelResultDTO.getTeacherName(),
                        exportLevelResultDTO.getUpload(),exportLevelResultDTO.getMissing(),exportLevelResultDTO.getSample(),exportLevelResultDTO.getOneClick(),exportLevelResultDTO.getIsShift(),exportLevelResultDTO.getSchool(),exportLevelResultDTO.getExamRoom()));
                studentAnswerMap.put(exportLevelResultDTO.getExamNumber(), m);
            }
        }
    }

}
