/*
 * Starts the example Spring context, then blocks the main thread forever by joining it on itself.
 */
package com.taldario.zkcron.example;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 示例启动：加载 zkcron-example.xml 并保持运行
 * 
 */
public class ZkCronExample {

	public static void main(String[] args) throws InterruptedException {
		new ClassPathXmlApplicationContext("zkcron-example.xml");
		Thread.currentThread().join();// ZooKeeper 客户端线程是守护线程
	}
}
