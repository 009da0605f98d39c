/*
 * Serves REST endpoints that manage the SSL server and SSL client certificate stores, plus the CA
 * certificates held in each. Each endpoint builds a fresh manager for the current user's AAC user,
 * writes a start log code, hands the work to an inherited helper, then writes an end log code.
 * Each server endpoint has a client twin whose log codes are the server ones plus 24 (1401 pairs
 * with 1425, 1423 with 1447). Read, CSR download and export endpoints also carry method-level
 * DEVELOPER and/or OPERATOR roles. Create, delete, import, CSR response upload and CA
 * delete/import carry only the class-level ADMINISTRATOR role.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.security.AliasUtil;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.security.cert.CertificateException;
import com.pelvonia.asteria.security.cert.CertificateManager;
import com.pelvonia.asteria.security.cert.SSLClientCertificateManager;
import com.pelvonia.asteria.security.cert.SSLServerCertificateManager;

/**
 * 증명서 API 처리
 * 
 */
@McApiRoleClass(roles = { McAccessRole.ADMINISTRATOR })
public class CertificateController extends CertificateControllerBase {

    // Fixed aliases used when creating a certificate, and as the alias prefix when importing one.
    // Other endpoints ask the manager for its default alias instead.
    private static final String SERVER_ALIAS = "server";
	private static final String CLIENT_ALIAS = "client";
    

	// Declares RestException because the base constructor it calls can throw it.
	public CertificateController() throws RestException {
		super();
	}

    // A new manager is built on every call and nothing is cached, so each request sees the store
    // for whoever is the current user. A CertificateException is wrapped, with its cause, as
    // RestException 5102.
    private CertificateManager getManagerForServer() throws RestException {
        try {
            return new SSLServerCertificateManager(getCurrentUser().getAacUser());
        } catch (CertificateException e) {
            throw new RestException(5102, e);
        }
    }
    
    // Client-side twin of getManagerForServer; failures are reported under the same 5102 code, so
    // a caller cannot tell the two stores apart by error code.
    private CertificateManager getManagerForClient() throws RestException {
        try {
            return new SSLClientCertificateManager(getCurrentUser().getAacUser());
        } catch (CertificateException e) {
            throw new RestException(5102, e);
        }
    }
    
