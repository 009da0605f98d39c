/*
 * Renders flow service statistics graphs into one PNG file. Requested types are checked against
 * IMAGE_TYPES. The memory graph comes from the memory stat file, while the queue, count, time and
 * worker graphs come from one rendering pass over the chosen worker's stat file. The chosen images
 * are stacked top to bottom in the fixed order memory, queue, count, time, worker, whatever the
 * request order, and written to a new temp file under the web app's mc/statistics folder.
 */
package com.pelvonia.asteria.mc.webapi.util.logic;

import com.pelvonia.asteria.framework.StatisticsProcess;
import com.pelvonia.asteria.framework.StatisticsProcesses;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.statistics.graph.GraphRender;
import com.pelvonia.asteria.statistics.graph.GraphResult;
import com.pelvonia.asteria.util.StringUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class StatisticsUtil {
    
  private static final String WORKER_PARALLEL = "parallel";
  private static final String WORKER_HIGH_PRIORITY = "highPriority";
  private static final int DEFAULT_SIZE_X = 540;
  private static final int DEFAULT_SIZE_Y = 150;
  private static final String IMAGE_FORMAT = "png";
  
  /**
   * Keys are worker names plus memory, each mapped to a stat file name in the statistics folder;
   * because memory is a key, checkWorker accepts it too.
   */
  private static final Map<String, String> DATA_FILE_MAP;

  static {
      Map<String, String> dataFileMap = new HashMap<String, String>();
      dataFileMap.put("memory", "FlowService.stat");
      dataFileMap.put("normal", "FlowService_FlowService-Engine.stat");
      dataFileMap.put(WORKER_HIGH_PRIORITY, "FlowService_FlowService-Engine-HighPriority.stat");
      dataFileMap.put(WORKER_PARALLEL, "FlowService_FlowService-Engine-Parallel.stat");
      DATA_FILE_MAP = Collections.unmodifiableMap(dataFileMap);
  }
  
  private static final String IMAGE_MEMORY = "memory";
  private static final String IMAGE_WORKER = "worker";
  private static final String IMAGE_TIME = "time";
  private static final String IMAGE_COUNT = "count";
  private static final String IMAGE_QUEUE = "queue";
  
  public static final String WORKER_NORMAL = "normal";
  public static final List<String> IMAGE_TYPES = Collections.unmodifiableList(Arrays.asList(
            IMAGE_MEMORY, IMAGE_WORKER, IMAGE_TIME, IMAGE_COUNT, IMAGE_QUEUE));
  
  public static List<String> checkAndGetTypes(String requestParamType) throws RestException{
    
    // A null or empty parameter selects all five types.
    if (StringUtil.isEmpty(requestParamType)) {
      return IMAGE_TYPES;
    }
      
    String[] types = requestParamType.split(",");
    List<String> result = new ArrayList<String>();
    // Items are trimmed one by one, and the first unknown item raises 2001 with the whole
    // parameter; duplicates are kept, so "time, time" yields [time, time].
    for (String type : types) {
      type = type.trim();
      if (!IMAGE_TYPES.contains(type)) {
        throw new RestException(2001, requestParamType);
      }
      result.add(type);
    }
      
    return result;
  }
  
  public static boolean checkWorker(String requestParamWorker) {
      
      return DATA_FILE_MAP.keySet().contains(requestParamWorker);
  }
  
  /**
   * @param typeList
   * @param worker 
   * @param interval
   * @param end
   * @param start
   * @return Image file
   * @throws RestException 
   */
  public static File getStatisticsImage(List<String> typeList, 
          String worker, long interval, long end, long start, Locale locale) throws RestException{
      
      // Every render gets the same 540 by 150 size, time range, locale and white background from
      // getDefaultGraphRender.
      GraphRender render = getDefaultGraphRender(end, start, locale);
      List<BufferedImage> imageList = new ArrayList<BufferedImage>();
      
      //memory
      if (typeList.contains(IMAGE_MEMORY)) {
          
          //render
          File dataFile = getDataFile(IMAGE_MEMORY);
          GraphResult memoryResult;
          try {
              // Any failure while rendering the memory graph becomes error 5003 naming the stat
              // file path.
              memoryResult = StatisticsProcesses.rendering(render, dataFile.getAbsolutePath(), locale);
          } catch (Exception e) {
              throw new RestException(5003, dataFile.getAbsolutePath(), e);
          }         
          //add to list
          imageList.add(memoryResult.getImage());
      }
      
      //not only memory
      if (isNotOnlyMemory(typeList)) {
          
          //data file
          File dataFile = getDataFile(worker);
          //create render
          GraphRender[] renders = new GraphRender[4];
          // All four renders are built even if only some worker graphs are requested; the results
          // at indexes 0 to 3 are picked below by requested type.
          for (int i = 0; i < 4; i++) {
              renders[i] = getDefaultGraphRender(end, start, locale);
          }
          GraphResult[] results;
          try {               
              //render (queue-count-time-worker)
            results = StatisticsProcess.rendering(renders, 
                        dataFile.getAbsolutePath(), interval, locale);
          } catch (Exception e) {
              throw new RestException(5003, dataFile.getAbsolutePath(), e);
          }
          
          // These checks fix the stacking order regardless of the order of typeList.
          if (typeList.contains(IMAGE_QUEUE)) {
            //add to list
            imageList.add(results[0].getImage());
          }
          if (typeList.contains(IMAGE_COUNT)) {
            //add to list
            imageList.add(results[1].getImage());
          }
          if (typeList.contains(IMAGE_TIME)) {
            //add to list
            imageList.add(results[2].getImage());
          }
          if (typeList.contains(IMAGE_WORKER)) {
            //add to list
            imageList.add(results[3].getImage());
          }
      }
      
      //combine
      BufferedImage image = combineImages(imageList);
      //write to file
      File folder = new File(getImageFileDirectory());
      // Each call writes its own uniquely named file, so concurrent calls never share an image.
      if (!folder.exists()) {
          folder.mkdirs();
      }
      File imageFile;
      try {
          imageFile = File.createTempFile("graph-", "." + IMAGE_FORMAT, folder);
      } catch (IOException e) {
          throw new RestException(5002, folder.getAbsolutePath(), e);
      }
      try {
          ImageIO.write(image, IMAGE_FORMAT, imageFile);
      } catch (IOException e) {
          throw new RestException(5002, imageFile.getAbsolutePath(), e);
      }
      
      return imageFile;
  }
  
  /**
   * True when any of the four graphs from the worker stat file is requested, which decides whether
   * that file is rendered at all.
   */
  private static boolean isNotOnlyMemory(List<String> typeList) {
    return (typeList.contains(IMAGE_QUEUE)
            || typeList.contains(IMAGE_COUNT)
            || typeList.contains(IMAGE_TIME)
            || typeList.contains(IMAGE_WORKER));
  }

  /**
   * @param typeList
   * @return file name
   */
  public static String generateFileName(List<String> typeList) {
      
      // Joins the types with underscores and removes the last one, so [memory, time] gives
      // memory_time; the list must not be empty, since setLength then receives -1 and throws.
      StringBuilder typeString = new StringBuilder();
      for (String type : typeList) {
          typeString.append(type).append("_");
      }
      typeString.setLength(typeString.length() - 1);
      
      return "graph-" + typeString.toString() + "-" + CommonUtils.formatTimeForFileName(new Date()) + ".png";
  }
  
  private static BufferedImage combineImages(List<BufferedImage> imageList) {
      
      // The canvas width is that of the widest image and its height is the sum of all heights; for
      // example, two 540 by 150 images give 540 by 300. The list must not be empty, because
      // BufferedImage rejects a zero width or height.
      int maxWidth = 0;
      int totalHeight = 0;
      for (BufferedImage image : imageList) {
          totalHeight += image.getHeight();
          if (image.getWidth() > maxWidth) {
              maxWidth = image.getWidth();
          }
      }
      
      BufferedImage background = 
              new BufferedImage(maxWidth, totalHeight, BufferedImage.TYPE_INT_ARGB);
      Graphics graphics = background.getGraphics();
      int currentHeight = 0;
      for (BufferedImage image : imageList) {
          // Each image is drawn at x 0 directly below the previous one, in list order.
          graphics.drawImage(image, 0, currentHeight, null);
          currentHeight += image.getHeight();
      }
      
      return background;
  }
  
  private static GraphRender getDefaultGraphRender(long end, long start, Locale locale) {
      
      GraphRender render = new GraphRender();
      render.setNodataError(false);
      render.setLocale(locale);
      render.setSize(DEFAULT_SIZE_X, DEFAULT_SIZE_Y);
      // The parameters arrive as end then start but are passed to setStartEnd in start, end order.
      render.setStartEnd(start, end);
      render.setBackColor(Color.WHITE);
      
      return render;
  }

  public static File getDataFile(String key) throws RestException {
      
      // A key not in DATA_FILE_MAP gives a null child name, and the File constructor then throws
      // NullPointerException; checkWorker tests a key against the same map.
      String workerName = DATA_FILE_MAP.get(key);
      File dataFile = new File(getFlowStatisticsDirectory(), workerName);
      
      return dataFile;
  }
  
  public static String getFlowStatisticsDirectory() {
      return PathManager.getSystemDataPath() + PathManager.separator + "statistics";
  }

  public static String getImageFileDirectory() {
      // Output folder for rendered graphs, at mc/statistics under the system web apps path;
      // getStatisticsImage creates it when missing.
      return PathManager.getSystemWebappsPath() + PathManager.separator
                + "mc" + PathManager.separator + "statistics" ;
  }
  
}
