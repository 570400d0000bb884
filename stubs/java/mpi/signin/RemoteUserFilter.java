// Stand-in for the archive's sign-in: after the container's BASIC login (realm file
// stubs/realm.properties), puts the signed-in user into the session attribute "userid" that the
// search servlet reads. Registered only by stubs/override-web.xml.
package mpi.signin;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class RemoteUserFilter implements Filter {

    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        req.getSession().setAttribute("userid", req.getRemoteUser());
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
