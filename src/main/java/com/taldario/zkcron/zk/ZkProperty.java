package com.taldario.zkcron.zk;

public class ZkProperty {

	String  connectStr;
	
	Integer timeout;
	
	String  zkCenter;

	public String getConnectStr() {
		return connectStr;
	}

	public void setConnectStr(String connectStr) {
		this.connectStr = connectStr;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}
	
	public String getZkCenter() {
		return zkCenter;
	}

	public void setZkCenter(String zkCenter) {
		this.zkCenter = zkCenter;
	}
}
