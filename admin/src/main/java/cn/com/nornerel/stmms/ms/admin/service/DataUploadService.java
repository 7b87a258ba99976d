/*
 * Imports student rosters from spreadsheets and stores scanned answer sheets for a work, keeping
 * Paper rows and each student's per-subject upload flags in step. uploadPaper writes the incoming
 * image (XOR-encoded or plain) and a thumbnail to disk, hashes both, then updates or creates the
 * Paper; savePaper does the Paper and flag part for images already on disk. The three spreadsheet
 * imports run ExcelReader with a per-row handler that returns an ExcelError or null; errorsString
 * joins the errors and a non-empty result is thrown. getRandom draws Paper sequence numbers from
 * RandomUtil's per-work pool for every path that creates a Paper.
 */
package cn.com.nornerel.stmms.ms.admin.service;

import cn.com.nornerel.stmms.ms.admin.dto.StudentDTO;
import cn.com.nornerel.stmms.ms.admin.dto.StudentRelateDTO;
import cn.com.nornerel.stmms.ms.commons.config.ImageCompressionConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageConfig;
import cn.com.nornerel.stmms.ms.commons.config.ImageServerConfig;
import cn.com.nornerel.stmms.ms.commons.config.SystemConfig;
import cn.com.nornerel.stmms.ms.commons.constant.SystemConstant;
import cn.com.nornerel.stmms.ms.commons.utils.MD5Util;
import cn.com.nornerel.stmms.ms.commons.utils.RandomUtil;
import cn.com.nornerel.stmms.ms.commons.utils.excel.ExcelError;
import cn.com.nornerel.stmms.ms.commons.utils.excel.ExcelReader;
import cn.com.nornerel.stmms.ms.commons.utils.excel.ExcelReaderHandle;
import cn.com.nornerel.stmms.ms.commons.utils.image.ImageCompression;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.ExamQuestion;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Student;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.repository.ExamQuestionRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.StudentRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.util.StreamUtils;

/**
 * Every public import and upload method runs in its own Spring transaction and marks it
 * rollback-only on failure, so database rows change together or not at all.
 */
