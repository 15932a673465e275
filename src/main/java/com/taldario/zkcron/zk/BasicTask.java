package com.taldario.zkcron.zk;

import java.util.Date;

/**
 * 用户继承的接口
 * 
 */
public interface BasicTask {

	/**
	 * 执行的方法，二次开发，必须实现的接口
	 * 执行任务
	 * @return boolean 是否执行成功
	 */
	public boolean execute(Date runDttm);

}
