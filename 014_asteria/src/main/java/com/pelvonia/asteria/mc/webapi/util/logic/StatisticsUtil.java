/*
 * Builds PNG statistics charts for a web API from the flow service's .stat data files.
 * checkAndGetTypes and checkWorker validate the request values. getStatisticsImage then renders a
 * memory chart from the memory file and up to four charts from the chosen worker's file. It stacks
 * them vertically with combineImages and writes the result to a new file under the webapps
 * statistics folder. DATA_FILE_MAP is the shared lookup from a key to a data file name, used both
 * to validate workers and to locate files.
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

/**
 * 统计图相关的工具类。
 *
 */
public class StatisticsUtil {

    /**
     * These worker keys, together with "memory", are the keys of DATA_FILE_MAP and therefore
     * exactly the values checkWorker accepts.
     */
    public static final String WORKER_NORMAL = "normal";
    private static final String WORKER_PARALLEL = "parallel";
    private static final String WORKER_HIGH_PRIORITY = "highPriority";

    // 图片长宽
    private static final int DEFAULT_SIZE_X = 540;
    /**
     * The size given to every GraphRender created by getDefaultGraphRender.
     */
    private static final int DEFAULT_SIZE_Y = 150;
    // 图片格式
    private static final String IMAGE_FORMAT = "png";

    /**
     * Maps "memory" and the three worker keys to file names inside getFlowStatisticsDirectory().
     * It is filled once in the static block and wrapped as unmodifiable, so no caller can alter
     * it.
     */
    private static final Map<String, String> DATA_FILE_MAP;

    // 统计Api数据类型：内存，工作器，时间，计数，队列
    private static final String IMAGE_MEMORY = "memory";
    private static final String IMAGE_WORKER = "worker";
    private static final String IMAGE_TIME = "time";
    private static final String IMAGE_COUNT = "count";
    private static final String IMAGE_QUEUE = "queue";
    // 支持的数据类型，包含如下：
    // memory（内存）
    // queue（队列图表）
    // count（执行数图表）
    // time（经过时间图表）
    // worker（工作器个数）
    public static final List<String> IMAGE_TYPES = Collections.unmodifiableList(
            Arrays.asList(IMAGE_MEMORY, IMAGE_WORKER, IMAGE_TIME, IMAGE_COUNT, IMAGE_QUEUE));

    static {
        Map<String, String> dataFileMap = new HashMap<String, String>();
        dataFileMap.put(IMAGE_MEMORY, "FlowService.stat");
        dataFileMap.put(WORKER_NORMAL, "FlowService_FlowService-Engine.stat");
        dataFileMap.put(WORKER_HIGH_PRIORITY, "FlowService_FlowService-Engine-HighPriority.stat");
        dataFileMap.put(WORKER_PARALLEL, "FlowService_FlowService-Engine-Parallel.stat");
        DATA_FILE_MAP = Collections.unmodifiableMap(dataFileMap);
    }

    /**
     * type参数：校验转换
     * 检查是否在支持范围内，并且做trim。
     *
     * @param requestParamType 端点参数类型
     * @return 内部程序使用的参数类型
     * @throws RestException 不支持的类型
     */
    public static List<String> checkAndGetTypes(String requestParamType) throws RestException {
        // 参数为空时设定为所有类型
        if (StringUtil.isEmpty(requestParamType)) {
            // A null or empty parameter selects all five types. The shared unmodifiable
            // IMAGE_TYPES is returned here, so callers must not add to the result.
            return IMAGE_TYPES;
        }
        String[] types = requestParamType.split(",");
        List<String> result = new ArrayList<String>();
        for (String type : types) {
            // Each comma-separated part is trimmed, so " memory , time" yields [memory, time].
            // Duplicates are kept as given. One unknown part rejects the whole request with error
            // 2001, carrying the raw parameter.
            type = type.trim();
            if (!IMAGE_TYPES.contains(type)) {
                throw new RestException(2001, requestParamType);
            }
            result.add(type);
        }
        return result;
    }

