/*
 * Spring calls setApplicationContext on this bean, and the context is kept in a static field so
 * that objects Spring does not create, such as the watchers, can look up beans by name.
 */
package com.taldario.zkcron.zk;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 上下文背景工具
 * 
 */
public class ZkApplicationUtils implements ApplicationContextAware
{
    /**
     * Stays null until Spring has called the setter, so any bean lookup made before then throws.
     */
    public static ApplicationContext applicationContext = null;

    /**
     * 获得上下文环境
     * 
     * @param applicationContext
     *            上下文环境
     * @throws BeansException
     *             bean异常
     */
    public void setApplicationContext( ApplicationContext applicationContext ) throws BeansException
    {
        ZkApplicationUtils.applicationContext = applicationContext;
    }

}
