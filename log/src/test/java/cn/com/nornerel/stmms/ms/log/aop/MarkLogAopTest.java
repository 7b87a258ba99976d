/*
 * Tests the marking-log aspect in two ways: by calling its after-returning advice directly with a
 * mocked join point, and by weaving it into a proxied PaperApi. In each case the MarkLog handed to
 * the mocked log repository is captured and checked. setUp registers a mock servlet request so the
 * aspect can read the session token, and stubs lookups for marker 5, paper 9 and work 3. Each test
 * puts its own token in the session before marking, or leaves it out to check the refusal.
 */
package cn.com.nornerel.stmms.ms.log.aop;

import cn.com.nornerel.stmms.ms.commons.utils.SqlUtil;
import cn.com.nornerel.stmms.ms.core.domain.MarkLog;
import cn.com.nornerel.stmms.ms.core.domain.MarkLogOperType;
import cn.com.nornerel.stmms.ms.core.domain.MarkStage;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.task.MarkTask;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.MarkLogRepo;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;
import cn.com.nornerel.stmms.ms.marking.api.PaperApi;
import cn.com.nornerel.stmms.ms.marking.assembler.PaperAssembler;
import cn.com.nornerel.stmms.ms.marking.dto.MarkTaskDTO;
import cn.com.nornerel.stmms.ms.marking.service.MarkingService;

import java.util.Collections;
import java.util.HashMap;