@Service
public class DataUploadService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DataUploadService.class);

  @Autowired
  private StudentRepo studentRepo;

  @Autowired
  private ExamQuestionRepo examQuestionRepo;

  @Autowired
  private PaperRepo paperRepo;


  @Autowired
  private SystemConfig systemConfig;

  @Autowired
  private ImageCompressionConfig compressionConfig;

  @Autowired
  private MarkTaskRepo markTaskRepo;
  
  @Autowired
  ImageConfig imageConfig;
  
  @Autowired
  MarkSubjectRepo markSubjectRepo;
  
  @Autowired
  WorkRepo workRepo;
  
  /**
   * Holds the per-work pool of candidate sequence numbers that getRandom draws from.
   */
  @Autowired
  RandomUtil randomUtil;
  
  @Autowired
  ImageServerConfig imageServerConfig;

  /**
   * Used only to re-read and row-lock a Student before its upload status string is rewritten.
   */
  @PersistenceContext
  EntityManager entityManager;

  /**
   * Stores one student's sheet image for a subject, builds its thumbnail, records MD5 hashes of
   * both on the Paper and, for a first upload, marks the subject as uploaded on the student; in
   * custom-subject mode the subject argument is replaced by CUSTOM.
   */
  @Transactional
  public void uploadPaper(Long studentId, Subject subject, InputStream in, boolean isManual)
      throws Exception {
	long start = System.currentTimeMillis();
	LOGGER.info("准备生成裁切原图和缩略图:{}", start);
	File imageFileTemp = null;
    try {
      FileInputStream sheetIn = null;
      FileInputStream slicein = null;
      Student student = studentRepo.findOne(studentId);
      
      if (imageConfig.isCustomSubject()) {
    	  subject = Subject.CUSTOM;
      }
      
	  // A null imageEncrypt setting is not equal to 1, so it takes the plain branch below.
	  if (Objects.equals(ParamCache.paramMap.get(student.getWorkId()).getImageEncrypt(), 1)) {
		  
		  // Images go under imageDir/workId/subject/areaCode and thumbnails under the matching
		  // thumbDir path, both named by the MD5 rule rather than the exam number.
		  String imageDir = systemConfig.getImageDir() + File.separator + student.getWorkId()
			      		+ File.separator + subject + File.separator + student.getAreaCode();
	      File out = new File(imageDir);
		  if (!out.exists()) {
			  out.mkdirs();
		  }
		  String imageMd5 = MD5Util.getImageRuleMd5(student.getWorkId(), subject.ordinal(), student.getAreaCode(),student.getExamNumber(), student.getId());
		  File imageFile = new File(imageDir + File.separator + imageMd5 + ".jpg");
		  // The plain temp copy exists only so the thumbnail can be built from a decodable image;
		  // the finally block deletes it.
		  imageFileTemp = new File(imageDir + File.separator + imageMd5 + "temp.jpg");
		  LOGGER.info("image存放目录:{}", imageFile.getPath());
		  OutputStream outputStream = new FileOutputStream(imageFile);
		  OutputStream outputStreamTemp = new FileOutputStream(imageFileTemp);
          int index = 0;
          byte[] bytes = new byte[1024];
          byte[] bytesEnc = new byte[1024];
          while ((index = in.read(bytes)) != -1) {
        	  //加密存放
        	  for(int i=0; i<index; i++){
        	   	// Each byte is XORed with the same key byte, so XORing the stored file again
        	   	// yields the original bytes.
        	   	bytesEnc[i] = (byte)(bytes[i] ^ SystemConstant.SECRET_KEY);
        	  }
        	  outputStream.write(bytesEnc, 0, index);
        	  //未加密存放
        	  outputStreamTemp.write(bytes, 0, index);
          }
          in.close();
          outputStream.flush();
          outputStream.close();
          outputStreamTemp.flush();
          outputStreamTemp.close();
          String thumbDir = systemConfig.getThumbDir() + File.separator + student.getWorkId()
    		    	+ File.separator + subject + File.separator + student.getAreaCode();
          File thumb = new File(thumbDir);
    	  if (!thumb.exists()) {
    		  thumb.mkdirs();
    	  }
    	  // Compression reads the temp copy, because the encoded file is not a valid image.
    	  BufferedImage bufferedImage = ImageCompression.compress(imageFileTemp, compressionConfig);
    	  File thumbFile = new File(thumbDir + File.separator + imageMd5 + ".jpg");
    	  LOGGER.info("thumb存放目录:{}", thumbFile.getPath());
    	  OutputStream outputStream1 = new FileOutputStream(thumbFile);
    	  //使用流缓存
    	  ByteArrayOutputStream os = new ByteArrayOutputStream();
    	  ImageIO.write(bufferedImage,"jpg",os);
    	  InputStream in1 = new ByteArrayInputStream(os.toByteArray());
    	  SystemConstant.writeStream(in1, outputStream1);
    	  long end = System.currentTimeMillis();
    	  LOGGER.info("生成原图和缩略图耗时：{}", (end-start)/1000 + "s");
    	  in1.close();
    	  outputStream1.flush();
    	  outputStream1.close();
    	  // These streams are reopened from the written files, so sheetMD5 hashes the XOR-encoded
    	  // bytes while sliceMD5 hashes the plain thumbnail.
    	  sheetIn = new FileInputStream(imageFile.getPath());
    	  slicein = new FileInputStream(thumbFile.getPath());
		}else {
			  String savePath = systemConfig.getImageDir() + File.separator + student.getWorkId()
				        + File.separator + subject + File.separator + student.getAreaCode();
			  File out = new File(savePath);
			  if (!out.exists()) {
			      out.mkdirs();
			  }
			  // Without encryption the file is named by exam number, and an earlier upload for the
			  // same student and subject is overwritten.
			  File outFile = new File(savePath + File.separator + student.getExamNumber() + ".jpg");
			  if(!outFile.exists()){
				  outFile.createNewFile();
			  }
			  OutputStream output = new FileOutputStream(outFile);
			  byte[] buffer = StreamUtils.copyToByteArray(in);
			  output.write(buffer);
			  output.close();
		      String thumbDir = systemConfig.getThumbDir() + File.separator + student.getWorkId()
			      		+ File.separator + subject + File.separator + student.getAreaCode();
	          File thumb = new File(thumbDir);
	    	  if (!thumb.exists()) {
	    		  thumb.mkdirs();
	    	  }
	    	  BufferedImage bufferedImage = ImageCompression.compress(outFile, compressionConfig);
	      	  String thumbFileName = thumbDir + File.separator + student.getExamNumber() + ".jpg";
	    	  ImageIO.write(bufferedImage, "jpg", new File(thumbFileName));
	    	  sheetIn = new FileInputStream(savePath + File.separator + student.getExamNumber() + ".jpg");
	    	  slicein = new FileInputStream(thumbFileName);
		}
      
      // Only the default-stage Paper is looked up; trial copies are ignored here.
      Paper exist = paperRepo.findByWorkIdAndSubjectAndExamNumberAndTest(student.getWorkId(), subject, student.getExamNumber(), TrialEnum.DEFAULT.getId());
      String sheetMD5 = DigestUtils.md5Hex(sheetIn);
      String sliceMD5 = DigestUtils.md5Hex(slicein);
      sheetIn.close();
      slicein.close();
      // A re-upload only refreshes the hashes, manual flag and upload time; the student's status
      // is left unchanged.
      if (exist != null) {
        exist.setManual(isManual);
        exist.setUploadedOn(new Date());
        exist.setSheetMD5(sheetMD5);
        exist.setSliceMD5(sliceMD5);
        paperRepo.save(exist);
      } else {
    	
        ExamQuestion examQuestion = examQuestionRepo.findByWorkIdAndSubjectAndAreaCodeAndTest(student.getWorkId(),
            subject, student.getAreaCode(), TrialEnum.DEFAULT.getId());
        // A new Paper gets a fresh sequence number from getRandom and is linked to the area's
        // default ExamQuestion.
        Long random = getRandom(student.getWorkId(), student.getExamNumber());
        Paper paper = new Paper(student.getWorkId(), null, subject, examQuestion, student, false, random);
        paper.setSheetMD5(sheetMD5);
        paper.setSliceMD5(sliceMD5);
        paper.setExamRoom(student.getExamRoom());
        paperRepo.save(paper);
        synchronized (this) {
        	// 重新读出考生并锁住该行, 同一考生别科并发上传的状态不被旧数据覆盖
        	entityManager.refresh(student, LockModeType.PESSIMISTIC_WRITE);
        	// The status holds one token per subject, for example "SX:0,SC:1,SM:0"; for SX,
        	// replaceFirst turns it into "SX:1,SC:1,SM:0", and a status without an SX token stays
        	// unchanged.
        	String uploadStatus = student.getUploadStatus();
        	String replace = subject.toString() + ":1";
        	String regx = subject.toString() + ":[0-1]";
        	String newStatus = uploadStatus.replaceFirst(regx, replace);
        	student.setUploadStatus(newStatus);
        	// A successful upload also clears the absent flag set by an absent-list import.
        	student.setAbsent(false);
        	studentRepo.save(student);
		}
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Database changes roll back, but files already written to disk stay there.
      TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
      throw e;
    } finally {
    	// imageFileTemp is set only in the encrypted branch, so this clean-up does nothing in the
    	// plain branch.
    	if (Objects.nonNull(imageFileTemp) && imageFileTemp.exists()) {
    		imageFileTemp.delete();
		}
	}
  }

  /**
   * Imports the student roster for a work; with isAbsent true the same sheet instead marks listed
   * students absent and resets their upload flags.
   */
  @Transactional
  public List<ExcelError> uploadStudents(final Long workId, boolean isAbsent,
      InputStream inputStream) throws Exception {
    List<Paper> papers = paperRepo.findByWorkId(workId);
    // Refuses once any Paper exists for the work, because the exam questions are about to be
    // deleted and rebuilt.
    if (papers != null && papers.size() > 0) {
      throw new Exception("已有采集数据，不能导入考生数据");
    }
    
    // Every ExamQuestion of the work is dropped, and the rows below recreate one set per area
    // code.
    examQuestionRepo.deleteByWorkId(workId);
    
    ExcelReader excelReader = new ExcelReader(StudentDTO.class);
    List<ExcelError> excelErrors = excelReader.reader(inputStream, new ExcelReaderHandle() {
      @Override
      public ExcelError handle(Object obj) {
        try {
          StudentDTO dto = (StudentDTO) obj;
          
          // Any null field of the row, apart from id, test and workId, rejects the row.
          if (!checkObjFieldIsNotNull(dto)) {
				throw new RuntimeException("考生信息缺失");
		  }
          
          String examNumber = dto.getExamNumber();
		  String areaCode = null;
		  if (dto.getAreaCode() == null || dto.getAreaCode().isEmpty()) {
			// An empty area code is taken from the first two characters of the exam number, so
			// "1203456" gives "12".
			areaCode = examNumber.substring(0, 2);
		    dto.setAreaCode(areaCode);
		  }
		  long isExist = examQuestionRepo.countByWorkIdAndAreaCode(workId,dto.getAreaCode());
		  // Only the first row of each area creates questions: one per Subject value, or a single
		  // CUSTOM question named after the MarkSubject whose id is workId-CUSTOM, such as
		  // "7-CUSTOM".
		  if (isExist == 0) {
			  if (!imageConfig.isCustomSubject()) {
				  for (Subject subject : Subject.values()) {
					  ExamQuestion question = new ExamQuestion(dto.getAreaCode(), subject,workId, dto.getAreaName());
					  examQuestionRepo.save(question);
				  }
			  } else {
				  MarkSubject markSubject = markSubjectRepo.findOne(workId + "-" + Subject.CUSTOM.name());
				  ExamQuestion question = new ExamQuestion(dto.getAreaCode(), Subject.CUSTOM, markSubject.getName(), workId, dto.getAreaName());
				  examQuestionRepo.save(question);
			  }
		  }
          
          Student student = studentRepo.findByWorkIdAndExamNumberAndTest(workId, dto.getExamNumber(), String.valueOf(TrialEnum.DEFAULT.getId()));
          // An absent list never creates students; a listed exam number that is not yet known is
          // skipped without an error.
          if (student == null && !isAbsent) {
            student = new Student(dto.getName(), dto.getExamNumber(), dto.getAreaName(), dto.getAreaCode(), workId, dto.getExamRoom(), dto.getSourceName(),String.valueOf(TrialEnum.DEFAULT.getId()), dto.getSchool());
            if (imageConfig.isCustomSubject()) {
            	student.setUploadStatus("CUSTOM:0");
            }
            studentRepo.save(student);
          } else if (student != null) {
        	// Absent students get all flags reset to 0, and their papers are deleted unless a mark
        	// task already refers to them.
        	if (isAbsent) {
        		student.setAbsent(isAbsent);
        		//缺考，则上传状态全为0
    			if (!imageConfig.isCustomSubject()) {
    				student.setUploadStatus("SX:0,SC:0,SM:0");
    			} else {
    				student.setUploadStatus("CUSTOM:0");
    			}
				List<Paper> papers = paperRepo.findByWorkIdAndExamNumber(workId, student.getExamNumber());
				if (!papers.isEmpty()) {
					for (Paper paper : papers) {
						Long count = markTaskRepo.countByPaperId(paper.getId());
						//已在任务表中的试卷不处理
						if (count == 0) {
							paperRepo.delete(paper);
						}
					}
				}
			}
			else {
				// A repeated import updates descriptive fields only; exam number, work and upload
				// status are kept.
				student.setName(dto.getName());
	            student.setAreaCode(dto.getAreaCode());
	            student.setAreaName(dto.getAreaName());
	            student.setExamRoom(dto.getExamRoom());
	            student.setSourceName(dto.getSourceName());
	            student.setSchool(dto.getSchool());
	          }
            studentRepo.save(student);
          }
          return null;
        } catch (RuntimeException e) {
          TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
          ExcelError excelError = new ExcelError();
          excelError.setExcelErrorType(e.getMessage());
          return excelError;
        }
      }
    });
    // Any row error is thrown as one exception, so a normal return means every row was accepted.
    String errors = errorsString(excelErrors);
    if (errors.length() > 0) {
      throw new Exception(errors);
    }

    return excelErrors;
  }
  
  /**
   * Builds trial copies of one subject's default-stage students, questions and papers, replacing
   * any trial data from an earlier import for that subject.
   */
  @Transactional
  public List<ExcelError> uploadStudentsForTrial(final Long workId,Subject subject, InputStream inputStream) throws Exception {
	  
	    Work work = workRepo.findOne(workId);
	    
	    if (Objects.isNull(work)) {
			throw new Exception("没有此工作区，请检查workId是否正确");
		}
	    
	    List<Paper> papers = paperRepo.findByWorkIdAndSubject(workId, subject);
	    if (papers.isEmpty() || papers.size() == 0) {
			throw new Exception("没有采集数据，不能导入试评数据");
		}
	    
	    // The first MarkSubject whose id contains the subject name is used, case-insensitively, so
	    // the id "7-SX" matches SX.
	    List<MarkSubject> markSubjectList = work.getSubjects().stream()
				.filter(item -> item.getId().toUpperCase().contains(subject.toString().toUpperCase()))
				.collect(Collectors.toList());
	    if (markSubjectList.isEmpty()) {
			throw new Exception("没有此科目，请检查subject是否正确");
		}
	    MarkSubject markSubject = markSubjectList.get(0);
	    if (markSubject.getTest() == TrialEnum.START_TRIAL.getId()) {
			throw new Exception("已经开始试评，请先停止试评再重新导入数据");
		}
	    
	    // The subject is put back into the INIT trial state before the old trial rows are deleted.
	    markSubject.setTest(TrialEnum.INIT.getId());
	    markSubjectRepo.save(markSubject);
	    JSONObject jsonObject = new JSONObject();
	    // Trial students carry a test value such as {"<INIT id>":"SX"}, so the delete below
	    // removes only this subject's trial students.
	    jsonObject.put(String.valueOf(TrialEnum.INIT.getId()), subject);
	    examQuestionRepo.deleteByWorkIdAndSubjectAndTest(workId, subject, TrialEnum.INIT.getId());
	    studentRepo.deleteByWorkIdAndTest(workId, jsonObject.toJSONString());
	    paperRepo.deleteByWorkIdAndSubjectAndTest(workId, subject, TrialEnum.INIT.getId());
	    // All papers created by this import share this timestamp as their batch number.
	    long startTime = System.currentTimeMillis();
	    ExcelReader excelReader = new ExcelReader(StudentDTO.class);
	    List<ExcelError> excelErrors = excelReader.reader(inputStream, new ExcelReaderHandle() {
	      @Override
	      public ExcelError handle(Object obj) throws Exception {
	        try {
	          StudentDTO dto = (StudentDTO) obj;
	          
	          if (!checkObjFieldIsNotNull(dto)) {
				throw new RuntimeException("考生信息缺失");
			}
	          
	          Student studentNew = null;
	          Student student = studentRepo.findByWorkIdAndExamNumberAndTest(workId, dto.getExamNumber(), String.valueOf(TrialEnum.DEFAULT.getId()));

	          if (student == null) {
	        	  throw new Exception("没有学生" + dto.getName() + "信息");
	          }
	          // The student must already have this subject flagged as uploaded, for example
	          // "SX:1".
	          if (!student.getUploadStatus().contains(subject + ":1")) {
				throw new Exception("学生" + student.getName() + "未上传完试卷");
			  }
	          // This lookup uses the row's area code as given; the exam-number default below is
	          // filled in only for the question lookup.
	          Paper paper = paperRepo.findByWorkIdAndSubjectAndExamNumberAndAreaCodeAndTest(workId, subject, student.getExamNumber(), dto.getAreaCode(), TrialEnum.DEFAULT.getId());
	          if (Objects.isNull(paper)) {
	        	  // If there is no default-stage paper, a paper already in formal marking is
	        	  // copied instead.
	        	  paper = paperRepo.findByWorkIdAndSubjectAndExamNumberAndAreaCodeAndTest(workId, subject, student.getExamNumber(), dto.getAreaCode(), TrialEnum.START_FORMAL.getId());
  			  }
	          // Rows whose paper is absent or flagged missing are skipped without an error.
	          if (Objects.isNull(paper) || paper.getIsMissing()) {
	        	  return null;
	  			   }
	          
	          String examNumber = dto.getExamNumber();
			  String areaCode = null;
			  if (dto.getAreaCode() == null || dto.getAreaCode().isEmpty()) {
				areaCode = examNumber.substring(0, 2);
			    dto.setAreaCode(areaCode);
			  }
			  ExamQuestion questionNew = null;
			  ExamQuestion formalQuestion = examQuestionRepo.findByWorkIdAndSubjectAndAreaCodeAndTest(workId,
					  subject,dto.getAreaCode(), TrialEnum.DEFAULT.getId());
			  if (Objects.isNull(formalQuestion)) {
				  throw new Exception("请先上传试卷");
			  }
  			  // The first row of an area clones the formal question into a trial question; later
  			  // rows of that area copy the saved one, so they share its id and name.
  			  ExamQuestion questionTemp = examQuestionRepo.findByWorkIdAndSubjectAndAreaCodeAndTest(workId,
  					  subject,dto.getAreaCode(), TrialEnum.INIT.getId());
  			  questionNew = new ExamQuestion();
  			  if (Objects.isNull(questionTemp)) {
  				  BeanUtils.copyProperties(formalQuestion, questionNew);
  				  questionNew.setTest(TrialEnum.INIT.getId());
  				  questionNew.setName(new StringBuffer("试评").append(subject.getName()).append(dto.getAreaCode()).toString());
  				  // Clearing the id makes the save insert a new row instead of overwriting the
  				  // formal question.
  				  questionNew.setId(null);
  				  examQuestionRepo.save(questionNew);
  			  } else {
  				  BeanUtils.copyProperties(questionTemp, questionNew);
  			  }
			  
	          // The student copy gets a null id and the trial test value, so it is inserted beside
	          // the original.
	          studentNew = new Student();
	          BeanUtils.copyProperties(student, studentNew);
	          studentNew.setId(null);
	          studentNew.setTest(jsonObject.toJSONString());
	          studentRepo.save(studentNew);
	          
	          Paper paperNew = new Paper();
	          BeanUtils.copyProperties(paper, paperNew);
	          paperNew.setId(null);
	          paperNew.setTest(TrialEnum.INIT.getId());
	          // The trial paper gets a new sequence number, and its marking state, level, sample,
	          // tag and rejection flags are reset.
	          Long random = getRandom(studentNew.getWorkId(), studentNew.getExamNumber());
	          paperNew.setRandomSeq(random);
	          paperNew.setQuestionName(questionNew.getName());
	          paperNew.setQuestionId(questionNew.getId());
	          paperNew.setLevel(null);
	          paperNew.setMarkByLeader(false);
	          paperNew.setSample(false);
	          paperNew.setRejected(false);
	          paperNew.setTagged(false);
	          // The secret number joins subject ordinal, area code and sequence number as text:
	          // ordinal 1, area "12" and 345 give "112345".
	          paperNew.setSecretNumber(new StringBuffer(String.valueOf(subject.ordinal())).append(questionNew.getAreaCode()).append(random).toString());
	          paperNew.setActive(true);
	          paperNew.setBatchNo(startTime);
	          paperRepo.save(paperNew);
	          
	          return null;
	        } catch (Exception e) {
	          ExcelError excelError = new ExcelError();
	          excelError.setExcelErrorType(e.getMessage());
	          return excelError;
	        }
	      }
	    });
	    //校验错误时抛回滚
	    if (Objects.nonNull(excelErrors) && excelErrors.size() > 0) {
	    	// Rolling back after the loop lets every row be checked and reported before nothing is
	    	// kept.
	    	TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
		}
	    String errors = errorsString(excelErrors);
	    if (errors.length() > 0) {
	      throw new Exception(errors);
	    }
	    return excelErrors;
  }

  /**
   * Deletes a work's students and exam questions, but only while no default-stage Paper exists;
   * trial papers do not block it.
   */
  @Transactional
  public void clearStudents(Long workId) {
	  Long isExist = paperRepo.countByWorkIdAndTest(workId, TrialEnum.DEFAULT.getId());
	  if (isExist > 0) {
		  throw new RuntimeException("有考生已上传，无法清空");
	  }
    studentRepo.deleteByWorkId(workId);
    examQuestionRepo.deleteByWorkId(workId);

  }

  /**
   * Records an upload for an image already on disk: creates the default-stage Paper if missing,
   * sets upload time and manual flag, hashes the files unless OSS storage is configured, and sets
   * the subject flag.
   */
  @Transactional
  public Paper savePaper(Student student, Subject subject, boolean isManual, String level)
      throws Exception {
    ExamQuestion examQuestion = examQuestionRepo.findByWorkIdAndSubjectAndAreaCodeAndTest(student.getWorkId(),
        subject, student.getAreaCode(), TrialEnum.DEFAULT.getId());
    
    Paper paper = paperRepo.findByWorkIdAndSubjectAndExamNumberAndTest(student.getWorkId(),subject, student.getExamNumber(), TrialEnum.DEFAULT.getId());
    if (paper == null) {
      Long random = getRandom(student.getWorkId(), student.getExamNumber());
      paper = new Paper(student.getWorkId(), null, subject, examQuestion, student, isManual, random);
    }
    paper.setUploadedOn(new Date());
    paper.setManual(isManual);
    //设置难度和上传涂卡计算批次号
    if (Objects.nonNull(level) && !"".equals(level)) {
    	paper.setLevel(level);
        paper.setActive(true);
    	paper.setBatchNo(1L);
	}
    //本地文件上传方式
    if (!imageServerConfig.isAliyunOss()) {
    	String sheetPath = null;
        String slicePath = null;
        String fileName = student.getExamNumber();
      // With nameRule 1 files are named by the MD5 rule, otherwise by exam number; encryption
      // forces the MD5 name either way.
      if (ParamCache.paramMap.get(student.getWorkId()).getNameRule() == 1) {
    	  fileName = MD5Util.getImageRuleMd5(student.getWorkId(), subject.ordinal(), student.getAreaCode(),student.getExamNumber(), student.getId());
      }
      
      // A null imageEncrypt setting is read as 0.
      Integer imageEnc = Optional.ofNullable(ParamCache.paramMap.get(student.getWorkId()).getImageEncrypt()).orElse(0);
      if (imageEnc == 1) {
    	  String imageMd5 = MD5Util.getImageRuleMd5(student.getWorkId(), subject.ordinal(), student.getAreaCode(),
  			      student.getExamNumber(), student.getId());
    	  // Here the sheet comes from sheetDir and the slice from imageDir, unlike uploadPaper,
    	  // which hashes the image and the thumbnail.
    	  sheetPath = systemConfig.getSheetDir() + File.separator + student.getWorkId()
	              + File.separator + subject  + File.separator + student.getAreaCode() + File.separator + imageMd5 + ".jpg";
          slicePath = systemConfig.getImageDir() + File.separator + student.getWorkId()
		          		+ File.separator + subject  + File.separator + student.getAreaCode() + File.separator + imageMd5  + ".jpg";
      } else {
    	  //用于生成sheetMD5和sliceMD5
          sheetPath = systemConfig.getSheetDir() + File.separator + student.getWorkId()
              + File.separator + subject  + File.separator + student.getAreaCode() + File.separator + fileName + ".jpg";
          slicePath = systemConfig.getImageDir() + File.separator + student.getWorkId()
          		+ File.separator + subject  + File.separator + student.getAreaCode() + File.separator + fileName  + ".jpg";
      }
      
      // A missing sheet or slice file makes this throw before the Paper is saved.
      FileInputStream sheetIn = new FileInputStream(sheetPath);
      FileInputStream slicein = new FileInputStream(slicePath);
      String sheetMD5 = DigestUtils.md5Hex(sheetIn);
      String sliceMD5 = DigestUtils.md5Hex(slicein);
      paper.setSheetMD5(sheetMD5);
      paper.setSliceMD5(sliceMD5);
      sheetIn.close();
      slicein.close();
    }
    paperRepo.save(paper);
    //计算学生上传状态
    synchronized (this) {
    	// 重新读出考生并锁住该行, 同一考生别科并发上传的状态不被旧数据覆盖
    	entityManager.refresh(student, LockModeType.PESSIMISTIC_WRITE);
    	// The flag is set even when the Paper already existed; the absent flag is not touched
    	// here.
    	String uploadStatus = student.getUploadStatus();
    	String replace = subject.toString() + ":1";
    	String regx = subject.toString() + ":[0-1]";
    	String newStatus = uploadStatus.replaceFirst(regx, replace);
    	student.setUploadStatus(newStatus);
    	studentRepo.save(student);
	}
    return paper;
  }

  /**
   * Stores each listed student's related exam number, only while every MarkSubject of the work is
   * still in the INIT stage.
   */
  @Transactional
  public List<ExcelError> uploadStudentRelate(final Long workId, InputStream inputStream)
      throws Exception {
	//校验所有步骤，如果是第一步则可以上传
	List<MarkSubject> list = markSubjectRepo.findAllByWorkIdAndStageNot(workId, MarkStage.INIT);
    if (list != null && list.size() > 0) {
      throw new Exception("已进入分档或者打分阶段，不能导入关联考生数据");
    }
    
    ExcelReader excelReader = new ExcelReader(StudentRelateDTO.class);
    List<ExcelError> excelErrors = excelReader.reader(inputStream, obj -> {
      try {
        StudentRelateDTO dto = (StudentRelateDTO) obj;
        
        if (!checkObjFieldIsNotNull(dto)) {
			throw new RuntimeException("考生信息缺失");
	    }
        
        String examNumber = dto.getExamNumber();
    	 String areaCode = null;
    	 if (dto.getAreaCode() == null || dto.getAreaCode().isEmpty()) {
    		areaCode = examNumber.substring(0, 2);
    	    dto.setAreaCode(areaCode);
    	  }
    	
        Student student = studentRepo.findByWorkIdAndExamNumberAndTest(workId, dto.getExamNumber(), String.valueOf(TrialEnum.DEFAULT.getId()));
        if (student == null) {
          throw new RuntimeException("考生不存在");
        }
        // The row must match the stored student on name, area name, exam room and source name,
        // otherwise the row fails.
        if (!Objects.equals(student.getName(), dto.getName()) ||
            !Objects.equals(student.getAreaName(), dto.getAreaName()) ||
            !Objects.equals(student.getExamRoom(), dto.getExamRoom()) ||
            !Objects.equals(student.getSourceName(), dto.getSourceName())) {
          throw new RuntimeException("考生信息与系统数据不匹配");
        }
        student.setRelateExamNumber(dto.getRelateExamNumber());
        studentRepo.save(student);
        return null;
      } catch (RuntimeException e) {
        // One mismatched row marks the whole import for rollback while later rows are still
        // checked.
        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        ExcelError excelError = new ExcelError();
        excelError.setExcelErrorType(e.getMessage());
        return excelError;
      }
    });
    String errors = errorsString(excelErrors);
    if (errors.length() > 0) {
      throw new Exception(errors);
    }
    return excelErrors;
  }
  
  /**
   * Picks a random value from the work's pool until it is not yet used as a sequence number on
   * this student's papers and differs from the exam number after its first three characters.
   */
  public Long getRandom(Long workId, String examNumber) throws Exception {
	  int count = 0;
	  int result = 0;
	  Long random = 0L;
	  while (true) {
		  // A new Random is drawn each pass; an empty pool makes nextInt throw.
		  random = randomUtil.getRandomMap().get(workId).get(new Random().nextInt(randomUtil.getRandomMap().get(workId).size()));
		  //保证获取未上传报名号
		  result = paperRepo.countByWorkIdAndExamNumberAndRandomSeq(workId, examNumber, random);
		  // random is unboxed for the comparison, so it is by value: for "1200045678" the digits
		  // "0045678" give 45678, which is rejected. An exam number shorter than three characters,
		  // or with non-digits after them, throws.
		  if (result == 0 && random != Long.parseLong(examNumber.substring(3, examNumber.length())) ) {
			 return random;
		  } else {
			  // After 1000 rejected draws the pool is requested again with the true flag and the
			  // search restarts with a fresh counter.
			  if (++count > 1000) {
				  randomUtil.getRandom(workId, true);
				  return getRandom(workId, examNumber);
			  }
		  }
	}
  }
  
  /**
   * Checks by reflection that every field declared directly on the object's class is non-null,
   * skipping id, test and workId; empty strings pass.
   */
  private boolean checkObjFieldIsNotNull(Object obj) {  
	  for (Field field : obj.getClass().getDeclaredFields()) {  
	      if (Objects.equals("id", field.getName()) ||
	    		  Objects.equals("test", field.getName()) || 
	    		  Objects.equals("workId", field.getName())) {
			continue;
		}
	      field.setAccessible(true);
		  	try {
				if (field.get(obj) != null) {
					continue;
				} else {
					return false;
				}
			} catch (IllegalAccessException e) {
				// An unreadable field counts as missing.
				return false;
			}  
}  
	return true;
}

  /**
   * Formats at most nine errors as "第<row>行,<type>" joined by ";": 3 errors show 3, 10 or 25 show
   * 9, and an empty list gives an empty string.
   */
  private String errorsString(List<ExcelError> excelErrors) {
    StringJoiner sj = new StringJoiner(";");
    if (!excelErrors.isEmpty() && excelErrors.size() > 0) {
        int shownCount = excelErrors.size() < 10 ? excelErrors.size() : 9;
        for (int i = 0; i < shownCount; i++) {
          ExcelError excelError = excelErrors.get(i);
          StringBuffer sb = new StringBuffer();
          sb.append("第").append(excelError.getRow()).append("行,").append(excelError.getExcelErrorType());
          sj.add(sb.toString());
        }
    }
    return sj.toString();
  }
}
