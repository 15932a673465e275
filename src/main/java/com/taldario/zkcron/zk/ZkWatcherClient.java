/*
 * Drives dependent tasks. When a watched parent node's data changes to success, each configured
 * task whose parents all succeeded for the same run time is claimed, run by reflection, logged,
 * and marked success or failed in its own node. Node data has the form 'runTime#status'. The watch
 * is set again after each event whose node could be read, because ZooKeeper watches fire only
 * once.
 */
package com.taldario.zkcron.zk;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

/**
 * 监听事件
 * 
 */
public class ZkWatcherClient  implements Watcher{


	@Override
	public void process( WatchedEvent event ) {
		ZkCronBean zkCronBean = (ZkCronBean) ZkApplicationUtils.applicationContext.getBean("zkCronBean");//拿到配置
		String fpath = event.getPath();//当前节点
		boolean isReg = false;
		try {
			// If this read fails, for example because the node is gone, isReg stays false and the
			// watch is not renewed.
			String data = new String(ZkNode.getClient().getData().forPath( fpath ));
			isReg = true;
			String runDateTime = data.split( "#" )[0];
			String stat = data.split( "#" )[1];
			if( stat.equals(ZkConstant.success) ){//执行成功的节点
					List<String> resources = zkCronBean.getResources();//取得全部节点
					List<String> sonTask = getSonList(fpath,resources);//fpath的所有子节点
					for( String son : sonTask ) {//子节点的全路径				
						try {
							String cronBeanName = son.split( "#" )[0];//BEANNAME			
							String GROUPID      = son.split( "#" )[3];//分组			
							String TASKID       = son.split( "#" )[2];//子任务名
							// The child's own node is /GROUPID/TASKID, and that path may itself be
							// a parent path in other resources.
							String path         = "/"+GROUPID+"/"+TASKID;
							if ( null != ZkNode.getClient().checkExists().forPath( path ) ) {
								Stat willRunNode = new Stat();
								String willRunData = new String(ZkNode.getClient().getData().storingStatIn( willRunNode ).forPath( path ));
								String willRunDataDateTime = willRunData.split( "#" )[0];
								if( null != cronBeanName && !"".equals( cronBeanName ) ) {
									// An equal run time means the child already ran, or is
									// running, for that time, so repeated success events do not
									// run it again.
									if( !willRunDataDateTime.equals( runDateTime ) ) {//子任务尚未运行该日期
										Object obj = ZkApplicationUtils.applicationContext.getBean( cronBeanName );//task 对应 bean的名字
										ZkNode.getClient().setData().withVersion( willRunNode.getVersion() ).forPath( path,(runDateTime+"#"+ZkConstant.running).getBytes() );//标记子任务 成running，按读到的版本，已被其他实例改过则抛异常、不执行
										String START_DATE = ZkUtils.getCurrentDateTime();//开始时间
										Object result;
										try {
											// Calls execute(Date) by name, so the bean need not
											// implement BasicTask; the stored run time is parsed
											// back into a Date.
											result = obj.getClass().getMethod( "execute",Date.class ).invoke( obj,ZkUtils.parseDate( runDateTime ) );//执行并传入参数，参数转型为date
										} catch( InvocationTargetException e ) {//任务抛出异常，按失败处理
											e.printStackTrace();
											result = false;
										}
										String END_DATE = ZkUtils.getCurrentDateTime();//结束时间
										ZkUtils.insertLog(cronBeanName,GROUPID,TASKID,runDateTime,START_DATE,END_DATE,result+"");
										if(( Boolean )result){
											ZkNode.getClient().setData().forPath( path,(runDateTime+"#"+ZkConstant.success).getBytes() );//标记子任务 成success
										}else{
											ZkNode.getClient().setData().forPath( path,(runDateTime+"#"+ZkConstant.failed).getBytes() );//标记子任务 成failed
										}
									}
								}
							}
						}catch(Exception e) {
								e.printStackTrace();
						}
					}
			}
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (isReg) {
					ZkRegWatcher.regWatcher(ZkNode.getClient(), fpath);// 注册
					System.out.println("断开连接，任务已经被删除");
				}
			} catch (Exception e) {
				System.out.println("触发节点后，无法注册Watcher");
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * 取得以 fatherPath 为父节点、且全部父节点均在同一日期执行成功的任务资源
	 * @param fatherPath  对应 zookeeper 路径
	 * @return List<String> 符合条件的任务资源
	 * @throws Exception
	 */
	public List<String> getSonList(String fatherPath,List<String> resources)throws Exception  {
		List<String> sonTask = new ArrayList<String>();
		String      data = new String(ZkNode.getClient().getData().forPath( fatherPath ));
		// The parent's run time, which every other parent of a candidate must match.
		String dateTime = data.split( "#" )[0];
		for( String  resource  : resources) {
			String  paths = resource.split("#")[1];					
			for( String  path  : paths.split( "," )) {
				if( fatherPath.equals(path))	{
					boolean isadd = true;
					// Example: resource b#/g/a,/g/c#t#g is added when /g/a fires only if /g/a and
					// /g/c both hold the same run time with status success.
					for( String  tempPath  : resource.split("#")[1].split(",")) {
						String otherData = new String(ZkNode.getClient().getData().forPath( tempPath ));
						String otherDateTime = otherData.split( "#" )[0];
						String otherStat     = otherData.split( "#" )[1];
						if(!otherStat.equals( ZkConstant.success) ||  //不是成功状态，不可以跑
						   !dateTime.equals(otherDateTime))  {  //父节点的日期与当前必须一致，跑同一天
							isadd = false;
							break;
						}
					}
					if( isadd ) {
						sonTask.add(resource);//符合条件，加到任务列表中去
					}
					// Stops after the first match, so a resource that lists the same parent twice
					// is added only once.
					break;
            }
            
        }
            
		}
		return sonTask;
	}
	

    

}