    /**
     * worker参数：校验
     *
     * @param requestParamWorker 端点参数worker
     * @return 是否为支持的worker
     */
    public static boolean checkWorker(String requestParamWorker) {
        // Accepts exactly the keys of DATA_FILE_MAP, which include "memory" as well as the three
        // worker names. Null simply yields false.
        return DATA_FILE_MAP.keySet().contains(requestParamWorker);
    }

    /**
     * 生成统计图。
     *
     * @param typeList 图类型列表
     * @param worker   工作器类型
     * @param interval 时间间隔
     * @param end      终止时间
     * @param start    起始时间
     * @param locale 语言
     * @return 图像文件
     * @throws RestException
     */
    public static File getStatisticsImage(List<String> typeList, String worker, long interval, long end, long start, Locale locale)
            throws RestException {
        // 记录图表
        GraphRender render = getDefaultGraphRender(end, start, locale);
        // Images are added in a fixed order: memory, queue, count, time, worker. The stacked
        // picture follows that order whatever order the types were requested in, and a repeated
        // type still contributes only one chart.
        List<BufferedImage> imageList = new ArrayList<BufferedImage>();

        // 内存图表
        if (typeList.contains(IMAGE_MEMORY)) {
            // 读取数据，转换成GraphResult类
            File dataFile = getDataFile(IMAGE_MEMORY);
            GraphResult memoryResult;
            try {
                // The memory chart uses a single renderer and no interval; the interval is only
                // passed to the worker rendering below.
                memoryResult = StatisticsProcesses.rendering(render, dataFile.getAbsolutePath(), locale);
            } catch (Exception e) {
                throw new RestException(5003, dataFile.getAbsolutePath(), e);
            }
            // 记录到list
            imageList.add(memoryResult.getImage());
        }

        // 工作器、时间、计数、队列图表
        if (isNotOnlyMemory(typeList)) {
            // 读取 worker 数据
            File dataFile = getDataFile(worker);
            // One worker file feeds four charts in a single call, and each chart needs its own
            // GraphRender. The results are then read by position: index 0 is queue, 1 is count, 2
            // is time and 3 is worker.
            GraphRender[] renders = new GraphRender[4];
            for (int i = 0; i < 4; i++) {
                renders[i] = getDefaultGraphRender(end, start, locale);
            }
            GraphResult[] results;
            try {
                results = StatisticsProcess.rendering(renders, dataFile.getAbsolutePath(), interval, locale);
            } catch (Exception e) {
                throw new RestException(5003, dataFile.getAbsolutePath(), e);
            }
            // 记录到list
            if (typeList.contains(IMAGE_QUEUE)) {
                imageList.add(results[0].getImage());
            }
            if (typeList.contains(IMAGE_COUNT)) {
                imageList.add(results[1].getImage());
            }
            if (typeList.contains(IMAGE_TIME)) {
                imageList.add(results[2].getImage());
            }
            if (typeList.contains(IMAGE_WORKER)) {
                imageList.add(results[3].getImage());
            }
        }

        // 图像合并
        BufferedImage image = combineImages(imageList);
        // Each call writes its own uniquely named file in the webapps statistics folder, so
        // concurrent calls never share an image.
        File folder = new File(getImageFileDirectory());
        if (!folder.exists()) {
            // The result of mkdirs is not checked. If the folder still does not exist,
            // createTempFile throws IOException, which is reported as error 5002 below.
            folder.mkdirs();
        }
        File imageFile;
        try {
            // createTempFile inserts a unique part between "graph-" and ".png". The file is not
            // deleted here, so it stays in the folder after it is returned.
            imageFile = File.createTempFile("graph-", "." + IMAGE_FORMAT, folder);
        } catch (IOException e) {
            throw new RestException(5002, folder.getAbsolutePath(), e);
        }
        try {
            ImageIO.write(image, IMAGE_FORMAT, imageFile);
            // 返回PNG文件
            return imageFile;
        } catch (IOException e) {
            throw new RestException(5002, imageFile.getAbsolutePath(), e);
        }
    }

