/*
 * Lists, registers and unregisters flow projects for the current or a named user. list() filters
 * that user's project ids by name substring; register() reads a project file from the user's
 * storage, stores its normalised path on the root element, compiles and registers it through
 * doCompile, and reports any Fatal element the compile left as a conflict. unregister() removes a
 * project named under the current user.
 */
package com.pelvonia.asteria.flowservice.rest.controller;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.DOMErrorHandler;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectCompiler;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.flowengine2.storage.StorageManager;
import com.pelvonia.asteria.flowservice.rest.Const;
import com.pelvonia.asteria.flowservice.rest.response.ResponseArray;
import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;
import com.pelvonia.asteria.flowservice.rest.response.SuccessResponse;
import com.pelvonia.asteria.flowservice.rest.servlet.ContentsContext;
import com.pelvonia.asteria.flowservice.rest.servlet.RestException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Project 관련 API.
 */
public class ProjectController extends FlowServiceControllerBase {
    private static final String CONTROLLER_NAME = "project";

    static {
        // Same bit mask scheme as the other controllers: list uses bit 1, register and unregister
        // bit 2.
        addSupportedMethod(CONTROLLER_NAME, "list", 1);
        addSupportedMethod(CONTROLLER_NAME, "register", 2);
        addSupportedMethod(CONTROLLER_NAME, "unregister", 2);
    }

    /**
     * 프로젝트의 목록을 반환한다.
     * 
     * @throws RestException
     *             REST 예외
     */
    @SuppressWarnings("boxing")
    public void list() throws RestException {
        ContentsContext context = getContext();
        String filterName = context.getParameter("filter");
        String owner = context.getParameter("owner");

        User loginUser = getUser();
        User user = loginUser;
        // owner follows the user-name rules: none keeps the login user, a name without a leading
        // slash gets one, and a failed AAC lookup is reported as forbidden.
        if (!StringUtil.isEmpty(owner)) {
            if (!owner.startsWith("/")) {
                owner = "/" + owner;
            }

            try {
                user = FlowEngine.getAACClient().getUser(loginUser, owner);
            } catch (AACException e) {
                throw new RestException(Const.ErrorType.ERROR_FORBIDDEN, "Do not have permission.");
            }
        }

        ProjectManager pm = getProjectManager();

        ResponseMap data = new ResponseMap();
        ResponseArray projectList = new ResponseArray();
        data.putResponseArray("project", projectList);

        ProjectId[] pids = pm.getProjectList(user);
        for (ProjectId pid : pids) {
            String name = pid.getName();
            // Matching is a case-sensitive substring test; a missing filter keeps every project,
            // and so does an empty one, since indexOf("") is 0.
            if (filterName == null || name.indexOf(filterName) != -1) {
                ResponseMap map = new ResponseMap();
                map.putString("name", name);
                map.putString("owner", pid.getOwnerName());
                map.putBoolean("cache", pid.isCache());
                projectList.add(map);
            }
        }

        context.setContents(new SuccessResponse(data));
    }

    /**
     * storage의 Project 파일을 컴파일한 후 등록한다.
     * 
     * @throws RestException
     *             REST 예외
     */
    public void register() throws RestException {
        ContentsContext context = getContext();
        String fileName = getRequiredParameter(context, "projectFile");
        fileName = normalizeFilePath(fileName);

        try {
            User user = getUser();

            StorageManager sm = getStorageManager();

            // A null result from storage means the file does not exist, which ends as not found
            // before any parsing.
            byte[] xfp = sm.getXFP(fileName);
            if (xfp == null) {
                throw new RestException(Const.ErrorType.ERROR_NOT_FOUND, "Project file not found.");
            }

            DOMUtil dom = DOMUtil.newInstance();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(xfp);
            Document doc = dom.parse(inputStream);

            Element root = doc.getDocumentElement();
            root.setAttribute("filename", fileName);

            // doCompile does not throw on compile failure; it returns the error handler's
            // document, and a Fatal child there is the failure signal, turned here into a
            // conflict.
            doc = doCompile(user, doc);
            String fatal = getFatalMessage(doc);
            if (fatal != null) {
                throw new RestException(Const.ErrorType.ERROR_CONFLICT, fatal);
            }

            context.setContents(new SuccessResponse(null));
        } catch (EngineException e) {
            // Engine exceptions are conflicts, while DOM, parse and I/O problems are server
            // errors.
            throw new RestException(Const.ErrorType.ERROR_CONFLICT, e.getMessage());
        } catch (DOMException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        } catch (ProcessorException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        } catch (IOException e) {
            throw new RestException(Const.ErrorType.SERVER_ERROR, e.getMessage());
        }

    }

