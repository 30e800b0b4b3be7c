// Stand-in for TeamCity's API (TeamCity is not rebuilt): only what Build Butler calls.
package jetbrains.buildServer.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/** A Spring controller whose requests go to doHandle. */
public abstract class BaseController implements Controller {
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return doHandle(request, response);
    }

    protected abstract ModelAndView doHandle(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
