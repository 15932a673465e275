/*
 * Holds the task entry strings; the getter returns the stored list itself, so callers can change
 * it.
 */
package com.taldario.zkcron.zk;

import java.util.List;

/**
 * 任务配置，每项格式：BEANNAME#parentPath1,parentPath2#TASKID#GROUPID
 * 
 */
public class ZkCronBean {

	List<String> resources;

	public List<String> getResources() {
		return resources;
	}

	public void setResources(List<String> resources) {
		this.resources = resources;
	}
}