    /**
     * registered project를 삭제.
     * 
     * @throws RestException
     *             REST 예외
     */
    public void unregister() throws RestException {
        ContentsContext context = getContext();
        String projectName = getRequiredParameter(context, "project");

        // The id is built from the current user's canonical name, so only that user's projects are
        // removed here; a false result from remove is a conflict.
        ProjectId id = getProjectId(projectName);

        boolean ret = getProjectManager().remove(id);
        if (ret) {
            context.setContents(new SuccessResponse(null));
        } else {
            throw new RestException(Const.ErrorType.ERROR_CONFLICT, "Could not unregister project.");
        }
    }

    /**
     * Project 파일명의 '\'를 '/'로 바꾸고 맨 앞의 '/'를 제거한다.
     * 
     * @param path
     *            Project 파일명
     * @return File Reference Format
     */
    private String normalizeFilePath(String path) {
        // Backslashes become slashes and one leading slash is dropped, so \flows\a.xfp becomes
        // flows/a.xfp.
        path = path.replace('\\', '/');
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Project 컴파일.
     * 
     * @param user
     *            사용자
     * @param doc
     *            대상 Document
     * @return 컴파일된 Document
     * @throws EngineException
     *             엔진 예외
     */
    private Document doCompile(User user, Document doc) throws EngineException {
        // Compile
        ProjectCompiler compiler = new ProjectCompiler();
        // One handler serves as both error and order-check handler; it is named after the root's
        // name attribute, and its document, not the input, is what this method returns.
        DOMErrorHandler errorHandler = new DOMErrorHandler(doc.getDocumentElement().getAttribute("name"));
        compiler.setErrorHandler(errorHandler);
        compiler.setOrderCheckHandler(errorHandler);
        Project project = null;

        try {
            project = compiler.compile(doc, user);

            // Regist project
            ProjectManager pm = getProjectManager();
            // Registration follows a successful compile; if the compiler converted the document,
            // the converted form is saved to the user's storage under the new project id.
            pm.regist(project);

            // Converted Document save
            if (compiler.isConverted()) {
                StorageManager sm = pm.getStorageManager(user);
                sm.saveConvertedProject(project.getProjectId(), compiler.getConvertedDocument());
            }
        } catch (CompileException e) {
            // A CompileException adds a Fatal element with its message; any other throwable from
            // compiling, registering or saving is wrapped in an EngineException with code 2003,
            // whose message is used the same way.
            Element root = errorHandler.getDocument().getDocumentElement();
            Element fatal = errorHandler.getDocument().createElement("Fatal");
            DOMUtil.setChildText(fatal, e.getMessage());
            root.appendChild(fatal);
        } catch (Throwable t) {
            Element root = errorHandler.getDocument().getDocumentElement();
            Element fatal = errorHandler.getDocument().createElement("Fatal");
            DOMUtil.setChildText(fatal, new EngineException(2003, t).getMessage());
            root.appendChild(fatal);
        }

        return errorHandler.getDocument();
    }

    /**
     * 컴파일 중에 발생한 Fatal Message 획득.
     * 
     * @param doc
     *            대상 문서 DOM
     * @return fatal 메시지
     */
    private String getFatalMessage(Document doc) {
        Element root = doc.getDocumentElement();
        // Returns the text of the root's Fatal child, or null when there is none, which register
        // treats as success.
        Element fatal = DOMUtil.getChild(root, "Fatal");
        if (fatal == null) {
            return null;
        }
        return DOMUtil.getChildText(fatal);
    }

}
