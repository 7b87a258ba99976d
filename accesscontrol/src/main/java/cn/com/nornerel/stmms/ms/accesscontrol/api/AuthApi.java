/*
 * Handles login, logout and password change for the shared HTTP session. Login checks the
 * configured admin credentials first and then the user repository. On success it writes a
 * "time#loginName#id" token into the session. For repository users it also saves the current
 * session id on the user, which LoginInterceptor compares on later requests. Logout removes the
 * token, and password change uses the token's trailing id to find who the caller is.
 */
package cn.com.nornerel.stmms.ms.accesscontrol.api;

import cn.com.nornerel.stmms.ms.accesscontrol.config.LoginConfig;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class AuthApi {

    @Autowired
    private LoginConfig loginConfig;

    @Autowired
    private MarkUserRepo markUserRepo;

    @RequestMapping(value = "/login", method = RequestMethod.POST)
    public MarkUser login(MarkUser user, HttpServletRequest request) {
        MarkUser domain = null;
        // Admin credentials from configuration are tried before the repository, so they win even
        // when a repository user has the same login name.
        if (loginConfig.adminLoginConfig().getLoginName().equals(user.getLoginName())
                && loginConfig.adminLoginConfig().getPassword().equals(user.getPassword())) {
            // The admin account is built in memory and never saved, so no session id is stored for
            // it.
            domain = new MarkUser(loginConfig.adminLoginConfig().getLoginName(),
                    loginConfig.adminLoginConfig().getPassword(), null, null, "系统管理员", Role.SUPER_ADMIN, null);
        } else {
            domain = markUserRepo.findByLoginName(user.getLoginName());
            if (domain == null) {
                // This branch is reached only when no stored user has this name. The admin name
                // with a wrong password gets "wrong user or password"; any other unknown name gets
                // "user does not exist".
                if (loginConfig.adminLoginConfig().getLoginName().equals(user.getLoginName())
                        && !loginConfig.adminLoginConfig().getPassword().equals(user.getPassword())) {
                    throw new RuntimeException("用户或密码错误");
                }
                throw new RuntimeException("用户不存在");
            }
            // Checks run in a fixed order: a collector with a wrong password is still told to use
            // the collector client, and a disabled user sees the password error first if the
            // password is also wrong.
            if (Objects.equals(Role.COLLECTOR, domain.getRole())) {
                // 采集员不能登录该系统
                throw new RuntimeException("该账户只能在采集端登录");
            }
            if (!user.getPassword().equals(domain.getPassword())) {
                throw new RuntimeException("用户或密码错误");
            }
            if (!domain.isEnabled()) {
                throw new RuntimeException("用户被禁用");
            }
            //防止会话被占用的标记代码
            domain.setSessionId(request.getSession().getId());
            // Saving the new session id makes any earlier session of this user fail the
            // interceptor's session check.
            markUserRepo.save(domain);
        }

        HttpSession session = request.getSession();
        // 如果token存在则覆盖
        String token = (String) request.getSession().getAttribute("token");
        if (!StringUtils.isEmpty(token)) {
            // Setting an attribute to null removes it, so a repeated login in the same session
            // replaces the old token and keeps no copy of it.
            session.setAttribute("token", null);
        }
        // A negative interval means the session never expires from inactivity; it ends only at
        // logout or when the container discards it.
        session.setMaxInactiveInterval(-1);
        // For example "1000#alice#7": the interceptor reads "alice", and pwd matches the suffix
        // "#7".
        session.setAttribute("token", System.currentTimeMillis() + "#" + domain.getLoginName() + "#" + domain.getId());
        return domain;
    }

    @RequestMapping(value = "/logout", method = RequestMethod.DELETE)
    public void logout(HttpServletRequest request) {
        HttpSession session = request.getSession();
        // With the token gone, LoginInterceptor rejects the session's next request with 401, even
        // though the session object itself remains.
        session.setAttribute("token", null);
    }

    @RequestMapping(value = "/{domain}/password", method = RequestMethod.PATCH)
    public void pwd(@PathVariable MarkUser domain, @RequestBody MarkUser markUser, HttpSession session) {
        // 只能修改本人(会话 token 末尾为本人id)的密码
        if (!String.valueOf(session.getAttribute("token")).endsWith("#" + domain.getId())) {
            throw new RuntimeException("只能修改本人的密码");
        }
        // Null or fewer than 6 characters is rejected, so "abc12" fails and "abc123" passes.
        if (markUser.getPassword() == null || markUser.getPassword().length() < 6) {
            throw new RuntimeException("密码长度不能小于6位");
        }
        domain.setPassword(markUser.getPassword());
        // Counts every successful change made through this endpoint.
        domain.setPwChangedCount(domain.getPwChangedCount() + 1);
        markUserRepo.save(domain);
    }
}