    // Because the end log comes after the helper call, a RestException thrown while building the
    // manager or checking leaves only the start entry (1401) in the log. The same holds for every
    // endpoint here.
    @Api(url = "/server/exist", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void existCertificateServer() throws RestException {
    	logInfo(1401, false);
        existCertificate(getManagerForServer());
        logInfo(1402, false);
    }

    // Same flow as the server check, against the client store, with codes 1425/1426.
    @Api(url = "/client/exist", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void existCertificateClinet() throws RestException {
    	logInfo(1425, false);
        existCertificate(getManagerForClient());
        logInfo(1426, false);
    }


    // The alias is not taken from the request. It comes from getDefaultAlias on the same manager
    // instance that is then passed to showCertificate, so lookup and display use one store.
    @Api(url = "/server/show", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void showCertificateServer() throws RestException {
    	logInfo(1403, false);
        CertificateManager manager = getManagerForServer();
        showCertificate(manager, getDefaultAlias(manager));
        logInfo(1404, false);
    }

    @Api(url = "/client/show", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void showCertificateClinet() throws RestException {
    	logInfo(1427, false);
        CertificateManager manager = getManagerForClient();
        showCertificate(manager, getDefaultAlias(manager));
        logInfo(1428, false);
    }
    
    // Unlike the other certificate operations, create does not look up a default alias. It passes
    // the fixed SERVER_ALIAS together with the SERVER alias key.
    @Api(url = "/server/create", httpMethod = HttpMethod.POST)
    public void createCertificateServer() throws RestException {
    	logInfo(1405, false);
        CertificateManager manager = getManagerForServer();
        createCertificate(
        		manager,
        		SERVER_ALIAS,
                AliasUtil.AliasKey.SERVER, 
                true);
        logInfo(1406, false);
    }
    
    @Api(url = "/client/create", httpMethod = HttpMethod.POST)
    public void createCertificateClinet() throws RestException {
    	logInfo(1429, false);
        CertificateManager manager = getManagerForClient();
        createCertificate(
        		manager,
        		CLIENT_ALIAS, 
                AliasUtil.AliasKey.CLIENT, 
                true);
    	logInfo(1430, false);
    }

    // Delete resolves the alias from the manager before deleting. This targets whatever the
    // manager reports as default, which need not be SERVER_ALIAS if the store was filled by
    // import.
    @Api(url = "/server/delete", httpMethod = HttpMethod.POST)
    public void deleteCertificateServer() throws RestException {
 	logInfo(1407, false);
        CertificateManager manager = getManagerForServer();
        deleteCertificate(        		
                manager,        		
                getDefaultAlias(manager), // alias
                AliasUtil.AliasKey.SERVER, 
                true);
        logInfo(1408, false);
    }

    @Api(url = "/client/delete", httpMethod = HttpMethod.POST)
    public void deleteCertificateClinet() throws RestException {
    logInfo(1431, false);
        CertificateManager manager = getManagerForClient();
        deleteCertificate(        		
                manager,
           
                getDefaultAlias(manager), // alias
                AliasUtil.AliasKey.CLIENT, 
                true);
        logInfo(1432, false);
    }

    // Only OPERATOR is listed at method level here, unlike show and exist, which also list
    // DEVELOPER.
    @Api(url = "/server/csr/download", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = { McAccessRole.OPERATOR })
    public void downloadCsrServer() throws RestException {
    	logInfo(1411, false);
        CertificateManager manager = getManagerForServer();
        downloadCsr(manager, getDefaultAlias(manager));
        logInfo(1412, false);
    }

    @Api(url = "/client/csr/download", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = { McAccessRole.OPERATOR })
    public void downloadCsrClinet() throws RestException {
   	 logInfo(1435, false);
        CertificateManager manager = getManagerForClient();
        downloadCsr(manager, getDefaultAlias(manager));
        logInfo(1436, false);
    }

    // Import receives both the current default alias and SERVER_ALIAS as a prefix. getDefaultAlias
    // runs before importCertificate, so the value passed is the alias as it stood before the
    // import.
    @Api(url = "/server/import", httpMethod = HttpMethod.POST)
    public void importCertificateServer() throws RestException {
    	logInfo(1413, false);
        CertificateManager manager = getManagerForServer();
 	    importCertificate(
                manager,
                getDefaultAlias(manager), // defaultAlias
        		SERVER_ALIAS, // aliasPrefix
                AliasUtil.AliasKey.SERVER, 
                true);
    	logInfo(1414, false);
    }

    @Api(url = "/client/import", httpMethod = HttpMethod.POST)
    public void importCertificateClinet() throws RestException {
      	 logInfo(1437, false);
        CertificateManager manager = getManagerForClient();
        importCertificate(
                manager,
                getDefaultAlias(manager), // defaultAlias
        		CLIENT_ALIAS, // aliasPrefix
                AliasUtil.AliasKey.CLIENT, 
                true);
        logInfo(1438, false);
    }

    // The CSR response is uploaded against the default alias resolved at request time, the same
    // lookup used by csr/download. A response is therefore matched to the entry that the CSR was
    // downloaded from.
    @Api(url = "/server/csr/response/upload", httpMethod = HttpMethod.POST)
    public void uploadCsrResponseServer() throws RestException {
    	logInfo(1409, false);
        CertificateManager manager = getManagerForServer();
 	    uploadCsrResponse(
                manager,
                getDefaultAlias(manager) // alias
                );
  	    logInfo(1410, false);
    }

    @Api(url = "/client/csr/response/upload", httpMethod = HttpMethod.POST)
    public void uploadCsrResponseClinet() throws RestException {
  	    logInfo(1433, false);
        CertificateManager manager = getManagerForClient();
 	    uploadCsrResponse(
                manager,
                getDefaultAlias(manager) // alias
                );
 	    logInfo(1434, false);
    }

    // Export shares the OPERATOR-only method role with CSR download.
    @Api(url = "/server/export", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = { McAccessRole.OPERATOR })
    public void exportCertificateServer() throws RestException {
    	logInfo(1415, false);
        CertificateManager manager = getManagerForServer();
        exportCertificate(
                manager,
                getDefaultAlias(manager) // alias
                );
        logInfo(1416, false);
    }
    
    @Api(url = "/client/export", httpMethod = HttpMethod.POST)
    @McApiRoleMethod(roles = { McAccessRole.OPERATOR })
    public void exportCertificateClinet() throws RestException {
    	logInfo(1439, false);
        CertificateManager manager = getManagerForClient();
        exportCertificate(
                manager,
                getDefaultAlias(manager) // alias
                );
        logInfo(1440, false);
    }

    // Lists the CA entries of the server store. No alias is needed, so both log entries carry only
    // their code.
    @Api(url = "/server/ca/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void listCaServer() throws RestException {
    	logInfo(1417, false);
        listCa(getManagerForServer());
  	    logInfo(1418, false);
    }
    
    @Api(url = "/client/ca/list", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void listCaClinet() throws RestException {
  	 logInfo(1441, false);
        listCa(getManagerForClient());
    	logInfo(1442, false);
    }
    @Api(url = "/server/ca/show", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void showCaServer() throws RestException {
        // The alias is read from the request before anything is logged, so both log entries
        // (1419/1420) can record it. A RestException from getParameter happens before any log
        // entry is written.
        String alias = getParameter("alias", true);
    	logInfo(1419, alias, false);
  	    showCa(getManagerForServer(), alias);
    	logInfo(1420, alias,  false);
    }

    @Api(url = "/client/ca/show", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void showCaClinet() throws RestException {
        String alias = getParameter("alias", true);
    	logInfo(1443, alias, false);
  	    showCa(getManagerForClient(), alias);
    	logInfo(1444, alias,  false);
    }
    // Delete takes the CA alias from the request, as ca/show does, rather than from the manager's
    // default alias.
    @Api(url = "/server/ca/delete", httpMethod = HttpMethod.POST)
    public void deleteCaServer() throws RestException {
        String alias = getParameter("alias", true);
    	logInfo(1421, alias, false);
        deleteCa(getManagerForServer(), alias);
    	logInfo(1422, alias, false);
    }

    @Api(url = "/client/ca/delete", httpMethod = HttpMethod.POST)
    public void deleteCaClinet() throws RestException {
        String alias = getParameter("alias", true);
    	logInfo(1445, alias, false);
        deleteCa(getManagerForClient(), alias);
    	logInfo(1446, alias, false);
    }

    @Api(url = "/server/ca/import", httpMethod = HttpMethod.POST)
    public void importCaServer() throws RestException {
	 	logInfo(1423, false);
        // The new CA alias is known only once importCa returns it, so the start log (1423) has no
        // alias and only the end log (1424) records it.
        String alias = importCa(getManagerForServer());
	 	logInfo(1424, alias, false);
    }
    
    @Api(url = "/client/ca/import", httpMethod = HttpMethod.POST)
    public void importCaClinet() throws RestException {
	 	logInfo(1447, false);
        // Client twin of importCaServer: the alias returned by importCa is logged with end code
        // 1448.
        String alias = importCa(getManagerForClient());
	 	logInfo(1448, alias, false);
    }
}
