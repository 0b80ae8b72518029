package com.brilerix.ticommon.titrace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

/**
 * Per-class logger; level, destination, service name and log path are static and shared by all
 * instances.
 */
public class TiTracer {

	private String className;
	
	private static TiTraceLevel _level;
	// SimpleDateFormat is not thread-safe, so every use locks this one shared format.
	private static final SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static TiTracerInterface _tracer;
	
	public static String _serviceName;
	public static String _logFileURL;
	
	static{
		// Until initialize is called, everything is printed to the console at Debug level.
		_level=TiTraceLevel.Debug;
		_tracer=new TiTraceOutput();
	}
	
	/**
	 * 进程启动后初始化使用，在程序最开始处启动一次
	 * @param level 最初启动使用的日志等级
	 */
	public static void initialize(TiTraceLevel level){
		_level=level;
		setPrintToControl();
	}
	
	/**
	 * 进程启动后初始化使用，在程序最开始处启动一次
	 * @param level 最初启动使用的日志等级
	 * @param serviceName 服务名称
	 * @param logFileURL 日志文件路径
	 */
	public static void initialize(TiTraceLevel level, String serviceName, String logFileURL) {
		// The service name and log path must be set before the first write, since the writer reads
		// them when it opens a file.
		_level=level;
		_serviceName = serviceName;
		_logFileURL = logFileURL;
		setWriteToFile();
	}
	
	/**
	 * 设置日志等级， 不需要重新启动进程
	 * @param tiTraceLevel 日志等级
	 */
	public static void setTiTraceLevel(TiTraceLevel tiTraceLevel) {
		_level = tiTraceLevel;
	}
	
	/**
	 * 设置记录方式
	 */
	public static void setWriteToFile(){
		// Each call replaces the writer; the previous writer's file is closed first.
		closeWriter();
		_tracer = new TiTraceWriter();
	}
	
	/**
	 * 设置记录方式
	 */
	public static void setPrintToControl(){
		closeWriter();
		_tracer = new TiTraceOutput();
	}
	
	private static void closeWriter() {
		if (_tracer instanceof TiTraceWriter) {
			((TiTraceWriter) _tracer).close();
		}
	}
	
	/**
	 * 设置记录方式
	 **/
	public static void setTracerInterface(TiTracerInterface tracer) {
		_tracer = tracer;
	}
	
	/**
	 * 设置路径
	 * */
	public static void setLogFileURL(String logFileURL) {
		_logFileURL = logFileURL;
	}
	
	/**
	 * 创建Tiracer
	 */
	public static TiTracer create(Class<?> clazz){
		return new TiTracer(clazz);
	}
	
	/**
	 * 构造函数
	 * @param clazz 调用的类
	 */
	TiTracer(Class<?> clazz){
		this.className=clazz.getSimpleName();
	}
	
	
	/**
	 * 获取当前时间
	 * */
	private String currentDateTime() {
		synchronized (dateTime) {
			return dateTime.format(System.currentTimeMillis());
		}
	}
	
	private String getThrowableString(Throwable e) {
		StringWriter sw = new StringWriter();
		
		PrintWriter pw = new PrintWriter(sw);
		
		e.printStackTrace(pw);
		
		return sw.toString();
	}
	
	
	/**
	 * 调试级别输出消息任务
	 * @param info 消息
	 * @param e Throwable
	 */
	public void Debug(final String info, final Throwable e) {
		// A null info gives a NullPointerException here.
		StringBuilder sb = new StringBuilder(info);
		sb.append("\r\n");
		sb.append(getThrowableString(e));
		
		Debug(sb.toString());
	}
	
	/**
	 * 调试级别输出消息任务
	 * @param e Throwable
	 */
	public void Debug(final Throwable e) {
		Debug(getThrowableString(e));
	}
	
	/**
	 * 调试级别输出消息任务
	 * @param info 消息
	 */
	public void Debug(final String info) {
		Output(TiTraceLevel.Debug, info);
	}
	
