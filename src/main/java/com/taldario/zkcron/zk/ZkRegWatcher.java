/*
 * Collects every parent path named in the zkCronBean resources and puts a one-shot data watcher on
 * each; it throws if a node does not exist or a path is rejected.
 */
package com.taldario.zkcron.zk;

import com.netflix.curator.framework.CuratorFramework;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.zookeeper.data.Stat;

public class ZkRegWatcher {

	/**
	 * 
	 * 注册 所有注册的 Watcher
	 * @param client
	 * @throws Exception
	 */
	public static void regWatchers(CuratorFramework client) throws Exception {
		ZkCronBean zkCronBean = (ZkCronBean) ZkApplicationUtils.applicationContext.getBean("zkCronBean");
		// A set, so a parent path shared by several tasks gets only one watcher.
		Set<String> allWatchers = new HashSet<String>();
		for( String values : zkCronBean.getResources() ) {
			// Parent paths are separated by commas; a resource with fewer than two '#' fields
			// throws here and stops all registration.
			String fathers = values.split( "#" )[1];// 0BEANNAME,1path,2TASKID,3GROUPID
			for( String  regPath : fathers.split( "," ) ) {
				allWatchers.add( regPath );
			}
			
		}

		Iterator <String>it = allWatchers.iterator();
		while( it.hasNext() ) {
			String path = it.next();
			regWatcher( client, path );// 注册
			System.out.println("注册："+path);
		}

	}

	
	/**
	 * 注册 一个Watcher
	 * @param client
	 * @param path
	 * @throws Exception
	 */
	public static void regWatcher(CuratorFramework client,String path ) throws Exception {
		if( !path.endsWith( "/" ) && !path.contains( "" ) && !path.contains( "  " ) || path.contains( "/" ) ) {
			// Existence is checked first, so a missing node gives this explicit error rather than
			// a failed read.
			Stat stat = client.checkExists().forPath( path );
			if( null != stat ) {
				client.getData().usingWatcher( new ZkWatcherClient() ).forPath( path );// 注册到当前节点
				return;
			}
			throw new Exception( "注册Watcher异常!path " + path+" 不存在,请联系相关人员开通!" );
		}
		throw new Exception( "注册Watcher异常!path错误,不能以'/'结尾或特殊字符" );
	}

}