    /**
     * True when any type other than memory is requested; this decides whether the worker data file
     * is read at all.
     */
    private static boolean isNotOnlyMemory(List<String> typeList) {
        return typeList.contains(IMAGE_QUEUE) || typeList.contains(IMAGE_COUNT) || typeList.contains(IMAGE_TIME) || typeList
                .contains(IMAGE_WORKER);
    }

    /**
     * Builds a name from the types joined by underscores plus a timestamp, e.g. [memory, time]
     * gives "graph-memory_time-<time>.png". The list must hold at least one type, because removing
     * the trailing "_" from an empty builder would set a negative length.
     */
    public static String generateFileName(List<String> typeList) {
        StringBuilder typeString = new StringBuilder();
        for (String type : typeList) {
            typeString.append(type).append("_");
        }
        // delete last "_"
        typeString.setLength(typeString.length() - 1);

        return "graph-" + typeString.toString() + "-" + CommonUtils.formatTimeForFileName(new Date()) + '.' + IMAGE_FORMAT;
    }

    /**
     * Stacks images top to bottom at x=0, with width set to the widest image and height to the
     * sum, e.g. two 540x150 charts give a 540x300 canvas. Narrower images leave transparent space
     * on the right, since the canvas is ARGB. An empty list would ask for a 0x0 canvas, which
     * BufferedImage rejects.
     */
    private static BufferedImage combineImages(List<BufferedImage> imageList) {
        int maxWidth = 0;
        int totalHeight = 0;
        for (BufferedImage image : imageList) {
            totalHeight += image.getHeight();
            if(image.getWidth() > maxWidth) {
                maxWidth = image.getWidth();
            }
        }
        BufferedImage background = new BufferedImage(maxWidth, totalHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = background.getGraphics();
        int currentHeight = 0;
        for (BufferedImage image : imageList) {
            graphics.drawImage(image, 0, currentHeight, null);
            currentHeight += image.getHeight();
        }
        return background;
    }

    /**
     * Creates a fresh renderer for each chart, with the common size, white background, locale and
     * time window. The parameters arrive as end, start, while setStartEnd takes start first.
     */
    private static GraphRender getDefaultGraphRender(long end, long start, Locale locale) {
        // 图像标准化
        GraphRender render = new GraphRender();
        render.setNodataError(false);
        render.setLocale(locale);
        // 设定标准尺寸及范围
        render.setSize(DEFAULT_SIZE_X, DEFAULT_SIZE_Y);
        render.setStartEnd(start, end);
        // 设置框架背景色为白色
        render.setBackColor(Color.WHITE);
        return render;
    }

    /**
     * 返回对应类型的统计数据文件。
     *
     * @param key 参数key
     * @return 数据文件
     */
    public static File getDataFile(String key) throws RestException {
        // The key must be a map key. An unknown key gives a null child name, which the File
        // constructor rejects with NullPointerException, so validate a worker with checkWorker
        // before calling.
        return new File(getFlowStatisticsDirectory(), DATA_FILE_MAP.get(key));
    }

    /**
     * 记录数据文件目录路径。
     *
     * @return 目录路径
     */
    public static String getFlowStatisticsDirectory() {
        // Data files are read from <system data path>/statistics, while generated images go to
        // <webapps path>/mc/statistics.
        return PathManager.getSystemDataPath() + PathManager.separator + "statistics";
    }

    /**
     * 图片文件目录路径。
     *
     * @return 目录路径
     */
    public static String getImageFileDirectory() {
        return PathManager.getSystemWebappsPath() + PathManager.separator + "mc" + PathManager.separator + "statistics";
    }

}
