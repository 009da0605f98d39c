/*
 * Builds graphs from a statistics database file by filling caller-supplied GraphRender objects
 * with data-source, plot and summary-print elements and then rendering them. getRenderer selects
 * one of two GraphRenderer implementations by an int code. The per-process renderer fills four
 * graphs (queue size, request counts, processing time and worker threads), and the processes
 * renderer fills one memory graph. The rendering methods call setupRender on the whole array
 * before rendering anything, so the array must hold enough GraphRender objects for the chosen
 * layout. Labels and titles come from the GraphString resource bundle for the given locale or the
 * default locale.
 */
package com.pelvonia.asteria.framework;

import com.pelvonia.asteria.statistics.Database;
import com.pelvonia.asteria.statistics.graph.GraphGPrintElement;
import com.pelvonia.asteria.statistics.graph.GraphGraphElement;
import com.pelvonia.asteria.statistics.graph.GraphRender;
import com.pelvonia.asteria.statistics.graph.GraphResult;
import com.pelvonia.asteria.statistics.graph.GraphValueElement;

import java.awt.Color;
import java.util.Locale;
import java.util.ResourceBundle;

public class StatisticsGraphBuilder {
    /**
     * Data-source names looked up in the statistics file. The per-process renderer uses the queue,
     * ptime.max, worker and rcount names, and the processes renderer uses the two memory names.
     */
    public static final String DSNAME_QUEUE_SIZE =  "queue.size";
    public static final String DSNAME_PTIME_MAX =   "ptime.max";
    public static final String DSNAME_PTIME_MIN =   "ptime.min";
    public static final String DSNAME_WORKER_POOL = "worker.pool";
    public static final String DSNAME_WORKER_RUN =  "worker.run";
    public static final String DSNAME_WORKER_DEAD = "worker.dead";
    public static final String DSNAME_RCOUNT_ACCEPTER = "rcount.accepter";
    public static final String DSNAME_RCOUNT_WORKERIN = "rcount.worker.in";
    public static final String DSNAME_RCOUNT_WORKEROUT = "rcount.worker.out";
    public static final String DSNAME_MEMORY_TOTAL = "memory.total";
    public static final String DSNAME_MEMORY_USE = "memory.use";

    /**
     * Shared contract of both renderers: setupRender only adds elements to the given GraphRender
     * objects, while the rendering overloads set up and then render, returning one GraphResult per
     * graph produced.
     */
    public interface GraphRenderer{
        public GraphResult[] rendering(GraphRender[] renders, String filename, Locale locale) throws Exception;
        public GraphResult[] rendering(GraphRender[] renders, String filename, long step, Locale locale) throws Exception;
        public void setupRender(GraphRender[] renders, String filename, long step, Locale locale) throws Exception;
    };

    /**
     * Codes accepted by getRenderer; any other value makes it return null.
     */
    public static final int STATISTICS_PROCESS = 1;
    public static final int STATISTICS_PROCESSES = 2;
    public static GraphRenderer getRenderer(int renderer) {
        // Default palette: red (255,32,0), blue (0,64,255) and green (0,192,0).
        return getRenderer(renderer, new Color(255, 32,  0), new Color( 0, 64, 255), new Color( 0, 192, 0));
    }

    public static GraphRenderer getRenderer(int renderer, Color red, Color blue, Color green){
        // For STATISTICS_PROCESSES green is ignored; red becomes the memory-use colour and blue
        // the memory-total colour, matching the (use, total) constructor order.
        if (renderer == STATISTICS_PROCESS)
            return new StatisticsProcessGraphRenderer(red, blue, green);
        else if (renderer == STATISTICS_PROCESSES)
            return new StatisticsProcessesGraphRenderer(red, blue);
        return null;
    }

    /**
     * Renders four graphs from a per-process statistics file: renders[0] shows queue size,
     * renders[1] request counts, renders[2] processing time and renders[3] worker threads.
     */
    static public class StatisticsProcessGraphRenderer implements GraphRenderer {
        private Color _queueColor;
        private Color _procAcceptColor;
        private Color _procWorkerInColor;
        private Color _procWorkerOutColor;
        private Color _procTimeColor;
        private Color _threadRunColor;
        private Color _threadPoolColor;
        private Color _threadDeadColor;

