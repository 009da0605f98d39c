/*
 * Loads Bouncy Castle providers by reflection and hands out a regular or FIPS provider, key store
 * and SecureRandom. The choice comes from a flag or from the approved-only state that Bouncy
 * Castle's registrar reports. Both providers are resolved once, during class initialization,
 * through ProviderHolder and ProviderFactory, and only the regular one is registered with
 * Security. The apply methods run a task on a new daemon thread and block the caller until it
 * ends; the FIPS variants switch on approved-only mode first.
 */
package com.elrorio.util.crypto;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Encapsulates access to specific cryptography service provider. Provides access to standard and
 * FIPS mode that can be configured for specific thread. Switching between FIPS and Regular modes in
 * this class is just a matter of method argument like:
 *
 * <pre>
 * CryptoServicesProvider.secureRandom(true); // returns FIPS instance if a FIPS provider is available
 * CryptoServicesProvider.secureRandom(false); // returns Regular instance.
 * </pre>
 */
public class CryptoServicesProvider {

  /**
   * Reading these constants initializes ProviderHolder, which loads both providers. Either one is
   * null if no class could be loaded.
   */
  private static final Provider REGULAR_INSTANCE = ProviderHolder.REGULAR.provider;
  private static final Provider FIPS_INSTANCE = ProviderHolder.FIPS.provider;

  /**
   * The body is empty because calling it is enough to force class initialization, which resolves
   * and registers the providers.
   */
  public static void init() {}

  public static String name() {
    return REGULAR_INSTANCE != null ? REGULAR_INSTANCE.getName() : "";
  }

  public static Provider instance(boolean fipsModeRequired) {
    return fipsModeRequired ? FIPS_INSTANCE : REGULAR_INSTANCE;
  }

  /**
   * Uses the registrar's approved-only state, which reads as false when the registrar cannot be
   * reached.
   */
  public static Provider instance() {
    return instance(currentThreadFipsModeEnabled());
  }

  public static void enableFipsModeForCurrentThread() {
    FipsThreadMode.enable();
  }

  public static boolean currentThreadFipsModeEnabled() {
    return FipsThreadMode.enabled();
  }

  public static <R extends Runnable> R applyFipsMode(R task) {
    return FipsThreadMode.apply(task);
  }

  public static <R, C extends Callable<R>> R applyFipsMode(C task) throws Exception {
    return FipsThreadMode.apply(task);
  }

  public static <R extends Runnable> R applyRegularMode(R task) {
    return RegularThreadMode.apply(task);
  }

  public static <R, C extends Callable<R>> R applyRegularMode(C task) throws Exception {
    return RegularThreadMode.apply(task);
  }

  /**
   * When a crypto provider for the mode exists, it is passed along with the mode flag to the
   * two-argument JSSE constructor. Otherwise the no-argument constructor is used, and any
   * reflection failure returns null.
   */
  public static Provider jsseProvider(boolean fipsModeRequired) {
    try {
      Class providerClass = Class.forName("org.bouncycastle.jsse.provider.BouncyCastleJsseProvider");
      Provider cryptoServicesProvider = fipsModeRequired ? FIPS_INSTANCE : REGULAR_INSTANCE;
      if (cryptoServicesProvider != null) {
        Constructor constructor = providerClass.getConstructor(boolean.class, Provider.class);
        return (Provider) constructor.newInstance(fipsModeRequired, cryptoServicesProvider);
      }
      return (Provider) providerClass.newInstance();
    } catch (Exception e) {
      return null;
    }
  }

  public static Provider jsseProvider() {
    return jsseProvider(currentThreadFipsModeEnabled());
  }

  /**
   * load(null, null) initializes an empty store; a KeyStore cannot be used until it has been
   * loaded.
   */
  public static KeyStore keyStoreFor(boolean fipsModeRequired) throws Exception {
    Provider cryptoServicesProvider = fipsModeRequired ? FIPS_INSTANCE : REGULAR_INSTANCE;
    KeyStore keyStore = keyStoreFor(cryptoServicesProvider, fipsModeRequired);
    keyStore.load(null, null);
    return keyStore;
  }

