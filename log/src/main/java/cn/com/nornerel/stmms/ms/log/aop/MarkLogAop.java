/*
 * Records an audit trail of marking actions by running after PaperApi.marking and
 * MarkTaskApi.marking return normally and saving MarkLog entries. Both advice methods first call
 * getAspectCommon, which checks the session token, resolves the acting MarkUser and turns the
 * intercepted arguments into a JSONArray read by position. Each new log takes the operDataAfter of
 * the user's latest matching log for the same subject and exam number, so successive records chain
 * together. For arbitrated papers in the level stage, marker results may be sent to
 * arbitrateCallback, and outlying tasks are rejected and logged as system callbacks.
 */
package cn.com.nornerel.stmms.ms.log.aop;

import cn.com.nornerel.stmms.ms.commons.config.LevelConfig;
import cn.com.nornerel.stmms.ms.commons.constant.ArbitrateCallback;
import cn.com.nornerel.stmms.ms.commons.constant.ArbitrateResult;
import cn.com.nornerel.stmms.ms.commons.utils.SqlUtil;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.MarkLog;
import cn.com.nornerel.stmms.ms.core.domain.MarkLogOperType;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.MarkTaskJob;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.MarkLogRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskJobRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkTaskRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.marking.config.MarkingConfig;
import cn.com.nornerel.stmms.ms.marking.dto.MarkTaskDTO;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class MarkLogAop {

	private static Logger LOGGER = LoggerFactory.getLogger(MarkLogAop.class);
	/**
	 * Session attribute key; getAspectCommon throws when this attribute is missing.
	 */
	private final String TOKEN = "token";
	private final String MARK_USER = "markUser";
	private final String PARAM_ARGS = "args";
	private final String ACTION = "action";
	private final String SAMPLING = "sampling";
	private final String LEVELING = "leveling";
	private final String REJECT = "reject";
	private final String PAPER = "paper";
	private final String STAGE = "stage";
	private final String LEVEL = "level";
	private final String BODY = "body";
	private final String RESULT = "result";
	/**
	 * Chained value used when no earlier log exists or that log has no operDataAfter.
	 */
	private final String DEFAULT_RESULT = "-";
	@Autowired
	private MarkLogRepo markLogRepo;
	@Autowired
	MarkUserRepo markUserRepo;
	@Autowired
	private PaperRepo paperRepo;
	@Autowired
	SqlUtil sqlUtil;
	@Autowired
	LevelConfig levelConfig;
	@Autowired
	MarkTaskRepo markTaskRepo;
	@Autowired
	MarkingConfig markingConfig;
	@Autowired
	WorkRepo workRepo;
	@Autowired
	ArbitrateCallback arbitrateCallback;

	@Resource
	MarkTaskJobRepo markTaskJobRepo;

	/**
	 * Matches only the overload taking a single HashMap, so afterReturnPaperPoint can read
	 * argument 0 as a map.
	 */
	@Pointcut("execution(* cn.com.nornerel.stmms.ms.marking.api.PaperApi.marking(java.util.HashMap))")
	public void paperAspect() {
	}

	@Pointcut("execution(* cn.com.nornerel.stmms.ms.marking.api.MarkTaskApi.marking(..))")
	public void markAspect() {
	}

	@Pointcut("execution(* cn.com.nornerel.stmms.ms.collect.api.CollectApi.imageUploadSheet(..))")
	public void collectAspect() {
	}

	/**
	 * Expects argument 0 to hold "paperIds" as a comma-separated string, plus "action", optional
	 * "originLevel" and "level"; the return value is not read.
	 */
	@AfterReturning(value = "paperAspect()", returning = "result")
	@Transactional
	public void afterReturnPaperPoint(JoinPoint joinPoint, Object result) throws Exception {
		Map<String, Object> map = getAspectCommon(joinPoint);
		JSONArray jsonArgsArray = (JSONArray) map.get(PARAM_ARGS);
		MarkUser markUser = (MarkUser) map.get(MARK_USER);
		String action = null;
		JSONObject jsonObjectResult = (JSONObject) jsonArgsArray.get(0);
		String paperIds = (String) jsonObjectResult.get("paperIds");
		// An empty paperIds string writes nothing, while "12,15" loads papers 12 and 15 and writes
		// one log for each.
		if (paperIds.length() > 0) {
			String[] ids = paperIds.split(",");
			for (String id : ids) {

				Paper paper = paperRepo.findOne(Long.valueOf(id));
				Integer operType = null;
				String originLevel = null;
				// The action picks the log type and the oneClick flag: sampling gives
				// CRITERION_PAPER_SET and false, leveling gives ONE_CLICK_LEVEl and true, reject
				// gives CALLBACK_LEVEl and false; any other action leaves operType null and the
				// flag unchanged.
				if (Objects.nonNull(jsonObjectResult) && Objects.nonNull(jsonObjectResult.get(ACTION))) {
					action = (String) jsonObjectResult.get(ACTION);
					if (Objects.equals(SAMPLING, action)) {
						operType = MarkLogOperType.CRITERION_PAPER_SET.getId();
						paper.setOneClick(false);
					} else if (Objects.equals(LEVELING, action)) {
						operType = MarkLogOperType.ONE_CLICK_LEVEl.getId();
						originLevel = Objects.nonNull(jsonObjectResult.get("originLevel")) ? (String) jsonObjectResult.get("originLevel") : null;
						paper.setOneClick(true);
					} else if (Objects.equals(REJECT, action)) {
						operType = MarkLogOperType.CALLBACK_LEVEl.getId();
						paper.setOneClick(false);
					}
				}
				// Looks up the latest log by this user with the same type, subject and exam
				// number, so the new record carries on from it.
				MarkLog markLogPrev = markLogRepo.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(markUser.getId(), operType, markUser.getSubject().toString(), paper.getExamNumber());
				String operResult = DEFAULT_RESULT;
				if (Objects.nonNull(markLogPrev)) {
					operResult = Optional.ofNullable(markLogPrev.getOperDataAfter()).orElse(DEFAULT_RESULT);
				}
				// One-click leveling ignores the chained value and uses the request's originLevel,
				// which may be null.
				if (Objects.equals(LEVELING, action)) {
					operResult = originLevel;
				}
				Work work = workRepo.findOne(paper.getWorkId());
				MarkLog markLog = new MarkLog(markUser.getId(), markUser.getName(), markUser.getRole(),
						markUser.getSubject(), paper.getExamNumber(), paper.getStudentName(), operType,
						paper.getWorkId(), paper.getId(), MarkStage.LEVEL, operResult, String.valueOf(jsonObjectResult.get(LEVEL)), null, work.getName());
				LOGGER.info("markLog:{}", JSONObject.toJSONString(markLog));
				// The log and the paper, with its updated oneClick flag, are saved once per id.
				markLogRepo.save(markLog);
				paperRepo.save(paper);
			}
		}
	}

	/**
	 * Reads argument 0's "paper" as a Paper, and argument 1's "stage" and "result"; the returned
	 * value's "body" is parsed as a MarkTaskDTO to get its two rejection flags.
	 */
	@AfterReturning(value = "markAspect()", returning = "result")
	@Transactional
	public void afterReturnMarkPoint(JoinPoint joinPoint, Object result) throws Exception {

		Map<String, Object> map = getAspectCommon(joinPoint);
		JSONArray jsonArgsArray = (JSONArray) map.get(PARAM_ARGS);
		MarkUser markUser = (MarkUser) map.get(MARK_USER);
		JSONObject aopResult = JSONObject.parseObject(JSONObject.toJSONString(result));
		boolean isRejected = false;
		boolean oldRejected = false;
		// A null return value leaves both flags false, so no callback type is chosen from them.
		if (Objects.nonNull(aopResult)) {
			MarkTaskDTO resultBody = JSONObject.parseObject(((JSONObject) aopResult.get(BODY)).toJSONString(), MarkTaskDTO.class);
			isRejected = resultBody.isRejected();
			oldRejected = resultBody.isOldRejected();
		}
		JSONObject jsonObject = (JSONObject) jsonArgsArray.get(0);
		Paper paper = JSONObject.parseObject(((JSONObject) jsonObject.get(PAPER)).toJSONString(), Paper.class);
		JSONObject jsonObjectResult = (JSONObject) jsonArgsArray.get(1);
		LOGGER.info("jsonObject:{},paper:{},jsonObjectResult:{}", jsonObject, paper, jsonObjectResult);
		//初始化需要两个值，操作日志类型，获取每个阶段操作日志最近一次，操作result
		Integer operType = MarkLogOperType.LEVEL.getId();
		// The stage string must name a MarkStage constant, otherwise valueOf throws
		// IllegalArgumentException.
		MarkStage markStage = MarkStage.valueOf(String.valueOf(jsonObjectResult.get(STAGE)));
		// Level-stage marking on a leader-marked paper writes no log.
		if (markStage == MarkStage.LEVEL && paper.isMarkByLeader()) {
			return;
		}
		// Sets a first type: level re-marked after an earlier rejection becomes
		// CALLBACK_ONCE_LEVEL, score becomes SCORE, and everything else stays LEVEL.
		if (markStage == MarkStage.LEVEL && oldRejected && !isRejected) {
			operType = MarkLogOperType.CALLBACK_ONCE_LEVEL.getId();
		} else if (markStage == MarkStage.SCORE) {
			operType = MarkLogOperType.SCORE.getId();
		}//默认：MarkLogOperType.LEVEL.getId()

		String operResult = DEFAULT_RESULT;
		MarkLog markLogPrev;
		// An existing CALLBACK_ONCE_LEVEL log takes priority, and the new record keeps that type
		// and chains from it.
		if (markStage == MarkStage.LEVEL) {
			//判断是否存在一键评级之后的回调
			markLogPrev = markLogRepo.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(markUser.getId(), MarkLogOperType.CALLBACK_ONCE_LEVEL.getId(), markUser.getSubject().toString(), paper.getExamNumber());
			if (Objects.isNull(markLogPrev)) {
				if (oldRejected && !isRejected) {
					operType = MarkLogOperType.CALLBACK_ONCE_LEVEL.getId();
				} else {
					// Selects LEVEL for a first grading and ONCE_LEVEl once any LEVEL or
					// ONCE_LEVEl log exists, then chains from the latest log of the selected type.
					operType = selectOperType(markUser.getId(), MarkLogOperType.LEVEL.getId(), MarkLogOperType.ONCE_LEVEl.getId(), markUser.getSubject(
					).toString(), paper.getExamNumber());
					markLogPrev = markLogRepo.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(markUser.getId(), operType, markUser.getSubject().toString(), paper.getExamNumber());
					if (Objects.nonNull(markLogPrev)) {
						operResult = Optional.ofNullable(markLogPrev.getOperDataAfter()).orElse(DEFAULT_RESULT);
					} else {
						//直接评级
						if (operType != MarkLogOperType.LEVEL.getId()) {
							markLogPrev = markLogRepo.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(markUser.getId(), MarkLogOperType.LEVEL.getId(), markUser.getSubject(
							).toString(), paper.getExamNumber());
							operResult = Optional.ofNullable(markLogPrev.getOperDataAfter()).orElse(DEFAULT_RESULT);
						}
					}
				}
			} else {
				operType = MarkLogOperType.CALLBACK_ONCE_LEVEL.getId();
				operResult = Optional.ofNullable(markLogPrev.getOperDataAfter()).orElse(DEFAULT_RESULT);
			}
		} else if (markStage == MarkStage.SCORE) {
			//判断一键评分和密评
			operType = selectOperType(markUser.getId(), MarkLogOperType.SCORE.getId(), MarkLogOperType.ONCE_SCORE.getId(), markUser.getSubject(
			).toString(), paper.getExamNumber());
			markLogPrev = markLogRepo.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(markUser.getId(), operType, markUser.getSubject().toString(), paper.getExamNumber());
			if (Objects.nonNull(markLogPrev)) {
				operResult = Optional.ofNullable(markLogPrev.getOperDataAfter()).orElse(DEFAULT_RESULT);
			} else {
				//直接评分
				if (operType != MarkLogOperType.SCORE.getId()) {
					markLogPrev = markLogRepo.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(markUser.getId(), MarkLogOperType.SCORE.getId(), markUser.getSubject(
					).toString(), paper.getExamNumber());
					operResult = Optional.ofNullable(markLogPrev.getOperDataAfter()).orElse(DEFAULT_RESULT);
				}
			}
		}
		Work work = workRepo.findOne(paper.getWorkId());
		MarkLog markLog = new MarkLog(markUser.getId(), markUser.getName(), markUser.getRole(), markUser.getSubject(),
				paper.getExamNumber(), paper.getStudentName(), operType, paper.getWorkId(), paper.getId(), markStage, operResult, String.valueOf(jsonObjectResult.get(RESULT)), null, work.getName());
		LOGGER.info("markLog:{}", JSONObject.toJSONString(markLog));
		markLogRepo.save(markLog);
		//判断等级发生变化自动回评
		if (markStage == MarkStage.LEVEL && paper.isArbitrated() && ParamCache.paramMap.get(work.getId()).getAutoCallback() == 1) {
			List<MarkTask> markTasks = markTaskRepo.findByPaperIdAndStage(paper.getId(), markStage);
			JSONObject js = new JSONObject();
			js.put("paperId", paper.getId());
			js.put("type", "autoCallback");
			// An unset deviation falls back to 3.
			Integer deviation = Optional.ofNullable(ParamCache.paramMap.get(work.getId()).getDeviation()).orElse(3);
			js.put("deviation", deviation);
			// The job is saved before judging because the callback uses its id and version to
			// decide whether to persist.
			MarkTaskJob markTaskJob = new MarkTaskJob(js.toJSONString(), false, paper.getWorkId());
			markTaskJobRepo.save(markTaskJob);
			autoCallback(markTasks, deviation, paper, markTaskJob, work.getName());
		}
	}

	/**
	 * Any task without a result stops the process after the job update. Otherwise a map from
	 * marker id to upper-cased result goes to arbitrateCallback.judge, and Collectors.toMap throws
	 * IllegalStateException if two tasks share a marker id.
	 */
	public void autoCallback(List<MarkTask> markTasks, int deviation, Paper paper, MarkTaskJob markTaskJob, String workName) {
		List<MarkTask> result = markTasks.stream().filter(x -> Objects.isNull(x.getResult())).collect(Collectors.toList());
		if (Objects.nonNull(result) && result.size() > 0) {
			LOGGER.info("数据有误，未完成评卷任务");
			markTaskJobRepo.updateMarkTaskJobByVersion(markTaskJob.getId(), markTaskJob.getVersion());
			return;
		}
		Map<Long, String> levelsMap = markTasks.stream().collect(Collectors.toMap(MarkTask::getMarkerId, o -> o.getResult().toUpperCase()));
		LOGGER.info("this:{} markLogAop异步回调进来了", this);
		arbitrateCallback.judge(levelsMap, deviation, new ArbitrateResult() {

			@Override
			public void callback(List<ArbitrateCallback.Distance> list) {
				LOGGER.info("this:{} callback markLogAop异步回调进来了", this);
				String operResult = DEFAULT_RESULT;
				// Acts only when some, but not all, tasks are returned. For example, with three
				// tasks and one distant result, that one is rejected; if all three come back,
				// nothing changes.
				if (Objects.nonNull(list) && list.size() > 0 && markTasks.size() != list.size()) {
					paper.reject(null);
					List<MarkLog> markLogList = new ArrayList<>();
					for (ArbitrateCallback.Distance d : list) {
						for (MarkTask m : markTasks) {
							// A task matches a Distance when its result equals the Distance's c
							// value and the marker ids are equal. It is then marked rejected, its
							// old result is moved to originLevel, and its result is cleared.
							if (Objects.equals(String.valueOf(d.getC()), m.getResult()) && d.getMarkId().longValue() == m.getMarkerId().longValue()) {
								m.setRejected(true);
								m.setOriginLevel(m.getResult());
								m.setResult(null);
								//系统创建回调评级记录
								operResult = DEFAULT_RESULT;
								// Chains from this marker's latest SYSTEM_CALLBACK_LEVEl log, and
								// the Distance's c value is stored as the new level.
								MarkLog markLogPrev = markLogRepo.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(m.getMarkerId(), MarkLogOperType.SYSTEM_CALLBACK_LEVEl.getId(), m.getSubject().toString(), paper.getExamNumber());
								if (Objects.nonNull(markLogPrev)) {
									operResult = Optional.ofNullable(markLogPrev.getOperDataAfter()).orElse(DEFAULT_RESULT);
								}
								MarkLog markLog = new MarkLog(m.getMarkerId(), m.getMarkerName(), Role.MARKER,
										m.getSubject(), paper.getExamNumber(), paper.getStudentName(), MarkLogOperType.SYSTEM_CALLBACK_LEVEl.getId(),
										paper.getWorkId(), paper.getId(), m.getStage(), operResult, String.valueOf(d.getC()), MarkLogOperType.SYSTEM_CALLBACK_LEVEl.getName(), workName);
								markLogList.add(markLog);
							}
						}
					}
					// Tasks, paper and logs are saved only when the versioned job update reports
					// at least one changed row.
					int count = markTaskJobRepo.updateMarkTaskJobByVersion(markTaskJob.getId(), markTaskJob.getVersion());
					if (count > 0) {
						markTaskRepo.save(markTasks);
						paperRepo.save(paper);
						markLogRepo.save(markLogList);
					}
				}
				LOGGER.info("this:{} callback markLogAop异步回调结束了", this);
			}
		});
		LOGGER.info("this:{} markLogAop异步回调结束了", this);
	}

	/**
	 * 根据已有操作日志确定本次的操作类型
	 */
	public Integer selectOperType(Long createUserId, Integer operTypeStart, Integer operTypeEnd, String subject, String examNumber) {
		// Counts this user's logs for the two types, grouped by type, for the given subject and
		// exam number.
		String sql = "select t.oper_type as operType, count(*) as result from mark_log as t where t.create_user_id = ? and (t.oper_type = ? or t.oper_type = ?) and t.subject = ? and t.exam_number = ? group by t.oper_type ";
		List list = sqlUtil.execSqlForMapNative(sql, new Object[] {createUserId, operTypeStart, operTypeEnd, subject, examNumber});
		// With no rows the start type is returned. Any returned row, whether of the start or end
		// type, sets the end type, so one earlier SCORE log yields ONCE_SCORE.
		Integer operType = operTypeStart;
		if (Objects.nonNull(list) && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Map m = (Map) list.get(i);
				Integer type = Integer.parseInt(String.valueOf(m.get("operType")));
				if (type.intValue() == operTypeStart.intValue()) {
					operType = operTypeEnd;
				} else {
					operType = type;
				}
			}
		}
		return operType;
	}

	/**
	 * 获取拦截方法，session获取用户信息，aop拦截获得参数
	 */
	public Map getAspectCommon(JoinPoint joinPoint) throws Exception {
		String className = joinPoint.getSignature().getDeclaringTypeName();
		String methodName = joinPoint.getSignature().getName();
		LOGGER.info("{} aspect path:{}", this.getClass().getMethods()[0], className + "." + methodName);
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		HttpServletRequest request = attributes.getRequest();
		HttpSession session = request.getSession();
		String token = (String) session.getAttribute(TOKEN);
		if (Objects.isNull(token)) {
			throw new Exception("请先登录");
		}
		Object[] args = joinPoint.getArgs();
		MarkTask markTask = null;
		MarkUser markUser = null;
		if (Objects.nonNull(args) && args.length > 0) {
			for (Object o : args) {
				if (o instanceof MarkTask) {
					markTask = (MarkTask) o;
					break;
				}
			}
		}
		if (Objects.nonNull(markTask)) {
			markUser = markUserRepo.findOne(markTask.getMarkerId());
		} else {
			String[] strs = token.split("#");
			// The token must have at least three '#'-separated parts for strs[2] to exist.
			markUser = (strs != null && strs[2] != null && !"null".equals(strs[2])) ? markUserRepo.findOne(Long.parseLong(strs[2])) : null;
		}
		LOGGER.info("markUser:{}", JSONObject.toJSONString(markUser));
		// Arguments are serialized and parsed back with fastjson, so callers read them as
		// JSONObject entries by position rather than as the original types.
		JSONArray jsonArgsArray = JSONObject.parseArray(JSONObject.toJSONString(args));
		LOGGER.info("jsonArgsArray:{},jsonArgNamesArray:{}", jsonArgsArray);
		Map<String, Object> map = new HashMap<>();
		map.put(PARAM_ARGS, jsonArgsArray);
		map.put(MARK_USER, markUser);
		return map;
	}
}