import org.aspectj.lang.JoinPoint;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.anyVararg;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class MarkLogAopTest {

    @InjectMocks
    private MarkLogAop aop;
    @InjectMocks
    private PaperApi paperApi;

    @Mock
    private MarkLogRepo markLogRepo;
    @Mock
    private MarkUserRepo markUserRepo;
    @Mock
    private PaperRepo paperRepo;
    @Mock
    private WorkRepo workRepo;
    @Mock
    private SqlUtil sqlUtil;
    @Mock
    private PaperAssembler paperAssembler;
    @Mock
    private MarkingService markingService;

    /**
     * JUnit builds a new test instance per method, so each test starts with an empty request and
     * session.
     */
    private final MockHttpServletRequest request = new MockHttpServletRequest();
    private final Paper paper = new Paper();

    @Before
    public void setUp() {
        // Binds the request to the current thread, which is where RequestContextHolder readers
        // look; tearDown clears it so a later test on the same thread cannot see a stale token.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        paper.setId(9L);
        paper.setWorkId(3L);
        paper.setExamNumber("0001");
        paper.setStudentName("张三");
        MarkUser marker = new MarkUser();
        marker.setId(5L);
        marker.setName("评卷员甲");
        marker.setRole(Role.MARKER);
        marker.setSubject(Subject.SC);
        // Id 5 is the same id used as the token's last part and as the task's marker id, so every
        // lookup resolves to this marker.
        when(markUserRepo.findOne(5L)).thenReturn(marker);
        when(paperRepo.findOne(9L)).thenReturn(paper);
        Work work = new Work();
        work.setName("2024联考");
        when(workRepo.findOne(3L)).thenReturn(work);
    }

    @After
    public void tearDown() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    public void scoringIsLoggedWithTheMarkersEarlierScoreOnRescoring() throws Exception {
        // The token's last #-separated part, 5, matches the stubbed marker.
        request.getSession().setAttribute("token", "1#marker#5");

        // No earlier log is stubbed yet, so the first score is expected to carry "-" as its
        // before-value.
        MarkLog first = mark("85");
        assertEquals(MarkLogOperType.SCORE.getId(), first.getOperType().intValue());
        assertEquals("-", first.getOperDataBefore());
        assertEquals("85", first.getOperDataAfter());
        assertEquals(Role.MARKER.getName(), first.getCreateRole());
        assertEquals("SC", first.getSubject());
        assertEquals(MarkStage.SCORE, first.getStage());
        assertEquals("2024联考", first.getWorkName());

        // A native-query row whose operType is SCORE is what the test expects to make the aspect
        // treat the next mark as a rescoring (ONCE_SCORE).
        HashMap<String, Object> scored = new HashMap<>();
        scored.put("operType", MarkLogOperType.SCORE.getId());
        when(sqlUtil.execSqlForMapNative(anyString(), anyVararg())).thenReturn(Collections.singletonList(scored));
        // reset inside mark clears stubs as well as calls, so this stub is added only after the
        // first mark; it supplies 85 as the before-value of the second log.
        when(markLogRepo.findTopByCreateUserIdAndOperTypeAndSubjectAndExamNumberOrderByCreateTimeDesc(
                5L, MarkLogOperType.SCORE.getId(), "SC", "0001")).thenReturn(first);
        MarkLog again = mark("90");
        assertEquals(MarkLogOperType.ONCE_SCORE.getId(), again.getOperType().intValue());
        assertEquals("85", again.getOperDataBefore());
        assertEquals("90", again.getOperDataAfter());
    }

    @Test
    public void markingWithoutALoggedInSessionIsRefused() throws Exception {
        // No token is set, so marking is expected to fail with the login message and save nothing.
        try {
            mark("85");
            fail("logged without a session");
        } catch (Exception e) {
            assertEquals("请先登录", e.getMessage());
        }
        verify(markLogRepo, never()).save(any(MarkLog.class));
    }

    @Test
    public void onlyBatchPaperMarkingIsLoggedAsOneClickLeveling() {
        request.getSession().setAttribute("token", "1#leader#5");
        // proxyTargetClass builds a subclass proxy of PaperApi, so calls through it run the
        // aspect's advice around the real methods.
        AspectJProxyFactory factory = new AspectJProxyFactory(paperApi);
        factory.setProxyTargetClass(true);
        factory.addAspect(aop);
        PaperApi proxy = factory.getProxy();

        // The single-paper overload is expected to produce no log at all.
        proxy.marking(paper, new HashMap<>());
        verify(markLogRepo, never()).save(any(MarkLog.class));

        // paperIds "9" refers to the stubbed paper; originLevel B and level A should become the
        // log's before and after values.
        HashMap<String, String> body = new HashMap<>();
        body.put("paperIds", "9");
        body.put("action", "leveling");
        body.put("level", "A");
        body.put("originLevel", "B");
        proxy.marking(body);
        ArgumentCaptor<MarkLog> log = ArgumentCaptor.forClass(MarkLog.class);
        verify(markLogRepo).save(log.capture());
        assertEquals(MarkLogOperType.ONE_CLICK_LEVEl.getId(), log.getValue().getOperType().intValue());
        assertEquals("B", log.getValue().getOperDataBefore());
        assertEquals("A", log.getValue().getOperDataAfter());
        // paperRepo returns this same Paper instance, so a flag set while batch marking is visible
        // here.
        assertTrue(paper.isOneClick());
    }

    /**
     * Builds a SCORE-stage task for marker 5 on the shared paper, fires the advice with an OK
     * response, and returns the one log that was saved.
     */
    private MarkLog mark(String result) throws Exception {
        MarkTask task = new MarkTask();
        task.setMarkerId(5L);
        task.setPaper(paper);
        HashMap<String, String> body = new HashMap<>();
        body.put("stage", "SCORE");
        body.put("result", result);
        // Deep stubs make chained calls on the join point, such as on its signature, return mocks
        // instead of null.
        JoinPoint joinPoint = mock(JoinPoint.class, RETURNS_DEEP_STUBS);
        when(joinPoint.getArgs()).thenReturn(new Object[] {task, body});
        aop.afterReturnMarkPoint(joinPoint, new ResponseEntity<>(new MarkTaskDTO(), HttpStatus.OK));
        ArgumentCaptor<MarkLog> log = ArgumentCaptor.forClass(MarkLog.class);
        // verify without a count expects exactly one save; reset then clears calls and stubs so
        // the next call is counted on its own.
        verify(markLogRepo).save(log.capture());
        reset(markLogRepo);
        return log.getValue();
    }
}
