/*
 * Starts an in-process ZooKeeper server and a loopback HTTP endpoint for /insertLog.do, both on
 * ports the OS picks. It then starts the example Spring context twice: once before the /demo nodes
 * exist and once after creating them, capturing the console output of each start. Two extra tasks
 * that hang on parent D are added to the running context. The tests drive the scheduler by writing
 * date#state values into parent nodes through set(), which blocks until the server again holds
 * four watches. They then read task nodes with data() and count posted run logs with runs().
 */
package com.taldario.zkcron.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.retry.RetryOneTime;
import com.sun.net.httpserver.HttpServer;
import com.taldario.zkcron.example.PrintTask;

/**
 * 通过示例的 Spring 配置、进程内 ZooKeeper 与回环 HTTP 接收端测试 zkcron
 * 
 */
public class ZkCronTest {

	static ZooKeeperServer zks;
	static NIOServerCnxnFactory factory;
	static HttpServer center;
	/**
	 * Written from the HTTP handler thread and read by the test thread, hence a copy-on-write
	 * list; each entry is the request method, a space and the URL-decoded query.
	 */
	static List<String> logs = new CopyOnWriteArrayList<String>();
	/**
	 * Console output of the start without /demo nodes and of the start with them, as returned by
	 * startContext.
	 */
	static String failedStart, okStart;
	/**
	 * Sampled right after the failed start, so the test sees the client's state at that moment
	 * rather than after the second start.
	 */
	static boolean failedClientStarted;