        public StatisticsProcessGraphRenderer() {
            this(new Color(255, 32, 0), new Color( 0, 64, 255), new Color( 0, 192, 0));
        }
        public StatisticsProcessGraphRenderer(Color red, Color blue, Color green) {
            // Spreads three colours over the eight slots. Red is used for queue, worker-out count,
            // processing time and dead threads; blue for accept count and running threads; green
            // for worker-in count and pooled threads.
            this(red, blue, green, red, red, blue, green, red);
        }
        public StatisticsProcessGraphRenderer(Color queueColor, Color procAcceptColor, Color procWorkerInColor,
                Color procWorkerOutColor, Color procTimeColor, Color threadRunColor, Color threadPoolColor, Color threadDeadColor) {
            _queueColor = queueColor;
            _procAcceptColor = procAcceptColor;
            _procWorkerInColor = procWorkerInColor;
            _procWorkerOutColor = procWorkerOutColor;
            _procTimeColor = procTimeColor;
            _threadRunColor = threadRunColor;
            _threadPoolColor = threadPoolColor;
            _threadDeadColor = threadDeadColor;
        }
        public void setQueueColor(Color c){_queueColor=c;}
        public void setProcAcceptColor(Color c) { _procAcceptColor=c; }
        public void setProcWorkerInColorColor(Color c) { _procWorkerInColor =c; }
        public void setProcWorkerOutColor(Color c) { _procWorkerOutColor =c; }
        public void setProcTimeColor(Color c) { _procTimeColor =c; }
        public void setThreadRunColor(Color c){_threadRunColor = c;}
        public void setThreadPoolColor(Color c) { _threadPoolColor = c; }
        public void setThreadDeadColor(Color c) { _threadDeadColor = c; }

