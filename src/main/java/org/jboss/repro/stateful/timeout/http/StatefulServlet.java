/*
 * Maps GET requests on two paths to calls on an injected remote bean, choosing the call by how the
 * request URI ends, and answers 200 or 404.
 */
package org.jboss.repro.stateful.timeout.http;

import java.io.IOException;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.repro.stateful.timeout.StatefulTimeoutManagerRemote;

@WebServlet(name = "leak", loadOnStartup = 1, urlPatterns = {"/leak", "/noleak"})
public class StatefulServlet extends HttpServlet {

    @EJB
    private StatefulTimeoutManagerRemote manager;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String uri = req.getRequestURI();
        // The leading slash matters: a URI ending in /noleak does not end in /leak, so each path
        // reaches only its own branch.
        if (uri.endsWith("/leak")) {
            manager.leak();
        } else if (uri.endsWith("/noleak")) {
            manager.noLeak();
        } else {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            // Returning here keeps the 200 below from replacing the 404.
            return;
        }
        resp.setStatus(HttpServletResponse.SC_OK);
    }
}
