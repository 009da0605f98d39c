/*
 * Builds at construction a fixed lookup from URL and HTTP method to the service method that
 * handles it, by scanning one package for classes implementing RestServiceInterface. findServices
 * reads the @Api annotation of each public method, collects its @ApiParam and @ApiHeader
 * parameters and merges roles from @ApiRoleMethod and @ApiRoleClass into a RestServiceInfo. The
 * constructor then groups the same APIs by URL so callers can list which methods a URL supports.
 * Both maps are unmodifiable once the constructor returns.
 */
package com.pelvonia.asteria.rest;

import com.pelvonia.asteria.log.Logger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Discover all the services in a package. Also provide a way to get
 * the service that handle a URL & a method
 */
public class RestController {
  /**
   * Keyed by URL plus HTTP method; findServices aborts on a repeated pair.
   */
  private final Map<RestServiceApi, RestServiceInfo> _services;
  /**
   * The same APIs grouped by URL, so one URL can list several HTTP methods.
   */
  private final Map<String, List<RestServiceApi>> _supportedApis;

  protected Logger _logger;

  public RestController(String servicePackage) throws ClassNotFoundException, IOException, URISyntaxException, RestException {
    _services = Collections.unmodifiableMap(findServices(servicePackage));

    Map<String, List<RestServiceApi>> supportedApis = new HashMap<>();
    for (RestServiceApi api : _services.keySet()) {
      List<RestServiceApi> apiListForUrl = supportedApis.computeIfAbsent(api.getUrl(), v -> new ArrayList<>());
      apiListForUrl.add(api);
    }
    _supportedApis = Collections.unmodifiableMap(supportedApis);
  }


  public RestServiceInfo getServiceInfo(String url, HttpMethod httpMethod) {
    // Matches only when findServices registered an equal RestServiceApi key.
    return _services.get(new RestServiceApi(url, httpMethod));
  }

  public RestServiceInfo getServiceInfo(RestServiceApi api) {
    return _services.get(api);
  }

  public List<RestServiceApi> findSupportedApisForUrl(String url) {
    // The URL is lowercased before lookup, so it matches only URLs stored in lowercase.
    if (_supportedApis.containsKey(url.toLowerCase())) {
      return _supportedApis.get(url.toLowerCase());
    }
    // An unknown URL yields a new empty list rather than null; a known one returns the stored list
    // itself.
    return new ArrayList<>();
  }

  protected Map<RestServiceApi, RestServiceInfo> findServices(String packageName)
      throws IOException, URISyntaxException, ClassNotFoundException, RestException {
    Map<RestServiceApi, RestServiceInfo> services = new HashMap<>();

    Set<Class<? extends RestServiceInterface>> classes = getClassesInPackage(packageName);


    for (Class<? extends RestServiceInterface> foundClass : classes) {
      // Class roles default to none when the class lacks @ApiRoleClass.
      String[] classRoles = new String[0];
      if (foundClass.isAnnotationPresent(ApiRoleClass.class)) {
        ApiRoleClass apiRoleClass = foundClass.getAnnotation(ApiRoleClass.class);
        classRoles = apiRoleClass.roles();
      }

      // getMethods returns public methods, inherited ones included, so a non-public method with
      // @Api is not registered.
      Method[] methods = foundClass.getMethods();
      for (Method method : methods) {
        if (!method.isAnnotationPresent(Api.class)) {
          continue;
        }
        Api api = method.getAnnotation(Api.class);

        RestServiceApi serviceApi = new RestServiceApi(api.url(), api.httpMethod());
        // A URL and HTTP method pair may map to only one method across all scanned classes; a
        // second one aborts construction.
        if (services.containsKey(serviceApi)) {
          throw new IllegalStateException(String.format("URL already exists : %s (%s)", serviceApi.getUrl(), serviceApi.getHttpMethod()));
        }
        List<RestParameter> parameters = getParameters(method.getParameters());

        RestServiceInfo serviceInfo = new RestServiceInfo(foundClass, method.getName(), parameters);

        if (method.isAnnotationPresent(ApiRoleMethod.class)) {
          ApiRoleMethod apiRoleMethod = method.getAnnotation(ApiRoleMethod.class);
          // Method roles are added before the class roles.
          serviceInfo.addApiRoles(apiRoleMethod.roles());
        }
        serviceInfo.addApiRoles(classRoles);

        services.put(serviceApi, serviceInfo);
      }
    }

    return services;
  }

