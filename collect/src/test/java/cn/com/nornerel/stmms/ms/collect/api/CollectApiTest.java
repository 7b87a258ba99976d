/*
 * Tests CollectApi.login with mocked repositories. One test walks through each refusal, restubbing
 * the user lookup for each case and comparing the exact message. The other logs in a valid
 * collector of the active work 200 and checks the returned exam, organization, encryption flag and
 * first subject. Settings reach login through the static ParamCache map, which keeps the entry for
 * 200 after the test.
 */
package cn.com.nornerel.stmms.ms.collect.api;

import cn.com.nornerel.stmms.ms.collect.dto.CollectSubjectDTO;
import cn.com.nornerel.stmms.ms.collect.dto.LoginDTO;
import cn.com.nornerel.stmms.ms.core.cache.ParamCache;
import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.ParamSetting;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.ParamSettingRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.Collections;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class CollectApiTest {

    @InjectMocks
    private CollectApi api;

    @Mock
    private WorkRepo workRepo;
    @Mock
    private MarkUserRepo markUserRepo;
    @Mock
    private ParamSettingRepo paramSettingRepo;

    @Test
    public void loginRefusesAccountsTheCollectClientMayNotUse() throws Exception {
        // Every refusal case runs against an active work 200 in organization 1.
        when(workRepo.findByActiveTrueAndOrganizationId(1L)).thenReturn(work(200L));
        // Apart from the null user, each account differs from a valid collector in one field only,
        // so each message is tied to a single condition.
        assertRefused(null, "pw", "账号不存在");
        assertRefused(user(Role.COLLECTOR, false, 200L), "pw", "账号已禁用");
        assertRefused(user(Role.MARKER, true, 200L), "pw", "非采集端账号或者机构管理员账号");
        assertRefused(user(Role.COLLECTOR, true, 200L), "wrong", "密码错误");
        assertRefused(user(Role.COLLECTOR, true, 201L), "pw", "此采集账号与当前工作文件夹不匹配");
    }

    @Test
    public void collectorOfTheActiveWorkGetsItsWorkAndSubjects() throws Exception {
        // 200 is above 127, the top of the range Long.valueOf caches, so the work's id and the
        // user's workId are distinct Long objects.
        Work work = work(200L);
        MarkSubject sm = new MarkSubject("素描", Subject.SM, 200L);
        // Stored as a JSON string, and expected back from login as a parsed JSONObject.
        sm.setCollectConfig("{\"dpi\":300}");
        work.setSubjects(Collections.singletonList(sm));
        when(workRepo.findByActiveTrueAndOrganizationId(1L)).thenReturn(work);
        ParamSetting setting = new ParamSetting();
        setting.setImageEncrypt(1);
        // Key 200 matches the work id, and imageEncrypt 1 is what the flag assertion below relies
        // on.
        ParamCache.paramMap.put(200L, setting);
        // a work id outside the Long cache: the work match must not compare references
        when(markUserRepo.findByLoginName("c1")).thenReturn(user(Role.COLLECTOR, true, 200L));

        LoginDTO dto = api.login("c1", "pw");

        assertEquals(Long.valueOf(200), dto.getExamId());
        assertEquals(Long.valueOf(1), dto.getOrganizationId());
        assertTrue(dto.isImageEnc());
        CollectSubjectDTO subject = dto.getSubjects().get(0);
        assertEquals(Subject.SM.ordinal() + 1, subject.getSubjectId());
        assertEquals(300, ((JSONObject) subject.getCollectConfig()).getInt("dpi"));
    }

    private void assertRefused(MarkUser user, String password, String message) throws Exception {
        when(markUserRepo.findByLoginName("c1")).thenReturn(user);
        try {
            api.login("c1", password);
            // fail throws AssertionError, which is not a RuntimeException, so an accepted login
            // escapes the catch and reports this message.
            fail("login accepted: " + message);
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static Work work(Long id) {
        Work work = new Work();
        work.setId(id);
        work.setOrganizationId(1L);
        work.setSubjects(Collections.emptyList());
        return work;
    }

    /**
     * Builds the account every case starts from: id 5, password pw and organization 1, with role,
     * enabled flag and workId varying.
     */
    private static MarkUser user(Role role, boolean enabled, Long workId) {
        MarkUser user = new MarkUser();
        user.setId(5L);
        user.setRole(role);
        user.setEnabled(enabled);
        user.setPassword("pw");
        user.setWorkId(workId);
        user.setOrganizationId(1L);
        return user;
    }
}
