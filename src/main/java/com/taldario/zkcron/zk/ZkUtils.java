/*
 * Helpers for the watcher: trimming a path to its parent, formatting an elapsed time, turning
 * loosely formatted date text into a Date, and reporting a task run to the log service over HTTP.
 */
package com.taldario.zkcron.zk;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 工具类
 * 
 */
public class ZkUtils {

	/**
	 * 根据路径得到上一父节点路径
	 * @param path
	 * @return String
	 */
	public static String getFatherPath(String path) {
		// Cuts at the last '/': /g/t gives /g, /g gives an empty string, and a path with no '/'
		// throws.
		path = path.substring( 0,path.lastIndexOf( "/" ) );
		return path;
	}

	/**
	 * 获得 时间差 t2-t1，不大于0时返回空串
	 * @param t1
	 * @param t2
	 * @return
	 */
	public static String countDateTime(long t1,long t2){
		// Example: c = 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, printed as
		// 1天1小时1分1秒; leading zero units are dropped, and under one second the raw milliseconds are
		// shown.
		long c=t2-t1;
		if(c>0){
			long days = c / (1000 * 60 * 60 * 24);
			long hours = (c / (1000 * 60 * 60))-(days*24);
			long minutes = (c / (60 * 1000))-(days*24*60)-(hours*60);
			long seconds = (c / 1000)-(days*24*60*60)-(hours*60*60)-(minutes*60);
			if(days>0){
			return days+"天"+hours+"小时"+minutes+"分"+seconds+"秒";	
			}else{
				if(hours>0){
				return hours+"小时"+minutes+"分"+seconds+"秒";	
				}else{
					if(minutes>0){
					return minutes+"分"+seconds+"秒";	
					}else{
						if(seconds>0){
						return seconds+"秒";	
						}else{
						return c+"毫秒";	
						}
							
					}
						
				}
					
			}
		}else{
			return "";
			
		}	
	}

	
	/**
	 * 获得当前时间
	 * @return
	 */
	public static String  getCurrentDateTime(){
		// Local time to the second; the log receives this same text as the start and end time.
		return  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
	
	 /**
	   * 根据给定的 参数获取对应的日期
	   * @param _date
	   * @return
	   */
	  public static Date  parseDate(String _date){
		  Date result = null;
		  if( _isDate(_date)){ return null; }
		  String spe = "-";
		  // Each separator, including the Chinese year, month, day, hour, minute and second marks,
		  // becomes '-' so that the fields can be split.
		  String reg = "/+| +|年|月|日|-+|:+|_+|时|分|秒";  // 替换成 - 的情况
		  _date = _date.replaceAll(reg, spe);
		  String[] _dates = _date.split(spe);
		  StringBuffer temp = new StringBuffer();
		   for(String s:_dates){
			    // Padding one-digit fields to two digits turns input shaped like YYYY/M/D into
			    // YYYY0M0D once the dashes are removed.
			    if(s.length() == 1){  // 单个数 自然补零
			    	temp.append("0").append(s).append(spe);
			    }else{
			    	temp.append(s).append(spe);
			    }
		   }
		  _date = temp.toString().replaceAll("-", "");
		  // 开始自然补齐
		  if(_date.length() >4 && _date.length()<6){ _date = _date.substring(0, 4) + "0101000000";  }
		  if(_date.length()>=6 && _date.length()<8 ){ _date =  _date.substring(0, 6) + "01000000";  }
		  if(_date.length()>=8 && _date.length()<10){ _date =  _date.substring(0, 8) + "000000";  }
		  if(_date.length()>=10 && _date.length()<12){_date =  _date.substring(0, 10) + "0000";  }
		  if(_date.length()>=12 && _date.length()<14){_date =  _date.substring(0, 12) + "00";  }
		  if(_date.length()>=14){_date =  _date.substring(0, 14); }
		  
		  DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		  try {
			  // A parse failure is printed and the method returns null.
			  result = dateFormat.parse(_date);
		  } catch (ParseException e) {
			  e.printStackTrace();
		  }
		  return result;
	  }
	  private static boolean _isDate(Object obj){
		  boolean flag = false;
		  if(obj == null){ return flag; }
		  if(obj instanceof Date){ flag = true; }
		  return flag;
	  }
	  
	  
	  /**
	   * 发http请求，记录任务执行日志
	   */
	  public static void insertLog( String BEANNAME,String GROUPID,String TASKID, String TASKTIME,String STARTTIME,String ENDTIME,String STAT){
		  StringBuffer sb = new StringBuffer();
		  HttpURLConnection con = null;
		  ZkProperty zkProperty = (ZkProperty) ZkApplicationUtils.applicationContext.getBean("zkProperty");
		  try{
			  // All fields go in the query string even though the method is POST; STAT is appended
			  // unencoded and the rest are URL-encoded as UTF-8, and a null argument throws inside
			  // the try, so no log is sent.
			  sb.append("?");
			  sb.append("BEANNAME=").append(URLEncoder.encode(BEANNAME,"UTF-8")).append("&");
			  sb.append("GROUPID=").append(URLEncoder.encode(GROUPID,"UTF-8")).append("&");
			  sb.append("TASKID=").append(URLEncoder.encode(TASKID,"UTF-8")).append("&");
			  sb.append("TASKTIME=").append(URLEncoder.encode(TASKTIME,"UTF-8")).append("&");
			  sb.append("STARTTIME=").append(URLEncoder.encode(STARTTIME,"UTF-8")).append("&");
			  sb.append("ENDTIME=").append(URLEncoder.encode(ENDTIME,"UTF-8")).append("&");
			  sb.append("STAT=").append(STAT);
			  String _url = "http://"+zkProperty.getZkCenter()+"/insertLog.do"+sb.toString();
			  URL url = new URL(_url);
			  con=(HttpURLConnection) url.openConnection();
			  con.setDoOutput(true);
			  con.setRequestMethod("POST");
			  // Reading the response stream is what sends the request; any failure is printed and
			  // swallowed, so it does not affect the task run.
			  con.getInputStream();
		  }catch(Exception e){
			 e.printStackTrace();
		  }
	  }  
	  
	
}
