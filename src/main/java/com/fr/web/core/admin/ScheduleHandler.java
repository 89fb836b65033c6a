/*
 * Serves the scheduling ops named fr_schedule or starting with "fr_schedule_". Each request first
 * calls initScheduler. When InitChecker reports that setup is needed, it opens a connection from
 * ConnectionProvider and creates the Quartz and platform tables. It then builds a Quartz scheduler
 * for that database, stores it in ScheduleContext and the servlet context, and starts it now,
 * later or not at all, as servlet init parameters say. Only after that does handle dispatch to the
 * EntryManager task operations, writing results through the writer it opened first.
 */
package com.fr.web.core.admin;

import com.fr.base.FRContext;
import com.fr.base.StringUtils;
import com.fr.base.core.util.TemplateUtils;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.impl.JDBCDatabaseConnection;
import com.fr.schedule.ScheduleContext;
import com.fr.schedule.exception.CreateConnectionException;
import com.fr.schedule.exception.NoSourceException;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import com.fr.web.core.WebUtils;
import com.fr.web.platform.entry.EntryManager;
import com.fr.web.platform.tables.PlatTables;
import com.fr.web.platform.tables.QuartzTables;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 定时调度模块。
 * 
 */
public class ScheduleHandler extends BaseWebHandler {

	private static ScheduleHandler instance = new ScheduleHandler();

	/**
	 * Default servlet-context key for the scheduler factory, used when no
	 * servlet-context-factory-key init parameter is set.
	 */
	public static final String FACTORY_KEY = "com.fr.schedule.StdSchedulerFactory.KEY";
	
	/**
	 * Set from the shutdown-on-unload init parameter when present, otherwise true.
	 */
	private boolean shutdownOnUnload = true;
	
	private ScheduleHandler() {
	}
	
    public static ScheduleHandler getInstance() {
        return instance;
    }

	/**
	 * 能否接受指定的路径。
	 *
	 */
	public boolean accept(String url) {
		return url.equals("fr_schedule") || url.startsWith("fr_schedule_");
	}
	
	/**
	 * 处理Web请求结果。
	 * 
	 */
	public void handle(HttpServletRequest req, HttpServletResponse res, String url) throws Exception {
		// An empty op returns before any writer is opened.
		if (StringUtils.isEmpty(url)) {
			return;
		}
		// Opened before initialization so each task branch below can write through it.
		PrintWriter pw = WebUtils.createPrintWriter(res);

		try {
			initScheduler(req);
		} catch (NoSourceException e) {
			writeNullSchedulerPage(req, res);
			return;
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return;
		}

		// This test is separate from the chain below, but "fr_schedule" matches none of those
		// names, so only the template is written.
		if ("fr_schedule".equals(url)) {
			TemplateUtils.dealWithTemplate("com/fr/web/platform/html/frplatform_schedule.html", res);
		} 
		if("fr_schedule_gettask".equals(url)){
			//获取该用户名下的定时任务 JSON。
			String reportId = req.getParameter("reportId");
			// Prints the JSON of the tasks for the given reportId.
			pw.print(EntryManager.getTasks(reportId).toString());
		} else if ("fr_schedule_aoutask".equals(url)) {
			//添加/修改定时任务
			String taskJason = WebUtils.getHTTPRequestParameter(req,"taskJason");
			EntryManager.addOrUpdateTask(taskJason);
		} else if ("fr_schedule_deltasks".equals(url)) {
        	//删除定时任务
        	String taskIds = req.getParameter("taskIds");
			EntryManager.delTasks(taskIds);
		} else if ("fr_schedule_statejob".equals(url)) {
			//启动/暂停定时任务
			String taskId = req.getParameter("taskId");
			// Long.parseLong throws on a missing or non-numeric taskId, and that exception leaves
			// handle.
			pw.print(EntryManager.stateJob(Long.parseLong(taskId)));
		}
		
		pw.flush();
		pw.close();
	}
    
