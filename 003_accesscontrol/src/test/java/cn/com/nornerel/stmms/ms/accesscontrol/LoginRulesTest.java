package cn.com.nornerel.stmms.ms.accesscontrol;

import cn.com.nornerel.stmms.ms.accesscontrol.api.AuthApi;
import cn.com.nornerel.stmms.ms.accesscontrol.config.AdminLoginConfig;
import cn.com.nornerel.stmms.ms.accesscontrol.config.LoginConfig;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class LoginRulesTest {

	private MarkUserRepo markUserRepo = mock(MarkUserRepo.class);
	private AuthApi authApi = new AuthApi();
	private LoginInterceptor interceptor = new LoginInterceptor();
	private MarkUser marker = new MarkUser("m1", "secret1", 1L, null, "评卷员甲", Role.MARKER, 1D);

	@Before
	public void setUp() {
		LoginConfig loginConfig = mock(LoginConfig.class);
		AdminLoginConfig admin = new AdminLoginConfig();
		admin.setLoginName("admin");
		admin.setPassword("adminpw");
		when(loginConfig.adminLoginConfig()).thenReturn(admin);
		for (Object o : new Object[] { authApi, interceptor }) {
			ReflectionTestUtils.setField(o, "loginConfig", loginConfig);
			ReflectionTestUtils.setField(o, "markUserRepo", markUserRepo);
		}
		marker.setId(7L);
		when(markUserRepo.findByLoginName("m1")).thenReturn(marker);
	}

	private static MarkUser form(String loginName, String password) {
		MarkUser user = new MarkUser();
		user.setLoginName(loginName);
		user.setPassword(password);
		return user;
	}

	private boolean passes(MockHttpServletRequest request) throws Exception {
		return interceptor.preHandle(request, new MockHttpServletResponse(), null);
	}

	@Test
	public void adminFromSettingsLogsInWithoutUserRow() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		MarkUser admin = authApi.login(form("admin", "adminpw"), request);
		assertEquals(Role.SUPER_ADMIN, admin.getRole());
		verify(markUserRepo, never()).findByLoginName("admin");
		assertEquals("admin", ((String) request.getSession().getAttribute("token")).split("#")[1]);
		assertTrue(passes(request));
	}

	@Test
	public void refusedLogins() {
		MarkUser collector = new MarkUser("c1", "secret1", 0L, null, "c1", Role.COLLECTOR, null);
		when(markUserRepo.findByLoginName("c1")).thenReturn(collector);
		MarkUser disabled = new MarkUser("d1", "secret1", 1L, null, "d1", Role.MARKER, 1D);
		disabled.setEnabled(false);
		when(markUserRepo.findByLoginName("d1")).thenReturn(disabled);

		assertRefused(form("admin", "wrong"), "用户或密码错误");
		assertRefused(form("nobody", "secret1"), "用户不存在");
		assertRefused(form("m1", "wrong"), "用户或密码错误");
		assertRefused(form("c1", "secret1"), "该账户只能在采集端登录");
		assertRefused(form("d1", "secret1"), "用户被禁用");
	}

	private void assertRefused(MarkUser user, String message) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		try {
			authApi.login(user, request);
			fail("login accepted: " + user.getLoginName());
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
		assertEquals(null, request.getSession().getAttribute("token"));
	}

	@Test
	public void laterLoginTakesTheSessionOver() throws Exception {
		MockHttpServletRequest first = new MockHttpServletRequest();
		MockHttpServletRequest second = new MockHttpServletRequest();
		assertFalse(passes(first));

		authApi.login(form("m1", "secret1"), first);
		assertEquals("m1", ((String) first.getSession().getAttribute("token")).split("#")[1]);
		assertTrue(passes(first));

		authApi.login(form("m1", "secret1"), second);
		assertEquals(second.getSession().getId(), marker.getSessionId());
		assertTrue(passes(second));
		assertFalse(passes(first));
	}

	@Test
	public void collectorSessionIsRefused() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		authApi.login(form("m1", "secret1"), request);
		marker.setRole(Role.COLLECTOR);
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertFalse(interceptor.preHandle(request, response, null));
		assertEquals("该账户只能在采集端登录", response.getErrorMessage());
	}
}