  private Set<Class<? extends RestServiceInterface>> getClassesInPackage(String packageName)
      throws IOException, URISyntaxException, ClassNotFoundException {
    // Turns the package name into a resource path, e.g. com.pelvonia.asteria.rest becomes
    // com/pelvonia/asteria/rest.
    String dottedPackageName = packageName.replace('.', '/');
    // The package may appear in several jars or directories on the class path; each resource found
    // is scanned.
    Enumeration<URL> resources = RestController.class.getClassLoader().getResources(dottedPackageName);
    Set<Class<? extends RestServiceInterface>> classes = new HashSet<>();

    // enumerate all the files
    String jarUrlPrefix = "jar:file:";
    while (resources.hasMoreElements()) {
      List<String> classNames = new ArrayList<>();
      URI resource = resources.nextElement().toURI();
      if (resource.getScheme().equalsIgnoreCase("jar") && resource.toString().startsWith(jarUrlPrefix)) {
        String resourcepath = resource.toString();
        // Keeps the text after "jar:file:" up to the end of the first ".jar", e.g.
        // jar:file:/opt/app.jar!/com/x becomes /opt/app.jar, which is then URL-decoded into a file
        // path.
        resourcepath = resourcepath.substring(jarUrlPrefix.length(), resourcepath.indexOf(".jar") + ".jar".length());

        try (JarFile jarFile = new JarFile(URLDecoder.decode(resourcepath, "utf-8"))) {
          jarFile.stream().filter(entry -> !entry.isDirectory() && entry.getName().startsWith(dottedPackageName + "/") ).
          forEach(entry -> {
            String pathName = entry.getName();
              // Only .class entries directly in the package qualify; another '/' after the package
              // prefix marks a subpackage, which is skipped.
              if (pathName.toLowerCase().endsWith(".class") && pathName.indexOf('/', dottedPackageName.length() + 1) < 0) {
                String fileName = pathName.substring(dottedPackageName.length() + 1, pathName.length() - ".class".length());
                String className = packageName + "." + fileName;
                classNames.add(className);
              }
            });
        }
      }
      else {
        Path currentPath = Paths.get(resource);
        // Depth 1 visits the package directory and its direct children only, so subpackages are
        // not scanned.
        try (Stream<Path> walk = Files.walk(currentPath, 1)) {
          Iterator<Path> walkIter = walk.iterator();
            while (walkIter.hasNext()) {
              Path file = walkIter.next();
              String fileName = file.getFileName().toString();
              if (fileName.toLowerCase().endsWith(".class")) {
                String className = packageName + "." + fileName.substring(0, fileName.length() - ".class".length());
                classNames.add(className);
              }
            }
          }
        }

      for (String className : classNames) {
        // Class.forName loads and initializes every class found, nested classes such as
        // Outer$Inner included, before the interface check.
        Class<?> curClass = Class.forName(className);
        // keep only classes implementing RestServiceInterface
        if (RestServiceInterface.class.isAssignableFrom(curClass)) {
          @SuppressWarnings("unchecked")
          Class<? extends RestServiceInterface> serviceClass = (Class<? extends RestServiceInterface>) curClass;
          classes.add(serviceClass);
        }
      }
    }
    return classes;
  }

  private List<RestParameter> getParameters(Parameter[] params) throws RestException {
    List<RestParameter> paramsMap = new ArrayList<>();

    List<String> names = new ArrayList<>();
    for (Parameter param : params) {

      // normal parameter
      if (param.isAnnotationPresent(ApiParam.class)) {
        ApiParam apiParam = param.getAnnotation(ApiParam.class);
        // Names are lowercased, so two names differing only in case count as duplicates.
        String paramName = apiParam.value().toLowerCase();
        if (names.contains(paramName)) {
          throw new RestException(-1, "parameter already defined");
        }
        // A primitive type has no null value, so 'required = false' on it is rejected when the
        // controller is built.
        if (!apiParam.required() && param.getType().isPrimitive())
          throw new RestException(-1, "'required = false' must not be used for primitive types");

        names.add(paramName);
        paramsMap.add(new RestParameter.Parameter(paramName, param.getParameterizedType(), apiParam.required()));
      }
      // header parameter
      else if (param.isAnnotationPresent(ApiHeader.class)) {
        ApiHeader apiHeader = param.getAnnotation(ApiHeader.class);
        String headerName = apiHeader.value();
        // Header names keep their case and are not checked for duplicates.
        paramsMap.add(new RestParameter.Header(headerName, apiHeader.required()));
      }
    }
    // Parameters with neither annotation get no entry, so positions in this list can differ from
    // the method's parameter positions.
    return paramsMap;
  }

}