        public GraphResult[] rendering(GraphRender[] renders, String filename, Locale locale) throws Exception {
            // Without an explicit step the count graphs use 60.
            return rendering(renders, filename, 60, locale);
        }
        /**
         * Requires at least four renders, because setupRender indexes 0 to 3. Each slot of the
         * caller's array is set to null after rendering, so the same array cannot be rendered
         * again.
         */
        public GraphResult[] rendering(GraphRender[] renders, String filename, long step, Locale locale) throws Exception{
            setupRender(renders, filename, step, locale);
            GraphResult[] gresults = new GraphResult[renders.length];
            for(int i=0;i<renders.length;i++){
                gresults[i] = renders[i].rendering();
                renders[i] = null;
            }
            return gresults;
        }
        public void setupRender(GraphRender[] renders, String filename, long step, Locale locale) throws Exception {
            GraphValueElement velem = null;
            GraphGraphElement gelem = null;
            GraphGPrintElement pelem = null;
            GraphRender render = null;
            Database database = null;
            double queuemax = 64;
            double threadmax = 32;
            try{
                // The database is opened only to read attributes 0 and 1 as the queue and thread
                // maxima and, when step is negative, its own step. It is closed in finally even
                // when a read throws, and any exception propagates to the caller.
                database = Database.open(filename, true);
                queuemax = database.getAttribute(0);
                threadmax = database.getAttribute(1);
                if (step < 0)
                    step = database.getPDPStep();
            }finally{
                if (database != null)
                    database.close();
            }
            // If the database step is also negative, 10 is used.
            if (step < 0)
                step = 10L;
            if (locale == null)
                locale = Locale.getDefault();
            // getBundle and getString throw MissingResourceException when the bundle or a key is
            // missing, and that exception propagates out of setupRender.
            ResourceBundle resource = ResourceBundle.getBundle("com.pelvonia.asteria.framework.resource.GraphString", locale);
            //-----------------------------------------------------------------
            // ProcessQueueSize
            //-----------------------------------------------------------------
            render = renders[0];
            // The three GPrint elements that follow pair 3 with the MAX label, 2 with MIN and 1
            // with AVE. Every graph in both renderers repeats that order.
            velem = render.createDefElement(filename, DSNAME_QUEUE_SIZE, 3);
            render.addElement(velem);

            gelem = render.createAreaElement(velem, _queueColor); // size
            render.addElement(gelem);

            pelem = render.createGPrintElement(velem, 3, resource.getString("QUEUE_GPRINT_MAX"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 2, resource.getString("QUEUE_GPRINT_MIN"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 1, resource.getString("QUEUE_GPRINT_AVE"));
            render.addElement(pelem);

            render.setLowerLimit(0.0);
            // The queue axis is capped only for a positive maximum; otherwise neither an upper
            // limit nor a grid step is set.
            if (queuemax > 0.0){
                render.setUpperLimit(queuemax);

                // ceil keeps the axis to at most 16 grid steps. For queuemax 64, gridstep is
                // ceil(4.0)=4 and labfact is 4. Below 16, as with queuemax 10, gridstep becomes 1
                // and labfact is ceil(2.5)=3.
                double gridstep = Math.ceil(queuemax / 16.0);
                int labfact = 4;
                if (( queuemax/16.0) < 1){
                    gridstep = 1.0;
                    labfact = (int)Math.ceil(queuemax/4.0);
                }
                render.setYGridStep(gridstep, labfact);
            }
            render.setTitle(resource.getString("QUEUE_TITLE"));

            //-----------------------------------------------------------------
            // ProcessCounts
            //-----------------------------------------------------------------
            render = renders[1];
            // Only the three request-count sources receive the step; the sources of the other
            // graphs are defined without it.
            velem = render.createDefElement(filename, DSNAME_RCOUNT_ACCEPTER, 1, step);
            render.addElement(velem);

            gelem = render.createLineElement(1, velem, _procAcceptColor); // accepters
            gelem.setLegend(resource.getString("COUNT_LEGEND_ACCEPTER"));
            render.addElement(gelem);

            pelem = render.createGPrintElement(velem, 3, resource.getString("COUNT_GPRINT_MAX"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 2, resource.getString("COUNT_GPRINT_MIN"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 1, resource.getString("COUNT_GPRINT_AVE"));
            render.addElement(pelem);

            velem = render.createDefElement(filename, DSNAME_RCOUNT_WORKERIN, 1, step);
            render.addElement(velem);

            gelem = render.createLineElement(1, velem, _procWorkerInColor); // workers
            gelem.setLegend(resource.getString("COUNT_LEGEND_WORKERIN"));
            render.addElement(gelem);

            pelem = render.createGPrintElement(velem, 3, resource.getString("COUNT_GPRINT_MAX"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 2, resource.getString("COUNT_GPRINT_MIN"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 1, resource.getString("COUNT_GPRINT_AVE"));
            render.addElement(pelem);

            velem = render.createDefElement(filename, DSNAME_RCOUNT_WORKEROUT, 1, step);
            render.addElement(velem);

            gelem = render.createLineElement(1, velem, _procWorkerOutColor); // workers
            gelem.setLegend(resource.getString("COUNT_LEGEND_WORKEROUT"));
            render.addElement(gelem);

            pelem = render.createGPrintElement(velem, 3, resource.getString("COUNT_GPRINT_MAX"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 2, resource.getString("COUNT_GPRINT_MIN"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 1, resource.getString("COUNT_GPRINT_AVE"));
            render.addElement(pelem);

            // The count graph gets a lower limit of zero but no upper limit and no grid step.
            render.setLowerLimit( 0.0);
            render.setTitle(resource.getString("COUNT_TITLE"));

            //-----------------------------------------------------------------
            // ProcessTime
            //-----------------------------------------------------------------
            render = renders[2];
            velem = render.createDefElement(filename, DSNAME_PTIME_MAX, 3);
            render.addElement(velem);

            gelem = render.createAreaElement(velem, _procTimeColor);
            render.addElement(gelem);

            pelem = render.createGPrintElement(velem, 3, resource.getString("PTIME_GPRINT_MAX"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 2, resource.getString("PTIME_GPRINT_MIN"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 1, resource.getString("PTIME_GPRINT_AVE"));
            render.addElement(pelem);

            render.setLowerLimit(0.0);
            render.setTitle(resource.getString("PTIME_TITLE"));

            //-----------------------------------------------------------------
            // ThreadWorker
            //-----------------------------------------------------------------
            render = renders[3];
            // Running, pooled and dead thread counts share one graph, each with its own line and
            // its own MAX/MIN/AVE prints.
            velem = render.createDefElement(filename, DSNAME_WORKER_RUN, 3);
            render.addElement(velem);

            gelem = render.createLineElement(2, velem, _threadRunColor); // run
            gelem.setLegend(resource.getString("WORKER_LEGEND_RUN"));
            render.addElement(gelem);

            pelem = render.createGPrintElement(velem, 3, resource.getString("WORKER_GPRINT_MAX"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 2, resource.getString("WORKER_GPRINT_MIN"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 1, resource.getString("WORKER_GPRINT_AVE"));
            render.addElement(pelem);

            velem = render.createDefElement(filename, DSNAME_WORKER_POOL, 3);
            render.addElement(velem);

            gelem = render.createLineElement(2, velem, _threadPoolColor); // pool
            gelem.setLegend(resource.getString("WORKER_LEGEND_POOL"));
            render.addElement(gelem);

            pelem = render.createGPrintElement(velem, 3, resource.getString("WORKER_GPRINT_MAX"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 2, resource.getString("WORKER_GPRINT_MIN"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 1, resource.getString("WORKER_GPRINT_AVE"));
            render.addElement(pelem);

            velem = render.createDefElement(filename, DSNAME_WORKER_DEAD, 3);
            render.addElement(velem);

            gelem = render.createLineElement(2, velem, _threadDeadColor); // dead
            gelem.setLegend(resource.getString("WORKER_LEGEND_DEAD"));
            render.addElement(gelem);

            pelem = render.createGPrintElement(velem, 3, resource.getString("WORKER_GPRINT_MAX"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 2, resource.getString("WORKER_GPRINT_MIN"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 1, resource.getString("WORKER_GPRINT_AVE"));
            render.addElement(pelem);

            render.setLowerLimit(0.0);
            render.setUpperLimit(threadmax);

            render.setUpperLimit(threadmax);
            // Unlike the queue axis, the thread axis is always capped and gridded. threadmax 32
            // gives gridstep ceil(2.0)=2 and labfact 4. threadmax 0 takes the small branch, giving
            // gridstep 1 and labfact 0.
            double gridstep = Math.ceil(threadmax / 16.0);
            int labfact = 4;
            if (( threadmax/16.0) < 1){
                gridstep = 1.0;
                labfact = (int)Math.ceil(threadmax/4.0);
            }

            render.setYGridStep(gridstep, labfact);
            render.setTitle(resource.getString("WORKER_TITLE"));
        }

    }

    /**
     * Renders a single memory graph from a processes statistics file, using only renders[0] and
     * never reading the step.
     */
    static public class StatisticsProcessesGraphRenderer implements GraphRenderer {
        private Color memTotal;
        private Color memUse;

        public StatisticsProcessesGraphRenderer() {
            this(new Color(255, 32, 0), new Color(0, 64, 255));
        }

        public StatisticsProcessesGraphRenderer(Color use, Color total) {
            memTotal = total;
            memUse = use;
        }

        /**
         * Convenience overload that wraps one GraphRender in an array; it is not part of the
         * GraphRenderer interface.
         */
        public GraphResult[] rendering(GraphRender render, String filename, Locale locale) throws Exception {
            GraphRender[] args = new GraphRender[] {render};
            return rendering(args, filename, locale);
        }

        public GraphResult[] rendering(GraphRender[] renders, String filename, Locale locale) throws Exception{
            // Passes step 0, which setupRender never reads.
            return rendering(renders, filename, 0, locale);
        }

        public GraphResult[] rendering(GraphRender[] renders, String filename, long step, Locale locale) throws Exception{
            // An empty array returns an empty result without opening anything. Otherwise only
            // renders[0] is set up and rendered, and any further elements are left untouched.
            if (renders.length == 0)
                return new GraphResult[0];

            setupRender(renders, filename, step, locale);
            GraphResult[] result = new GraphResult[]{renders[0].rendering()};
            return result;
        }

        public void setupRender(GraphRender[] renders, String filename, long step, Locale locale) throws Exception {
            GraphRender render = null;
            GraphValueElement velem = null;
            GraphGraphElement gelem = null;
            GraphGPrintElement pelem = null;

            render = renders[0];
            if (locale == null)
                locale = Locale.getDefault();
            ResourceBundle resource = ResourceBundle.getBundle("com.pelvonia.asteria.framework.resource.GraphString", locale);

            //-----------------------------------------------------------------
            // Memory Count
            //-----------------------------------------------------------------
            velem = render.createDefElement(filename, DSNAME_MEMORY_TOTAL, 3);
            // The total and use sources are given explicit names, unlike the sources in the
            // per-process graphs. use is added after total, so its area follows the total area in
            // the element order.
            velem.setName("total");
            render.addElement(velem);

            gelem = render.createAreaElement(velem, memTotal);
            gelem.setLegend(resource.getString("MEMORY_LEGEND_TOTAL"));
            render.addElement(gelem);

            pelem = render.createGPrintElement(velem, 3, resource.getString("MEMORY_GPRINT_MAX"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 2, resource.getString("MEMORY_GPRINT_MIN"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 1, resource.getString("MEMORY_GPRINT_AVE"));
            render.addElement(pelem);

            velem = render.createDefElement(filename, DSNAME_MEMORY_USE, 3);
            velem.setName("use");
            render.addElement(velem);

            gelem = render.createAreaElement(velem, memUse);
            gelem.setLegend(resource.getString("MEMORY_LEGEND_USE"));
            render.addElement(gelem);

            pelem = render.createGPrintElement(velem, 3, resource.getString("MEMORY_GPRINT_MAX"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 2, resource.getString("MEMORY_GPRINT_MIN"));
            render.addElement(pelem);

            pelem = render.createGPrintElement(velem, 1, resource.getString("MEMORY_GPRINT_AVE"));
            render.addElement(pelem);

            // Ends with lower limit 0, base 1024 and the memory title; no upper limit or grid step
            // is set.
            render.setLowerLimit(0.0);
            render.setBase( 1024);
            render.setTitle(resource.getString("MEMORY_TITLE"));
        }
    }
}
