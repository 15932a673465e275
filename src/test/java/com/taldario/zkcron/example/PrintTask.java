/*
 * Example task that prints its bean name, the run date as yyyy-MM-dd and the configured result,
 * then returns that result; setResult lets configuration make it report failure.
 */
package com.taldario.zkcron.example;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.BeanNameAware;

import com.taldario.zkcron.zk.BasicTask;

/**
 * 示例任务：打印bean名与运行日期，返回 result（默认成功）
 * 
 */
public class PrintTask implements BasicTask, BeanNameAware {

	String  beanName;
	
	boolean result = true;

	public boolean execute(Date runDttm) {
		System.out.println("执行任务 " + beanName + " " + new SimpleDateFormat("yyyy-MM-dd").format(runDttm) + " 结果 " + result);
		return result;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public void setResult(boolean result) {
		this.result = result;
	}
}