  /**
   * Only FIPS mode with a loaded provider asks that provider for DEFAULT. Regular mode always uses
   * the platform SecureRandom, even when a regular provider exists.
   */
  public static SecureRandom secureRandom(boolean fipsModeRequired) throws Exception {
    Provider cryptoServicesProvider = fipsModeRequired ? FIPS_INSTANCE : REGULAR_INSTANCE;
    return fipsModeRequired && cryptoServicesProvider != null
        ? SecureRandom.getInstance("DEFAULT", cryptoServicesProvider)
        : new SecureRandom();
  }

  public static SecureRandom secureRandom() throws Exception {
    return secureRandom(currentThreadFipsModeEnabled());
  }

  /**
   * With no provider the JDK's JKS type is used; otherwise the provider supplies BCFKS in FIPS
   * mode and PKCS12 in regular mode.
   */
  private static KeyStore keyStoreFor(Provider cryptoServicesProvider, boolean fipsModeRequired)
      throws Exception {
    if (cryptoServicesProvider == null) {
      return KeyStore.getInstance("JKS");
    }
    return fipsModeRequired
        ? KeyStore.getInstance("BCFKS", cryptoServicesProvider)
        : KeyStore.getInstance("PKCS12", cryptoServicesProvider);
  }

  /**
   * Uses reflection so that a missing registrar class makes enable do nothing and enabled return
   * false, instead of failing.
   */
  private static class FipsThreadMode {

    private static void enable() {
      try {
        Class registrarClass = Class.forName("org.bouncycastle.crypto.CryptoServicesRegistrar");
        Method setApprovedOnlyModeMethod =
            registrarClass.getMethod("setApprovedOnlyMode", boolean.class);
        setApprovedOnlyModeMethod.invoke(registrarClass, true);
      } catch (Exception ignored) {
      }
    }

    public static boolean enabled() {
      try {
        Class registrarClass = Class.forName("org.bouncycastle.crypto.CryptoServicesRegistrar");
        Method isInApprovedOnlyMode = registrarClass.getMethod("isInApprovedOnlyMode");
        return (Boolean) isInApprovedOnlyMode.invoke(registrarClass);
      } catch (Exception e) {
        return false;
      }
    }

    /**
     * The latch is released in finally, so the caller resumes even if run throws, and that
     * exception is not passed back. If the waiting caller is interrupted, it stops waiting and
     * returns the task, which may still be running.
     */
    public static <R extends Runnable> R apply(final R task) {
      final CountDownLatch countDownLatch = new CountDownLatch(1);

      Thread thread =
          new Thread("FIPS Algorithm Initializer") {
            public void run() {
              enable();
              try {
                task.run();
              } finally {
                countDownLatch.countDown();
              }
            }
          };
      // Daemon, so that an unfinished task does not keep the JVM alive.
      thread.setDaemon(true);
      thread.start();

      try {
        countDownLatch.await();
      } catch (Exception e1) {
        // continue
      }
      return task;
    }

    /**
     * The Callable's result or exception is stored in atomic references. Once the latch opens, the
     * exception is rethrown, or else the result is returned.
     */
    public static <R, C extends Callable<R>> R apply(final C task) throws Exception {
      final CountDownLatch countDownLatch = new CountDownLatch(1);

      final AtomicReference<R> resultReference = new AtomicReference<R>();
      final AtomicReference<Exception> errorReference = new AtomicReference<Exception>();

      Thread thread =
          new Thread("FIPS Algorithm Initializer") {
            @Override
            public void run() {
              enable();
              try {
                R result = task.call();
                resultReference.set(result);
              } catch (Exception e) {
                errorReference.set(e);
              } finally {
                countDownLatch.countDown();
              }
            }
          };
      thread.setDaemon(true);
      thread.start();

      try {
        countDownLatch.await();
      } catch (Exception e) {
        // continue
      }

      // countDown happens only after the references are set, so a completed await makes their
      // values visible here.
      Exception error = errorReference.get();
      if (error != null) {
        throw error;
      }
      return resultReference.get();
    }
  }

