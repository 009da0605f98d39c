/*
 * Reads and writes contract account credentials, stored as two attributes on the root group "/" of
 * the user "/asu" through an InternalAACClient. Reaching that user needs a password, which
 * getAsuPassword takes by XPath from the flow-service framework configuration document. The
 * overloads without a client build one over a FileRealm in the system data folder and terminate it
 * afterwards. The overloads taking a client leave its lifecycle to the caller.
 */
package com.pelvonia.asteria.monitor.util.contract;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.security.aac.FileRealm;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.security.aac.client.InternalAACClient;
import com.pelvonia.asteria.util.xml.NamespaceProviderImpl;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ContractUtil {

    private static final String ATTRIBUTE_KEY_CONTRACT_ACCOUNT_NAME = "contract_account_name";
    private static final String ATTRIBUTE_KEY_CONTRACT_ACCOUNT_PASSWORD = "contract_account_password";
    private static final String FLOWSERVICE_IFX = "FLOW_SERVICE_CONF_FLOWSERVICE_IFX";

    private ContractUtil() {}

    /**
     * The realm lives in the aac folder under the system data path; the caller owns the returned
     * client and must terminate it, as the client-less overloads do in their finally blocks.
     */
    public static InternalAACClient getInternalAACCLient() {
        String path = PathManager.getSystemDataPath() + File.separator + "aac";
        return new InternalAACClient(new FileRealm(path, "a"), PathManager.getHomePath());
    }

    public static User getAsu(AACClient client)
            throws AACException, ResourceNotFoundException, ResourceException, ProcessorException {
        // Depends on the configuration resource being present and holding the password node, so
        // resource and XPath failures surface from this call as well as client failures.
        return client.getUser("/asu", getAsuPassword());
    }

    public static ContractInformation getContractInformation()
            throws AACException, ResourceNotFoundException, ResourceException, ProcessorException {
        InternalAACClient aacClient = getInternalAACCLient();
        try {
            return getContractInformation(aacClient);
        } finally {
            // Terminated in finally so the client is released even when the lookup throws.
            aacClient.terminate();
        }
    }

    public static ContractInformation getContractInformation(InternalAACClient client) throws AACException,
            ResourceNotFoundException, ResourceException, ProcessorException {
        User asu = getAsu(client);
        Group group = client.getGroup(asu, "/");
        // Both attributes are read from the root group and cast to String; the stored password
        // string is wrapped in a new Password.
        String user = (String) group.getAttribute(ATTRIBUTE_KEY_CONTRACT_ACCOUNT_NAME);
        Password password = new Password((String) group.getAttribute(ATTRIBUTE_KEY_CONTRACT_ACCOUNT_PASSWORD));
        return new ContractInformation(user, password);
    }

    public static void setContractInformation(ContractInformation info) throws ResourceNotFoundException,
            ResourceException, AACException, ProcessorException {
        InternalAACClient aacClient = getInternalAACCLient();
        try {
            setContractInformation(aacClient, info);
        } finally {
            aacClient.terminate();
        }
    }

    public static void setContractInformation(InternalAACClient client, ContractInformation info)
            throws ResourceNotFoundException, ResourceException, AACException, ProcessorException {
        User asu = getAsu(client);
        // The name is written first, then the password as given by Password.getPassword; these are
        // separate calls, so a failure on the second leaves the new name already stored.
        client.setGroupAttribute(asu, "/", ATTRIBUTE_KEY_CONTRACT_ACCOUNT_NAME,
                info.getUserName());
        client.setGroupAttribute(asu, "/", ATTRIBUTE_KEY_CONTRACT_ACCOUNT_PASSWORD,
                info.getPassword().getPassword());
    }

    private static Password getAsuPassword()
            throws ResourceNotFoundException, ResourceException, ProcessorException {
        Document doc = ResourceManager.getInstance().getResourceDocument(FLOWSERVICE_IFX);
        XPathUtil xpath = XPathUtil.newInstance();
        NamespaceProviderImpl np = new NamespaceProviderImpl();
        np.addNamespace("x", "http://www.pelvonia.com/asteria/framework");
        xpath.setNamespaceProvider(np);
        // Selects the PASSWORD param of the accepter in the process with id FlowService-Engine;
        // the x prefix is bound above to the framework namespace, so only elements in that
        // namespace match.
        String expr = "x:framework/x:processes/x:process[@id='FlowService-Engine']/x:accepter/x:param[@name='PASSWORD']";
        Node node = xpath.selectSingleNode(doc, expr);
        // The matched node is cast to Element, and its whole text content becomes the password.
        return new Password(((Element) node).getTextContent());
    }
}
