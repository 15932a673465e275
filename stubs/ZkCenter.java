/*
 * 替身（stand-in）：zkCenter 控制台无法获得，这里只实现 zkcron 调用的一个接口。
 * 在 127.0.0.1:<port> 上提供 /insertLog.do，每收到一次任务运行记录打印一行解码后的参数，返回 200。
 * 运行：java stubs/ZkCenter.java <port>
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ZkCenter {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/insertLog.do", exchange -> {
			StringBuilder line = new StringBuilder("insertLog " + exchange.getRequestMethod());
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				line.append(' ').append(URLDecoder.decode(pair, StandardCharsets.UTF_8));
			}
			System.out.println(line);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("zkCenter 替身已启动: http://127.0.0.1:" + args[0] + "/insertLog.do");
	}
}
