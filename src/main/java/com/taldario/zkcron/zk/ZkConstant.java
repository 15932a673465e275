/*
 * Holds the task status words stored after the '#' in node data, and the Curator namespace that is
 * put in front of each path the shared client uses.
 */
package com.taldario.zkcron.zk;

/**
 * 常量
 * 
 */
public class ZkConstant {
    public static String none   = "none";//刚初始化

    public static String wait   = "wait";//等待执行
    
    public static String success  = "success";//执行成功

    public static String running = "running";//执行中
    
    public static String failed  = "failed";//执行失败

    /**
     * 名字空间，隔绝其他Curator连接
     */
    public static String nameSpace = "/crontask";
    
}
