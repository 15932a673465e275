/*
 * Builds and starts the shared Curator client from the ZkProperty settings, then puts watchers on
 * the configured task nodes; initConnect must run before getClient returns a usable client.
 */
package com.taldario.zkcron.zk;

import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;

import javax.annotation.Resource;

/**
 * 节点初始化
 * 
 */
public class ZkNode  {
	
    @Resource
	ZkProperty zkProperty;
	
	/**
	 * Static so that watchers can reach the client without injection; it stays null until
	 * initConnect runs.
	 */
	public static CuratorFramework _client = null;
	
	public void initConnect(){
		 try {
			_client = CuratorFrameworkFactory.builder().namespace(ZkConstant.nameSpace).connectString(zkProperty.getConnectStr()).retryPolicy(new ReConnect()).connectionTimeoutMs(zkProperty.getTimeout()).build();
			_client.start();
			ZkRegWatcher.regWatchers(_client);
			System.out.println("连接成功,开启监听节点");
		} catch (Exception e) {
			System.out.println("连接失败,关闭连接");
			_client.close();
			e.printStackTrace();
		}
	}

	 public static CuratorFramework getClient(){
		 return _client;
	 }
	 
	 
	
}