	@BeforeClass
	public static void start() throws Exception {
		// Snapshot and log directories are new temporary directories, so no node survives from an
		// earlier run; tick time is 2000 ms.
		zks = new ZooKeeperServer(Files.createTempDirectory("zk").toFile(), Files.createTempDirectory("zk").toFile(), 2000);
		factory = new NIOServerCnxnFactory();
		// Port 0 lets the OS choose a free port; 60 is the connection limit per client address.
		factory.configure(new InetSocketAddress("127.0.0.1", 0), 60);
		factory.startup(zks);
		center = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		center.createContext("/insertLog.do", exchange -> {
			logs.add(exchange.getRequestMethod() + " " + URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
			// Length -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		center.start();
		// The ports are only known now, so they are passed on as system properties before either
		// context is started.
		System.setProperty("zk.connect", "127.0.0.1:" + factory.getLocalPort());
		System.setProperty("zk.center", "127.0.0.1:" + center.getAddress().getPort());

		failedStart = startContext();// 父节点尚未创建
		failedClientStarted = ZkNode.getClient().isStarted();
		CuratorFramework client = CuratorFrameworkFactory.newClient(System.getProperty("zk.connect"), new RetryOneTime(100));
		client.start();
		for (String task : "A,B,C,D,E,F,G,H".split(",")) {
			// This client has no namespace, so the path carries ZkConstant.nameSpace itself, while
			// later reads through ZkNode.getClient() use bare /demo paths; every node starts as
			// 0#none, the same date#state form the tests write.
			client.create().creatingParentsIfNeeded().forPath(ZkConstant.nameSpace + "/demo/" + task, "0#none".getBytes());
		}
		client.close();
		okStart = startContext();

		// D 之后再加两个任务：G 执行时抛异常；H 在本实例检查之后、标记之前被另一实例抢先标记为 running
		DefaultListableBeanFactory beans = (DefaultListableBeanFactory) ((ConfigurableApplicationContext) ZkApplicationUtils.applicationContext).getBeanFactory();
		beans.registerSingleton("taskG", new FailingTask());
		GenericBeanDefinition claimed = new GenericBeanDefinition();
		claimed.setBeanClass(PrintTask.class);
		claimed.setScope(BeanDefinition.SCOPE_PROTOTYPE);
		// Prototype scope makes this supplier run on every lookup of taskH; each run writes H as
		// running for D's current date, e.g. D at 20261210#success gives H 20261210#running, then
		// returns a new PrintTask.
		claimed.setInstanceSupplier(() -> {
			try {
				ZkNode.getClient().setData().forPath("/demo/H", (data("D").split("#")[0] + "#" + ZkConstant.running).getBytes());
			} catch (Exception e) {
				// A Supplier cannot throw checked exceptions, so the Curator failure is wrapped.
				throw new IllegalStateException(e);
			}
			return new PrintTask();
		});
		beans.registerBeanDefinition("taskH", claimed);
		// The entries go into the list the bean holds, not a copy; the tests expect G and H to run
		// on later D events, so they rely on that list being read when events arrive.
		List<String> resources = ((ZkCronBean) ZkApplicationUtils.applicationContext.getBean("zkCronBean")).getResources();
		resources.add("taskG#/demo/D#G#demo");
		resources.add("taskH#/demo/D#H#demo");
	}

	public static class FailingTask implements BasicTask {
		public boolean execute(Date runDttm) {
			throw new IllegalStateException("任务异常");
		}
	}

	@AfterClass
	public static void stop() {
		ZkNode.getClient().close();
		center.stop(0);
		factory.shutdown();
		zks.shutdown();
	}

	/**
	 * Starts a new context while stdout and stderr both write into one buffer, restores the real
	 * streams in finally even if the constructor throws, echoes the buffer and returns it as text.
	 */
	static String startContext() {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		// System.out is already the buffer stream here, so stderr lands in the same buffer and
		// messages keep their order.
		System.setErr(System.out);
		try {
			new ClassPathXmlApplicationContext("zkcron-example.xml");
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		out.print(buffer);
		return buffer.toString();
	}

	static String data(String task) throws Exception {
		return new String(ZkNode.getClient().getData().forPath("/demo/" + task));
	}

	/** 设置父节点数据，并等到所有事件处理完、四个父节点的 Watcher 全部重新注册 */
	static void set(String task, String value) throws Exception {
		ZkNode.getClient().setData().forPath("/demo/" + task, value.getBytes());
		long end = System.currentTimeMillis() + 10000;
		// A ZooKeeper watch fires once on change, and the scheduler's own writes to B and C can
		// fire theirs too; 4 is one watch on each of A, B, C and D, so reaching it again means
		// every fired parent was re-watched; the wait gives up after 10 s.
		while (zks.getZKDatabase().getDataTree().getWatchCount() != 4) {
			assertTrue("Watcher 未重新注册", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Ends the pattern with & so date 2026121 does not match TASKTIME=20261210, and relies on
	 * TASKID being followed directly by TASKTIME in the query.
	 */
	static long runs(String task, String date) {
		return logs.stream().filter(l -> l.contains("TASKID=" + task + "&TASKTIME=" + date + "&")).count();
	}

	@Test
	public void startUpWatchesEveryParentOrClosesOnMissingOne() {
		assertTrue(failedStart, failedStart.contains("连接失败,关闭连接") && failedStart.contains("不存在"));
		assertFalse(failedClientStarted);
		for (String parent : "A,B,C,D".split(",")) {
			assertTrue(okStart, okStart.contains("注册：/demo/" + parent));
		}
		assertTrue(okStart, okStart.contains("连接成功,开启监听节点"));
	}

	@Test
	public void dependentTasksRunOncePerDateWhenAllParentsSucceeded() throws Exception {
		set("A", "20261210#success");
		// After A succeeds for 20261210, B and C are success and F is failed.
		assertEquals("20261210#success", data("B"));
		assertEquals("20261210#success", data("C"));
		assertEquals("20261210#failed", data("F"));
		assertFalse(data("E").startsWith("20261210"));// D 尚未成功
		set("D", "20261210#success");
		// With A and D both successful for the same date, E runs.
		assertEquals("20261210#success", data("E"));
		assertEquals("20261210#failed", data("G"));// 抛异常按失败处理并记录
		assertEquals(1, runs("G", "20261210"));
		assertEquals("20261210#running", data("H"));// 已被另一实例标记，本实例不执行
		assertEquals(0, runs("H", "20261210"));
		set("A", "20261210#success");
		set("D", "20261210#success");
		// A and D were set again with the same date, yet each task has exactly one posted run, so
		// a date runs once per task.
		for (String task : "B,C,E,F".split(",")) {
			assertEquals(task, 1, runs(task, "20261210"));
		}

		set("D", "20261211#success");// 次日，父节点反序完成
		// Next day D finishes first: E keeps the old date until A also reaches 20261211.
		assertEquals("20261210#success", data("E"));
		set("A", "20261211#success");
		assertEquals("20261211#success", data("E"));

		set("A", "20261212#success");
		set("D", "20261212#running");
		// Running is not success, so E waits until D reports success for 20261212.
		assertEquals("20261211#success", data("E"));
		set("D", "20261212#success");
		assertEquals("20261212#success", data("E"));
	}

	@Test
	public void runLogIsPostedToZkCenter() throws Exception {
		set("A", "20250101#success");
		String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
		// The query must list BEANNAME, GROUPID, TASKID, TASKTIME, STARTTIME, ENDTIME and STAT in
		// this order; F's failed run posts STAT=false.
		assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.matches("POST BEANNAME=taskB&GROUPID=demo&TASKID=B&TASKTIME=20250101&STARTTIME=" + time + "&ENDTIME=" + time + "&STAT=true")));
		assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.matches("POST BEANNAME=taskF&.*&TASKTIME=20250101&.*&STAT=false")));
	}

	@Test
	public void utilsParseDatesAndCountDurations() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		// Missing time fields become zero and a missing day becomes 1, as 2026-12 shows; text that
		// cannot be parsed gives null.
		assertEquals("20261210000000", f.format(ZkUtils.parseDate("20261210")));
		assertEquals("20261210000000", f.format(ZkUtils.parseDate("2026年12月10日")));
		assertEquals("20260105030400", f.format(ZkUtils.parseDate("2026/1/5 3:04")));
		assertEquals("20261201000000", f.format(ZkUtils.parseDate("2026-12")));
		assertNull(ZkUtils.parseDate("abc"));

		long day = 86400000L;
		// 93784000 ms is 1 day, 2 h, 3 min and 4 s; the largest nonzero unit leads and every
		// smaller unit down to seconds follows even when 0, milliseconds show only below one
		// second, and equal times give an empty string.
		assertEquals("1天2小时3分4秒", ZkUtils.countDateTime(0, day + 2 * 3600000 + 3 * 60000 + 4000));
		assertEquals("2小时0分0秒", ZkUtils.countDateTime(0, 2 * 3600000));
		assertEquals("3分4秒", ZkUtils.countDateTime(0, 3 * 60000 + 4000));
		assertEquals("4秒", ZkUtils.countDateTime(0, 4500));
		assertEquals("500毫秒", ZkUtils.countDateTime(0, 500));
		assertEquals("", ZkUtils.countDateTime(500, 500));

		assertEquals("/demo", ZkUtils.getFatherPath("/demo/A"));
		assertTrue(ZkUtils.getCurrentDateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}
