/*
 * Curator retry policy that refuses every retry: allowRetry returns false whatever the count or
 * elapsed time.
 */
package com.taldario.zkcron.zk;

import com.netflix.curator.RetryPolicy;

/**
 * 重连策略:不重试
 * 
 */
public class ReConnect implements RetryPolicy {  
	  
  
    @Override  
    public boolean allowRetry(int retryCount, long elapsedTimeMs) {  
    	 return false;  
    }  
  
}
