/*
 * Gatekeeps each handled request on the session token that AuthApi's login writes as
 * "time#loginName#id". Only the login name in that token is used. The configured admin name is let
 * through at once. Any other name must still exist in the user repository, must not have the
 * collector role, and must be stored with this exact session id. Every other case ends in a 401
 * response and stops the request.
 */
package cn.com.nornerel.stmms.ms.accesscontrol;

import cn.com.nornerel.stmms.ms.accesscontrol.config.LoginConfig;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class LoginInterceptor extends HandlerInterceptorAdapter {

    @Autowired
    private MarkUserRepo markUserRepo;
    @Autowired
    private LoginConfig loginConfig;
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        //先判断session是否存在
        String token = (String) request.getSession().getAttribute("token");
        // getSession() creates an empty session when none exists, so a first-time caller gets a
        // null token here and falls through to the final 401.
        if (token != null) {
            // For a token such as "1000#alice#7", strs[1] is "alice"; the timestamp and id parts
            // are ignored here.
            String[] strs = token.split("#");
            String loginName = strs[1];

            // The admin account is matched by name alone and never looked up in the repository, so
            // it has no single-session check.
            if (loginConfig.adminLoginConfig().getLoginName().equals(loginName)) {
                return true;
            } else {
                // The lookup runs on every request, so a user deleted after login loses access on
                // the next call.
                MarkUser user = markUserRepo.findByLoginName(loginName);
                if (user == null) {
                    // 账号已删除, 会话作废
                    response.sendError(HttpStatus.UNAUTHORIZED.value(), "没有登录或会话超时");
                    return false;
                }

                if (Objects.equals(Role.COLLECTOR,user.getRole())) {
                    response.sendError(HttpStatus.UNAUTHORIZED.value(), "该账户只能在采集端登录");
                    return false;
                }
                //防止会话被占用的标记代码
                String sessionId = request.getSession().getId();
                // Login stores the session id of the newest login, so an older session held by the
                // same user stops matching here and is rejected.
                if (user.getSessionId().equalsIgnoreCase(sessionId)) {
                    return true;
                }
            }
        }
        // Reached when there is no token, or when the stored session id differs from this one.
        response.sendError(HttpStatus.UNAUTHORIZED.value(), "没有登录或会话超时");
        return false;

    }

    public void postHandle(HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
            throws Exception {
    }

}