    /**
     * 给出定时调度相关数据源为空的浏览页面.
     * 
     */
    public static void writeNullSchedulerPage(HttpServletRequest req, HttpServletResponse res)
            throws IOException {  
    	PrintWriter pw = WebUtils.createPrintWriter(res);
        pw.write("nullSchDS"); 
        pw.flush();
        pw.close();
    }
	
	/**
	 * Synchronized on the singleton, so two requests cannot run this setup at the same time.
	 */
	private synchronized void initScheduler(HttpServletRequest req) throws Exception {
		//如果需要创建
		if(!com.fr.base.core.util.check.init.InitChecker.needInit()){
			return;
		}

		//如果数据库连接出问题, 抛异常边上去.
		JDBCDatabaseConnection connection = ConnectionProvider.getDatabaseConnection();
		Connection conn = null;
		try {
			// Any failure to connect is replaced by a CreateConnectionException that does not
			// carry the original exception.
			conn = connection.createConnection();
		} catch (Exception e) {
			throw new CreateConnectionException("Connection create Error!");
		}
		// The dialect is read from the live connection before it is closed; it supplies the Quartz
		// delegate class further down.
		Dialect dialect = DialectFactory.generateDialect(conn);
		// Tables are created before the scheduler is built, because the JDBC job store reads its
		// QRTZ_ tables from this database.
		generateTables(conn);
		
		//是否成功, 这里都要关闭.
		try {
			// The connection is closed whether or not table creation succeeded; a close failure is
			// only logged.
			conn.close();
		} catch (SQLException e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
        ServletContext context = req.getSession().getServletContext();
		try {
            String configFileName = context.getInitParameter("config-file");
            String shutdownPref = context.getInitParameter("shutdown-on-unload");

            if (shutdownPref != null) {
                // Boolean.valueOf gives true only for "true" in any case; any other value turns
                // shutdown off.
                this.shutdownOnUnload = Boolean.valueOf((shutdownPref)).booleanValue();
            }
            
            StdSchedulerFactory factory = null;
            // A config-file parameter takes precedence; otherwise the defaults from
            // fillQuartzProperties are used, with the connection's URL, driver and credentials and
            // the dialect's delegate class added.
            if (configFileName != null) {
                factory = new StdSchedulerFactory(configFileName);
            } else {
                Properties properties = new Properties();
                fillQuartzProperties(properties);
                properties.put("org.quartz.dataSource.myDS.URL",connection.getURL());
                properties.put("org.quartz.dataSource.myDS.driver",connection.getDriver());
                properties.put("org.quartz.dataSource.myDS.user",connection.getUser());
                properties.put("org.quartz.dataSource.myDS.password",connection.getPassword());
                properties.put("org.quartz.jobStore.driverDelegateClass", dialect.quartzDelegateClass());
                factory = new StdSchedulerFactory(properties);
            }

            // The scheduler is stored in ScheduleContext before being started, and the start calls
            // below read it back from there.
            ScheduleContext.setScheduler(factory.getScheduler());
            
            String startOnLoad = (context.getInitParameter("start-scheduler-on-load"));
            
            int startDelay = 0;
            String startDelayS = context.getInitParameter("start-delay-seconds");
            
            try {
                // A blank value keeps 0, so the start is immediate; an unparsable value such as
                // "abc" is logged and becomes 5.
                if (startDelayS != null && startDelayS.trim().length() > 0) {
                    startDelay = Integer.parseInt(startDelayS);
                }
            } catch (Exception e) {
                FRContext.getLogger().error("Cannot parse value of 'start-delay-seconds' to an integer: " + startDelayS + 
                        ", defaulting to 5 seconds.");
                startDelay = 5;
            }
            
            // An absent start-scheduler-on-load starts the scheduler; any value other than "true"
            // leaves it stopped. A delay of 10 calls startDelayed(10), while 0 or less starts at
            // once.
            if(startOnLoad != null && !Boolean.valueOf(startOnLoad)){
            	FRContext.getLogger().error("Scheduler has not been started. Use scheduler.start()");
            } else {
            	if(startDelay <= 0) {
            		ScheduleContext.getScheduler().start();
            		// Status messages in this method are all logged at error level.
            		FRContext.getLogger().error("Scheduler has been started...");
            	} else {
            		// Schedule to start several seconds from now
            		ScheduleContext.getScheduler().startDelayed(startDelay);
            		FRContext.getLogger().error("Scheduler will start in " + startDelay + " seconds.");
            	}
            }
            
            // put ScheduleFactory in servlet context
            String factoryKey = context.getInitParameter("servlet-context-factory-key");
            // Without a servlet-context-factory-key init parameter the factory goes under
            // FACTORY_KEY.
            if(factoryKey == null) {
                factoryKey = ScheduleHandler.FACTORY_KEY;
            }
            
            FRContext.getLogger().error("Storing the FineReport Scheduler Factory in the servlet context at key: "+factoryKey);
            context.setAttribute(factoryKey, factory);     
        }
        catch (Exception e) {
            // Failures after the tables exist are only logged, so handle goes on to dispatch the
            // op.
            FRContext.getLogger().error(e.getMessage(), e);
        }
	}

	private static void shutdownScheduler() {
		if (ScheduleContext.getScheduler() != null) {
			try {
				// If shutdown throws, the reference in ScheduleContext is kept; it is cleared only
				// after a successful shutdown.
				ScheduleContext.getScheduler().shutdown();
			} catch (SchedulerException e) {
				FRContext.getLogger().error(e.getMessage(), e);
				return;
			}
			ScheduleContext.setScheduler(null);
			FRContext.getLogger().error("FineReport Scheduler has been shutdown successfully!");
		}
	}

	private void generateTables(Connection conn) {
		QuartzTables qt = new QuartzTables();
		PlatTables pt = new PlatTables();
		// Quartz tables are created first, then the platform tables, on the same connection.
		qt.generatorModuleTables(conn);
		pt.generatorModuleTables(conn);
	}

	private void removeTables(Connection conn) {
		QuartzTables qt = new QuartzTables();
		PlatTables pt = new PlatTables();
		// Removes the tables in the same order generateTables creates them.
		qt.removeModuleTables(conn);
		pt.removeModuleTables(conn);
	}
	
    /**
     * Fills the fixed defaults: a transactional JDBC job store on data source myDS with at most 5
     * connections, no clustering, the QRTZ_ table prefix, JobDataMap values not limited to
     * strings, and a simple pool of 10 threads; the caller adds the connection details.
     */
    private void fillQuartzProperties(Properties properties) {
        /*
         * 任务存储类, 这里使用的是事务型数据库存储类.
         */
        properties.put("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX");
        /*
         * 定义数据源的名字.
         */
        properties.put("org.quartz.jobStore.dataSource", "myDS");
        /*
         * 数据源的最大连接数.
         */
        properties.put("org.quartz.dataSource.myDS.maxConnections", "5");
        // Selects the connection-pool provider Quartz uses for the myDS data source.
        properties.put("org.quartz.dataSource.myDS.provider", "hikaricp");
        /*
         * 不使用集群环境.
         */
        properties.put("org.quartz.jobStore.isClustered", new Boolean(false));
        /*
         * 在数据库中正式任务存储的表格的前缀.
         */
        properties.put("org.quartz.jobStore.tablePrefix", "QRTZ_");
        /*
         * JobDataMap 的值不限定为 String 类型.
         */
        properties.put("org.quartz.jobStore.useProperties", new Boolean(false));
        /*
         * 线程池实例的类名.
         */
        properties.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        /*
         * 线程池实例中现有的线程数量.
         */
        properties.put("org.quartz.threadPool.threadCount", "10");
    }
    

}