  /**
   * Runs tasks the same way as FipsThreadMode but never calls enable, so approved-only mode is
   * left as it is.
   */
  private static class RegularThreadMode {

    public static <R extends Runnable> R apply(final R task) {
      final CountDownLatch countDownLatch = new CountDownLatch(1);

      Thread thread =
          new Thread("FIPS Algorithm Initializer") {
            public void run() {
              try {
                task.run();
              } finally {
                countDownLatch.countDown();
              }
            }
          };
      thread.setDaemon(true);
      thread.start();

      try {
        countDownLatch.await();
      } catch (Exception e1) {
        // continue
      }
      return task;
    }

    public static <R, C extends Callable<R>> R apply(final C task) throws Exception {
      final CountDownLatch countDownLatch = new CountDownLatch(1);

      final AtomicReference<R> resultReference = new AtomicReference<R>();
      final AtomicReference<Exception> errorReference = new AtomicReference<Exception>();

      Thread thread =
          new Thread("FIPS Algorithm Initializer") {
            @Override
            public void run() {
              try {
                R result = task.call();
                resultReference.set(result);
              } catch (Exception e) {
                errorReference.set(e);
              } finally {
                countDownLatch.countDown();
              }
            }
          };
      thread.setDaemon(true);
      thread.start();

      try {
        countDownLatch.await();
      } catch (Exception e) {
        // continue
      }

      Exception error = errorReference.get();
      if (error != null) {
        throw error;
      }
      return resultReference.get();
    }
  }

  /**
   * Constants are built in declaration order on first access, so REGULAR is resolved before FIPS,
   * and only REGULAR registers its provider.
   */
  private enum ProviderHolder {
    REGULAR(ProviderFactory.availableRegularProvider()),
    FIPS(ProviderFactory.availableFipsProvider());
    public final Provider provider;

    ProviderHolder(Provider provider) {
      this.provider = provider;
      // addProvider appends the provider at the lowest preference and does nothing if a provider
      // of that name is already installed.
      if ("REGULAR".equals(name()) && provider != null) {
        Security.addProvider(provider);
      }
    }
  }

  /**
   * values() lists the constants in declaration order, so availableRegularProvider tries the
   * regular class before the FIPS class.
   */
  private enum ProviderFactory {
    REGULAR("org.bouncycastle.jce.provider.BouncyCastleProvider"),
    FIPS("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider");

    public final String className;

    ProviderFactory(String className) {
      this.className = className;
    }

    /**
     * Because FIPS is also in values(), a classpath that holds only the FIPS class gives the FIPS
     * provider here. If neither class loads, the result is null.
     */
    public static Provider availableRegularProvider() {
      for (ProviderFactory factory : values()) {
        try {
          return factory.provider();
        } catch (Exception e) {
          // continue
        }
      }
      return null;
    }

    /**
     * Runs on a thread with approved-only mode enabled. The FIPS class is tried first, then the
     * regular lookup, and any failure gives null.
     */
    public static Provider availableFipsProvider() {
      try {
        return applyFipsMode(
            new Callable<Provider>() {
              @Override
              public Provider call() throws Exception {
                try {
                  return ProviderFactory.FIPS.provider();
                } catch (Exception e) {
                  return availableRegularProvider();
                }
              }
            });
      } catch (Exception e) {
        return null;
      }
    }

    /**
     * Loading or instantiation failures propagate, and the callers treat them as the provider
     * being absent.
     */
    public Provider provider() throws Exception {
      Class providerClass = Class.forName(className);
      return (Provider) providerClass.newInstance();
    }
  }

  private CryptoServicesProvider() {}
}