	/**
	 * 信息级别输出消息
	 * @param info 消息
	 */
	public void Info(final String info, final Throwable e) {
		StringBuilder sb = new StringBuilder(info);
		sb.append("\r\n");
		sb.append(getThrowableString(e));
		
		Info(sb.toString());
	}
	/**
	 * 信息级别输出消息
	 * @param e Throwable
	 */
	public void Info(final Throwable e) {
		Info(getThrowableString(e));
	}
	
	/**
	 * 信息级别输出消息
	 * @param info String
	 */
	public void Info(final String info) {
		Output(TiTraceLevel.Info, info);
	}
	
	
	/**
	 * 警告级别输出消息
	 * @param info 消息
	 */
	public void Warn(final String info, final Throwable e) {
		StringBuilder sb = new StringBuilder(info);
		sb.append("\r\n");
		sb.append(getThrowableString(e));
		
		Warn(sb.toString());
	}
	
	/**
	 * 警告级别输出消息
	 * @param e Throwable
	 */
	public void Warn(final Throwable e) {
		Warn(getThrowableString(e));
	}
	
	/**
	 * 警告级别输出消息
	 * @param warn 消息
	 */
	public void Warn(final String warn) {
		Output(TiTraceLevel.Warn, warn);
	}
	
	/**
	 * 错误级别输出消息
	 * @param info 消息
	 */
	public void Error(final String info, final Throwable e) {
		StringBuilder sb = new StringBuilder(info);
		sb.append("\r\n");
		sb.append(getThrowableString(e));
		
		Error(sb.toString());
	}
	
	/**
	 * 错误级别输出消息
	 * @param e Throwable
	 */
	public void Error(Throwable e) {
		Error(getThrowableString(e));
	}
	
	/**
	 * 错误级别输出消息
	 * @param error 消息
	 */
	public void Error(String error) {
		Output(TiTraceLevel.Error, error);
	}
	
	
	/**
	 * 严重错误级别输出消息
	 * @param info 消息
	 */
	public void Critical(final String info, final Throwable e) {
		StringBuilder sb = new StringBuilder(info);
		sb.append("\r\n");
		sb.append(getThrowableString(e));
		
		Critical(sb.toString());
	}
	
	/**
	 * 严重错误级别输出消息
	 * @param e Throwable
	 */
	public void Critical(final Throwable e) {
		Critical(getThrowableString(e));
	}
	
	/**
	 * 严重错误级别输出消息
	 * @param critical 消息
	 */
	public void Critical(final String critical) {
		Output(TiTraceLevel.Critical, critical);
	}
	
	/**
	 * 输出数据
	 * @param level 级别
	 * @param value 待输出消息
	 */
	public synchronized void Output(TiTraceLevel level,String value){
		StringBuilder sb = new StringBuilder();
	    sb.append("["); 
	    sb.append(currentDateTime());
	    sb.append("]-[");
	    sb.append(level.toString());
	    sb.append("]-[");
	    sb.append(className);
	    sb.append("]-[");
	    sb.append(Thread.currentThread().getName());
	    sb.append("]\r\n");
	    sb.append(value);
	    sb.append("\r\n");
	    
	    // Synchronized per instance only, so different loggers can reach the shared destination at
	    // the same time.
	    _tracer.write(level, sb.toString());
	}
	
	/**
	 * debug日志有效
	 */
	public boolean DebugAvailable(){
		// True when the configured level is at or below this one, so Error level enables only
		// Error and Critical.
		if(_level.getValue()<=TiTraceLevel.Debug.getValue()){
			return true;
		}
		return false;
	}
	
	/**
	 * info日志有效
	 */
	public boolean InfoAvailable(){
		if(_level.getValue()<=TiTraceLevel.Info.getValue()){
			return true;
		}
		return false;
	}
	
	/**
	 * Warn日志有效
	 */
	public boolean WarnAvailable(){
		if(_level.getValue()<=TiTraceLevel.Warn.getValue()){
			return true;
		}
		return false;
	}
	
	/**
	 * Error日志有效
	 */
	public boolean ErrorAvailable(){
		if(_level.getValue()<=TiTraceLevel.Error.getValue()){
			return true;
		}
		return false;
	}
	
	/**
	 * Critical日志有效
	 */
	public boolean CriticalAvailable(){
		if(_level.getValue()<=TiTraceLevel.Critical.getValue()){
			return true;
		}
		return false;
	}

}
