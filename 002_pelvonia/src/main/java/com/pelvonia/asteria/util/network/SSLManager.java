/*
 * Holds the SSL setup for outgoing and incoming connections as static state. initialize must run
 * first: it initializes SSL once and stores the user and optional group that later
 * SystemStore.init calls use. initSSLClientManager builds client managers from a client key store,
 * taken from a given HomeUserStore or else the system store, plus the partner server CA store. The
 * shared client manager and the server manager are cached; the per-user manager is new on each
 * call. Failures are rethrown as SSLManagerException with a message chosen by exception type.
 */
package com.pelvonia.asteria.util.network;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.generic.pki.store.HomeUserStore;
import com.pelvonia.asteria.generic.pki.store.SystemStore;
import com.pelvonia.asteria.pki.PKIException;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.ssl.SSL;
import com.pelvonia.asteria.security.ssl.SSLClientManager;
import com.pelvonia.asteria.security.ssl.SSLServerManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class SSLManager {

   public static void initialize(User superuser) {
      initialize(null, superuser);
   }

   public static void initialize(Group rootGroup, User superUser) {
      // Later calls are ignored, so the first superuser and group stay in effect.
      if (!_sslInitialized) {
         SSL.initialize();
         _superuser = superUser;
         _rootGroup = rootGroup;
         _sslInitialized = true;
      }
   }

   /**
    * manager is the instance to initialize; null selects the one from SSL.getSSLClientManager().
    */
   private static SSLClientManager initSSLClientManager(SSLClientManager manager, HomeUserStore userStore, String clientCertAlias) throws SSLManagerException {
      try {
         SystemStore systemStore = new SystemStore();
         // With a root group the store is opened for that group and user, otherwise for the user
         // alone.
         if (_rootGroup != null)
            systemStore.init(_rootGroup, _superuser);
         else
            systemStore.init(_superuser);

         SSLClientManager sslClientManager = (manager != null ? manager : SSL.getSSLClientManager());

         KeyStore clientKeyStore = null;
         String clientPrivateKeyPassword = null;
         // An IOException from either key store lookup is not rethrown, and setup continues with
         // the values set so far; any other exception reaches the outer handlers.
         try {
            // 사용자 키스토어가 넘어 왔을 경우 이 키스토어를 사용한다.
            if (userStore != null) {
               try {
                  // A non-empty alias selects that key entry; otherwise the store's default key
                  // and password are used.
                  if (clientCertAlias != null && clientCertAlias.length() > 0) {
                     clientKeyStore = userStore.getMyStore(clientCertAlias);
                     clientPrivateKeyPassword = userStore.getMyPrivateKeyPassword(clientCertAlias);
                  } else {
                     clientKeyStore = userStore.getMyStore();
                     clientPrivateKeyPassword = userStore.getMyPrivateKeyPassword();
                  }
               } catch (FileNotFoundException e) {
                  // A missing or unreadable user store, or a PKI error, is not fatal: both values
                  // are reset so the system client store below is used.
                  clientKeyStore = null;
                  clientPrivateKeyPassword = null;
               }  catch (IOException e) {
                  clientKeyStore = null;
                  clientPrivateKeyPassword = null;
               } catch (PKIException e) {
                  clientKeyStore = null;
                  clientPrivateKeyPassword = null;
               }
            }

            // 사용자가 저장한 키스토어가 없거나 불러오는 도중에 에러가 난경우는 시스템의 키스토어를 사용한다.
            if(clientKeyStore == null){
               clientKeyStore = systemStore.getAsteriaClientStore();
               clientPrivateKeyPassword = systemStore.getAsteriaClientStorePrivateKeyPassword(null);
            }
         } catch (IOException e) {
            // TODO 이런경우는 그냥 log 만 남기도록 할까?
         } catch (Exception e) {
            // 키스토어를 못구하면 클라이언트 매니저 초기화 할수 없다.
            throw e;
         }

         KeyStore caKeyStore = systemStore.getPartnerServerCAStore();
         sslClientManager.initialize(clientKeyStore, clientPrivateKeyPassword, caKeyStore);

         return sslClientManager;

      } catch (java.io.FileNotFoundException e) {
         // FileNotFoundException must be caught before IOException, which it extends; the final
         // Throwable catch also wraps errors.
         throw new SSLManagerException("Certificate file is not found. This server cannot connect via HTTPS.", e);
      } catch (AsteriaClientException e) {
         throw new SSLManagerException("aac server is not available.",e);
      } catch (PKIException e) {
         throw new SSLManagerException("The keystore for ssl client is invalid. This server cannot connect via HTTPS.", e);
      } catch (java.io.IOException e) {
         throw new SSLManagerException("Failed to initialize SSL. Keystore is invalid or missing. This server cannot connect via HTTPS.", e);
      } catch (java.security.GeneralSecurityException e) {
         throw new SSLManagerException("Failed to initialize SSL because security functions. This server cannot connect via HTTPS.", e);
      } catch (Throwable e) {
         throw new SSLManagerException("Failed to initialize SSL because of unknown reason. This server cannot connect via HTTPS.", e);
      }
   }

   public static SSLClientManager getSSLClientManager() throws SSLManagerException {
      return getSSLClientManager(false);
   }

   public static SSLClientManager getSSLClientManager(boolean initializeAlways) throws SSLManagerException {
      // Without initializeAlways the first built manager is reused. A failed build throws before
      // the assignment, leaving any earlier cached manager in place.
      if (initializeAlways || _sslClientManager == null) {
         _sslClientManager = initSSLClientManager(null, null, null);
      }

      return _sslClientManager;
   }

   /**
    * 사용자가 지정한 키를 이용하여 SSLClientManager를 가져오는 메소드
    * @param userStore - 사용자가 저장한 인증서&키 스토어
    * @param clientCertAlias - 사용자가 선택한 alias
    */
   public static SSLClientManager getSSLClientManager(HomeUserStore userStore, String clientCertAlias) throws SSLManagerException {
      // A fresh SSLClientManager is built on each call and never cached, so a user's key does not
      // alter the shared client manager.
      return initSSLClientManager(new SSLClientManager(), userStore, clientCertAlias);
   }

   private static SSLServerManager initSSLServerManager() throws SSLManagerException {
      try {
         SystemStore systemStore = new SystemStore();
         // Unlike the client path, the store is opened for the superuser only, without the root
         // group.
         systemStore.init(_superuser);

         SSLServerManager sslServerManager = SSL.getSSLServerManager();
         sslServerManager.initialize(systemStore.getAsteriaServerStore(), systemStore.getAsteriaServerStorePrivateKeyPassword(), systemStore.getPartnerClientCAStore());

         return sslServerManager;

      } catch (java.io.FileNotFoundException e) {
         throw new SSLManagerException("Certificate file is not found. This server cannot connect via HTTPS.", e);
      } catch (AsteriaClientException e) {
         throw new SSLManagerException("aac server is not available.",e);
      } catch (PKIException e) {
         throw new SSLManagerException("The keystore for ssl client is invalid. This server cannot connect via HTTPS.", e);
      } catch (java.io.IOException e) {
         throw new SSLManagerException("Failed to initialize SSL. Keystore is invalid or missing. This server cannot connect via HTTPS.", e);
      } catch (java.security.GeneralSecurityException e) {
         throw new SSLManagerException("Failed to initialize SSL because security functions. This server cannot connect via HTTPS.", e);
      } catch (Throwable e) {
         throw new SSLManagerException("Failed to initialize SSL because of unknown reason. This server cannot connect via HTTPS.", e);
      }
   }

   public static SSLServerManager getSSLServerManager() throws SSLManagerException {
      // Built once; after a failure the field stays null and the next call tries again.
      if (_sslServerManager == null) {
         _sslServerManager = initSSLServerManager();
      }

      return _sslServerManager;
   }

   private static boolean _sslInitialized = false;
   private static SSLClientManager 	_sslClientManager = null;
   private static SSLServerManager	_sslServerManager = null;
   /**
    * Both stay null until initialize runs, and SystemStore.init then receives those nulls.
    */
   private static User _superuser;
   private static Group _rootGroup;
}
