/*
 * Manages one audio-port device connection through static state shared by all instances: a list of
 * device configurations, the active session, the Android context, and a session saved on the
 * other-driver path. initialize must run first so that context and deviceConfigs are set. The
 * connect methods then either take a PN or query one through the standard library in 14700 mode
 * (setting 3) and then 3675 mode (setting 0), match it against the configuration list, and store
 * the resulting session in currentSession. transmitFrame and probeDevice work only on that
 * session, and release tears it down before each new attempt. Configuration lists come from local
 * storage, from the SDK files, or from XML passed to updateConfigFromNetwork.
 */
package com.cylalix.audio.manager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.manager.util.ConfigXmlHandler;
import com.cylalix.audio.manager.util.SdkInitializer;
import com.cylalix.audio.manager.util.DeviceConfigHelper;
import com.cylalix.audio.manager.util.ConfigStorage;
import com.cylalix.audio.manager.util.DeviceConnector;
import com.cylalix.audio.manager.model.DeviceConfig;
import com.cylalix.audio.manager.model.WaitAckResult;
import com.cylalix.audio.driver.core.SdkDriver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Every field is static, so separate instances share one session and one configuration list, while
 * the synchronized methods lock only the instance they are called on.
 */
public class AudioDeviceManager<T,V,D> implements AudioDevice<Boolean,Context,Object> {
	private static String logTag="AudioManager";
	private static String configFileName="config.xml"; //配置文件名称
	private static String mobileConfigKey="mobileConfigs";

	/**
	 * Stays null until initialize runs; createDeviceConfig and tryConnect check for that null, and
	 * connectWithArgs and updateConfigFromNetwork replace the list.
	 */
	protected static List<DeviceConfig> deviceConfigs=null;
	/**
	 * Set only by the connect paths and cleared by release; transmitFrame and probeDevice refuse
	 * to work while it is null.
	 */
	protected static DeviceSession currentSession=null;
	protected static Context context=null;
	private static DeviceSession fallbackSession=null; //其他驱动查询设备信息后保存的会话
	
	/**
	 * 加载设备参数
	 */
	private List<DeviceConfig> loadDeviceConfigs(Context context) {
		// A non-null value from ConfigStorage.a under mobileConfigKey is cast to the list and used
		// unchanged; the helper calls below run only when that value is null.
		Object savedData=ConfigStorage.a(context, mobileConfigKey);
		List<DeviceConfig> list=null;
		if (savedData!=null) {
			list=(List<DeviceConfig>)savedData;
			Log.d(logTag, "已从本地库读取参数配置列表");
		} else {
			Log.d(logTag, "从sdk配置文件加载配置参数列表");
			// The first helper result feeds both later calls, and the third call also needs the
			// list built by the second, so these three calls must stay in this order.
			List<WaitAckResult> signatureList=DeviceConfigHelper.a(context);
			list=DeviceConfigHelper.a(context, signatureList);				
			DeviceConfigHelper.a(context, signatureList, list);
			// The list is written under mobileConfigKey only when this check on the context
			// passes; otherwise it is still returned.
			if (ConfigStorage.a(context)) {
				ConfigStorage.a(context, list, mobileConfigKey);
			}
		}
		return list;		
	}
	
	/**
	 * 在未匹配到设备参数的情况下，需要创建默认的配置，用于下次能够直接使用
	 */
	private DeviceConfig createDeviceConfig(String pn, int baudrate) {
		// Returns null before initialize has loaded a list, and connectWithArgs treats that null
		// as a failed connection.
		if (deviceConfigs==null) {
			return null;
		}
		
		DeviceConfig config=new DeviceConfig();
		config.deviceType=pn;		
		config.factory=Build.MANUFACTURER;
		config.model=Build.MODEL;
		// All tuning fields get the same "n" value, so configs built here differ only in PN,
		// maker, model, baud rate and driver classes.
		config.MinAmplitude="n";
		config.PCMBuffer="n";
		config.SampleRate="n";
		config.ResponseDelayFir="n";
		config.Timeout="n";
		config.PlayDelay="n";
		config.InitTrackArgs="n";
		config._support_3675_only="n";
		config.MaxAmplitude="n";
		config.ResponseDelay="n";
		config.ResponsePreLength="n";
		config.PreLength="n";
		config.EndLength="n";
		config.immediate="n";
		config.setBaudrate(baudrate);
		config.setDefaultSDK(false);
		
		// Six known PNs, compared without regard to case, map to their own driver, config and
		// mobile-config classes. Any other PN falls to the D classes and is flagged as the default
		// SDK. The same table is repeated in parseConfigStream, so a new PN must be added in both
		// places.
		if (pn.equalsIgnoreCase("D20063240")) {					
			config.setTargetClass("com.cylalix.audio.driver.VI.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.VI.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.VI.MobileConfig");
		} else if (pn.equalsIgnoreCase("A10071623")) {
			config.setTargetClass("com.cylalix.audio.driver.I.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.I.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.I.MobileConfig");
		} else if (pn.equalsIgnoreCase("P20071220")) {
			config.setTargetClass("com.cylalix.audio.driver.II.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.II.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.II.MobileConfig");
		} else if (pn.equalsIgnoreCase("A100071142")) {
			config.setTargetClass("com.cylalix.audio.driver.III.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.III.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.III.MobileConfig");
		} else if (pn.equalsIgnoreCase("D60063314")) {
			config.setTargetClass("com.cylalix.audio.driver.IV.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.IV.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.IV.MobileConfig");
		} else if (pn.equalsIgnoreCase("D100")) {
			config.setTargetClass("com.cylalix.audio.driver.V.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.V.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.V.MobileConfig");
		} else {
			config.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
			config.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
			config.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
			config.setDefaultSDK(true);						
		}
		
		return config;
	}
		
	/**
	 * 标准库:优先尝试14700通讯查询PN,如果14700通讯失败或查询不到PN,再尝试3675通讯
	 * 该函数在14700时采用波特率3,在3675时采用波特率0
	 */
	private String[] queryDeviceInfo() {
		SdkDriver.d(3000);
		// Slot 0 holds the PN and slot 1 holds the baud setting as text ("3" or "0"). Both slots
		// stay null if neither mode yields a non-blank PN, and callers test that through slot 0.
		String[] devInfo=new String[2];
		String pn=null;		
		
		// 14700 runs first and returns at once on a non-blank PN, so 3675 runs only when
		// SdkDriver.a(3) is false or the PN read is null or blank.
		if (SdkDriver.a(3)) { 
			Log.e(logTag, "准备进行14700通讯:");
	        pn=DeviceConnector.a();
	        if ((pn==null) || (pn.trim().length()==0)) {
	        	Log.d(logTag, "14700查询设备PN失败，准备进行3675波特率查询");
	        } else {
	        	devInfo[0]=pn;
	        	devInfo[1]="3";
	        	return devInfo;
	        }
		}
		
		// The array is returned whether or not this attempt succeeds; a PN found here is paired
		// with "0".
		if (SdkDriver.a(0)) {
        	Log.e(logTag, "准备进行3675通讯:");
        	pn=DeviceConnector.a();
        	if ((pn==null) || (pn.trim().length()==0)) {
        		Log.d(logTag, "3675查询设备PN失败");
        	} else {
        		devInfo[0]=pn;
        		devInfo[1]="0";
        	}
		}
		
		return devInfo;
	}
	
	@Override
	public synchronized int transmitFrame(byte[] input, int length,
			byte[] output, long timeout) {
		// Calls to the session are serialized by the instance lock. -11 is the only code produced
		// here, so any other value comes from the session.
		if (currentSession!=null) {
			return currentSession.a(input, length, output, timeout);
		} else {
			Log.d(logTag, "音频未初始化");
			return -11; //没有初始化				
		}		
	}

	@Override
	public Boolean initialize(Context arg0, Object... args) {		
		// The context is stored first because the connect, hasDeviceType and update methods later
		// read this static field.
		context=arg0;		
		deviceConfigs=loadDeviceConfigs(context);
		if (deviceConfigs!=null) {
			Log.d(logTag, "总共有" + deviceConfigs.size() + "个配置");
			for (int i=0;i<deviceConfigs.size();i++) {
				Log.d(logTag, "配置" + i + ":" + deviceConfigs.get(i));
			}
		}
		// Returns true even when no list was loaded, so the result does not show whether any
		// configuration exists.
		return true;		
	}
	
	public List<DeviceConfig> parseConfigStream(InputStream inputStream) {
		List<DeviceConfig> result=null;
		try {
			SAXParserFactory factory=SAXParserFactory.newInstance();
			SAXParser saxParser=factory.newSAXParser();
			XMLReader xmlReader=saxParser.getXMLReader();
			//禁止解析外部实体
			try {
				// These settings sit in their own try so that a rejected feature does not abort
				// the parse.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
				//解析器不支持时沿用默认设置
			}
			ConfigXmlHandler handler=new ConfigXmlHandler();
			xmlReader.setContentHandler(handler);
			xmlReader.parse(new InputSource(inputStream));
	        
			// The list returned by handler.a() is edited in place and then extended.
			result=handler.a();
			if (result!=null) {
				for (int i=0;i<result.size();i++) {
					DeviceConfig config=result.get(i);
					//需要根据pn设置对应的class
					if (config.getDeviceType().equalsIgnoreCase("D20063240")) {
						config.setTargetClass("com.cylalix.audio.driver.VI.DovilaSDKInterface");
						config.setConfigClass("com.cylalix.audio.config.VI.DovilaConfig");
						config.setMobileConfigClass("com.cylalix.audio.config.VI.MobileConfig");
					} else if (config.getDeviceType().equalsIgnoreCase("A10071623")) {
						config.setTargetClass("com.cylalix.audio.driver.I.DovilaSDKInterface");
						config.setConfigClass("com.cylalix.audio.config.I.DovilaConfig");
						config.setMobileConfigClass("com.cylalix.audio.config.I.MobileConfig");
					} else if (config.getDeviceType().equalsIgnoreCase("P20071220")) {
						config.setTargetClass("com.cylalix.audio.driver.II.DovilaSDKInterface");
						config.setConfigClass("com.cylalix.audio.config.II.DovilaConfig");
						config.setMobileConfigClass("com.cylalix.audio.config.II.MobileConfig");
					} else if (config.getDeviceType().equalsIgnoreCase("A100071142")) {
						config.setTargetClass("com.cylalix.audio.driver.III.DovilaSDKInterface");
						config.setConfigClass("com.cylalix.audio.config.III.DovilaConfig");
						config.setMobileConfigClass("com.cylalix.audio.config.III.MobileConfig");
					} else if (config.getDeviceType().equalsIgnoreCase("D60063314")) {
						config.setTargetClass("com.cylalix.audio.driver.IV.DovilaSDKInterface");
						config.setConfigClass("com.cylalix.audio.config.IV.DovilaConfig");
						config.setMobileConfigClass("com.cylalix.audio.config.IV.MobileConfig");
					} else if (config.getDeviceType().equalsIgnoreCase("D100")) {
						config.setTargetClass("com.cylalix.audio.driver.V.DovilaSDKInterface");
						config.setConfigClass("com.cylalix.audio.config.V.DovilaConfig");
						config.setMobileConfigClass("com.cylalix.audio.config.V.MobileConfig");
					}
				}
				// A default-SDK entry with the D classes and no device type is appended last, so
				// any non-null result has at least one entry.
				DeviceConfig defaultDeviceConfig=new DeviceConfig();				
				defaultDeviceConfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
				defaultDeviceConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
				defaultDeviceConfig.setDefaultSDK(true);
				defaultDeviceConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
		        result.add(defaultDeviceConfig);	
			}
		} catch (Exception e) {
			// Any failure, including a parse error, yields null rather than a partial list.
			e.printStackTrace();		
			result=null;
		}		
		return result;
	}	
	
	/**
	 * Releases any current session, then runs the SdkDriver calls in a fixed order. Returns true
	 * only if nothing throws; a false result from release does not count as a failure.
	 */
	public boolean prepareResources() {
		boolean success=false;
		try {
			Log.d(logTag, "准备初始化音频资源");
			SdkInitializer.a(context);
			release();
        	SdkDriver.c(false);
        	SdkDriver.e(3000);
        	SdkDriver.b(true);
        	SdkDriver.b();
        	success=true;
		} catch (Exception e) {
			e.printStackTrace();		
		}
		return success;
	}
	
	@Override
	public synchronized boolean connect(Object arg0) {
		Log.d(logTag, "STEP connect");
		SdkInitializer.a(context);
		// The result of release is ignored, so connecting goes on even if the old session stayed
		// current.
		release();
		DeviceConnector.a((DeviceSession)null);
		// Null or an empty string means no PN was given, which sends doConnect down the query
		// path; any other value becomes the PN through toString().
		if ((arg0==null) || (arg0.equals(""))) {
			return doConnect(null);
		} else {			
			return doConnect(arg0.toString());
		}
	}

	/**
	 * 判断配置列表中是否含有指定设备型号的配置
	 */
	public boolean hasDeviceType(String deviceType) {
		try {
			if (context==null) {
				Log.d(logTag, "音频未初始化");
				return false;
			}
			
			// Reloads through loadDeviceConfigs instead of reading deviceConfigs, so the answer
			// can differ from the in-memory list.
			List<DeviceConfig> list=loadDeviceConfigs(context);
			if ((list==null) || (list.size()==0)) {
				return false;
			}
			for (int i=0;i<list.size();i++) {
				DeviceConfig config=list.get(i);
				// A null entry ends the search with false even if a later entry would match, while
				// an entry with a null PN is only skipped.
				if (config==null) {
					Log.d(logTag, "当前配置项为空");
					return false;
				}
				String pn=config.getDeviceType();
				if (pn==null) {
					continue;
				}
				// The match ignores case, so for example "d100" finds an entry typed "D100".
				if (pn.equalsIgnoreCase(deviceType)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	protected boolean tryConnect(String pn, int baudrate) {		
		Log.d(logTag, "STEP tryToConnect");
		boolean connectResult=false;		
		// A null or empty PN fails at once without touching the driver.
		if ((pn==null) || (pn.equals(""))) {
			return connectResult;
		}
		
		DeviceSession session=null;
		// When deviceConfigs is null no session is built and the method returns false. A PN
		// missing from the list also returns false before any connection attempt.
		if (deviceConfigs!=null) {
			DeviceConfig config=DeviceConfigHelper.b(deviceConfigs, pn); //先尝试当前配置中是否有该型号的参数
			if (config!=null) {
				session=DeviceConnector.a(config, baudrate);
			} else {
				Log.d(logTag, "没有找到本机参数");
				return connectResult;
			}
		}
		
		//如果有会话，则尝试连接
		if (session!=null) {
			connectResult=DeviceConnector.c(session);
			Log.d(logTag, "连接结果:"+connectResult);
			// The session becomes current only when DeviceConnector.c reports success; on failure
			// currentSession keeps its previous value.
			if (connectResult) {
				currentSession=session;
				DeviceConnector.b(session);
			}
		}
		
		return connectResult;
	}	
	
	public boolean connectWithArgs(Object ...args) {
		try {
			release();
	
			String pn=null;
			String[] pnQueryResult=null;
			
			if ((args==null) || (args.length<1)) {
				//未指定设备PN,先尝试14700通讯查询,失败则尝试3675通讯查询
				Log.d(logTag, "未指定设备PN,准备尝试发送指令获取设备PN");
				pnQueryResult=queryDeviceInfo();				
				// A query result counts as failed unless it has two slots and a non-blank PN in
				// slot 0.
				if ((pnQueryResult==null) || (pnQueryResult.length!=2) || (pnQueryResult[0]==null) || (pnQueryResult[0].trim().length()<=0)) {
					Log.d(logTag, "获取设备PN失败，连接失败");
					return false;
				}
				pn=pnQueryResult[0];
			} else if (args.length<1)  {
				Log.d(logTag, "接口调用入参不正确,连接失败");
				return false;
			} else {
				// The first argument must be a String; any other type throws ClassCastException,
				// which the catch below turns into false.
				pn=(String)args[0];
				Log.d(logTag, "传入的PN:"+pn);
			}
			
			// The list is reloaded here, replacing whatever initialize or an update left in
			// memory.
			deviceConfigs=loadDeviceConfigs(context);
			if (deviceConfigs!=null) {
				DeviceConfig config=DeviceConfigHelper.b(deviceConfigs, pn);
				if (config==null) {
					Log.d(logTag, "没有找到本机参数");
					
					//如果还没尝试过查询pn,则尝试查询进行一次标准库的查询,要求使用标准库
					if (pnQueryResult==null) {
						Log.d(logTag, "准备通讯获取设备参数");
						pnQueryResult=queryDeviceInfo();						
						if ((pnQueryResult==null) || (pnQueryResult.length!=2) || (pnQueryResult[0]==null) || (pnQueryResult[0].trim().length()<=0)) {
							Log.d(logTag, "查询设备信息失败");
							return false;
						} else {
							Log.d(logTag, "查询设备信息成功");
						}
					} else {
						Log.d(logTag, "准备设置查询PN成功时的参数");
					}
					
					//有设备PN,但是在原有配置中没有找到该设备型号的匹配设备,需要利用默认参数来进行创建,并保存连接信息
					String devicePN=pnQueryResult[0];					
					// Slot 1 holds "3" or "0", so a PN found in 3675 mode gives a baudrate of 0. A
					// non-numeric value would throw and end in false.
					int baudrate=Integer.valueOf(pnQueryResult[1]);
					SdkDriver.b();//释放资源

					if ((devicePN==null) || (devicePN.equals(""))) {
						return false;
					}
					
					Log.d(logTag, "准备保存配置");
        			// The new entry is added to the in-memory list even when storage is not
        			// written, so it stays usable until the list is next reloaded.
        			DeviceConfig newConfig=createDeviceConfig(devicePN, baudrate);
        			if (newConfig!=null) {
        				//首先更新本地的配置参数，然后保存到本地
        				deviceConfigs.add(newConfig);
        				if (ConfigStorage.a(context)) {
            				ConfigStorage.a(context, deviceConfigs, mobileConfigKey);   
            				Log.d(logTag, "配置保存成功");
            			} else {
            				Log.d(logTag, "配置保存失败");
            			}    						
        			} else {
        				Log.d(logTag, "配置信息生成失败");
        				return false;
        			}
        			
        			// Both branches pass 3000 here, and the queried setting goes only into the new
        			// config. No connection test like the one in tryConnect runs, so true means a
        			// session was set, not that the device answered.
        			currentSession=DeviceConnector.a(newConfig, 3000);
        			DeviceConnector.b(currentSession);
        			return true;				
				} else {
					SdkDriver.b();//释放资源
					currentSession=DeviceConnector.a(config, 3000);					
					DeviceConnector.b(currentSession);
					return true;
				}
			} else {
				return false;
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}	
	
	@Override
	public synchronized boolean release() {
		boolean result=true;
		// With no session, release reports success without doing anything.
		if (currentSession!=null) {
			currentSession.e();
			currentSession.a(true);
			boolean releaseCurrentSession=currentSession.a(context);
			// The field is cleared, after a 10 ms pause, only when currentSession.a(context)
			// returns true. Otherwise the session stays current and false is returned, so a later
			// release can try again.
			if (releaseCurrentSession) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				currentSession=null;
			} else {
				result=false;
			}
		}
		return result;
	}

	/**
	 * 根据传入的配置参数xml更新本地保存的配置列表
	 */
	public boolean updateConfigFromNetwork(String xmlContent) {
		boolean updateResult=false;
		try {
			if (context==null) {
				Log.d(logTag, "音频SDK未初始化");
				return false;
			} else {
				if ((deviceConfigs==null) || (deviceConfigs.size()==0)) {
					Log.d(logTag, "当前无配置信息,准备保存网络下载的参数");
				} else {
					Log.d(logTag, "当前已有配置信息,准备更新成网络下载的参数");	
				}
				
				if ((xmlContent==null) || (xmlContent.trim().length()==0)) {
					Log.d(logTag, "网络下载的参数为空，更新配置失败");
					return false;
				}
				
				// The content is wrapped in one allConfigs root so that several sibling fragments
				// form the single root element an XML document requires.
				xmlContent="<allConfigs>"+xmlContent+"</allConfigs>";
				Log.d(logTag, "准备获取所有参数数据");
				// getBytes() uses the platform default charset, so the parser reads the bytes in
				// that encoding.
				InputStream inputStream=new ByteArrayInputStream(xmlContent.getBytes());
				List<DeviceConfig> newConfigs=parseConfigStream(inputStream);
				if (newConfigs!=null) {
					Log.d(logTag, "总共有" + newConfigs.size() + "个配置");
					for (int i=0;i<newConfigs.size();i++) {
						Log.d(logTag, "配置" + i + ":" + newConfigs.get(i));
					}
					
					// The in-memory list is replaced as soon as parsing succeeds. If the storage
					// check then fails, the new list stays in memory but the method still returns
					// false.
					deviceConfigs=newConfigs;
				}
				
				if (newConfigs!=null && ConfigStorage.a(context)) {
					ConfigStorage.a(context, newConfigs, mobileConfigKey);
					updateResult=true;
				}
			}			
		} catch (Exception uce) {
			uce.printStackTrace();
		}
		return updateResult;	
	}
	
	@Override
	public boolean probeDevice() {
		if (currentSession==null) {
			Log.d(logTag, "音频未初始化");
			return false;					
		}
		
		try {	
			// The session calls run in a fixed order, with pauses of 200, 500 and 300 ms before
			// the probe frame is sent.
			currentSession.c(false);
			currentSession.a(0L);
			currentSession.a(0);
			Thread.sleep(200);
			currentSession.d();
			Thread.sleep(500);
			currentSession.c();
			Thread.sleep(300);
			
			byte[] responseData=new byte[300];
			// The same five-byte frame is sent in both attempts below.
			byte[] data=new byte[]{-16,-65,0,0,0};
			
			int dataLength=0;
			// The loop runs exactly once, since i starts at 1 and stops at 0. A reply of two or
			// more bytes counts as a device found.
			for (int i=1;i>0;i-=1) {
				dataLength=this.currentSession.a(data, data.length, responseData, 300); //结果长度小于2表示没有识别到设备
				if (dataLength>=2) {
					return true; //识别到设备就退出，不再发送第二条指令
				}
			}
			
			// The second attempt first calls currentSession.b(false) and waits 1000 instead of
			// 300.
			currentSession.b(false);
			dataLength=this.currentSession.a(data, data.length, responseData, 1000);
			if (dataLength>=2) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {			
    		// currentSession.b(true) runs on every exit path, including the early returns inside
    		// the try.
    		this.currentSession.b(true);			
		}	
		return false;
	}
	
	protected boolean doConnect(String pn) {
		Log.d(logTag, "STEP doConnect");
		// A null PN takes the query path: 14700, then 3675, then the first configured driver. A
		// given PN goes straight to tryConnect.
		if (pn==null) {
			try {
				Log.d(logTag, "STEP 标准库查询");
				SdkDriver.d(3000);
        		if (SdkDriver.a(3)) { //从14700模式开始，如果没有查到则进入3675模式
        			Log.e(logTag, "STEP 14700:");
        			pn=DeviceConnector.a();
        			SdkDriver.b(); //首先释放资源
    				// tryConnect receives the value of SdkDriver.c() as its baud setting.
    				if (tryConnect(pn, SdkDriver.c())) {
    					return true;
    				}else {
    					if ((pn!=null) && (!pn.equals(""))) {
    						// If tryConnect fails but a PN was read, DeviceConfigHelper.a may
    						// still return a config. A session is then built from it directly and
    						// made current, without the test that tryConnect makes.
    						DeviceConfig config=DeviceConfigHelper.a(deviceConfigs, pn);
							if (config!=null) {
								DeviceSession session=new DeviceSession(config);
								session.a();
								session.c();
								currentSession=session;
								return true;
							}
        				}
    				}
        		}
        		
        		// Reached when 14700 gave no connection; the 3675 block repeats the same steps.
        		if (SdkDriver.a(0)) {
        			Log.e(logTag, "STEP 3675:");
        			pn=DeviceConnector.a();
        			SdkDriver.b(); //首先释放资源
    				if (tryConnect(pn, SdkDriver.c())) {
    					return true;
    				}else {
    					if ((pn!=null) && (!pn.equals(""))) {
    						DeviceConfig config=DeviceConfigHelper.a(deviceConfigs, pn);
							if (config!=null) {
								DeviceSession session=new DeviceSession(config);
								session.a();
								session.c();
								currentSession=session;
								return true;
							}
        				}
    				}
        		}
        		
        		Log.d(logTag, "STEP 其他库查询");
				SdkDriver.b(); //首先释放资源
				Log.d(logTag, "采用其他驱动..");
				// At least two entries are required and entry 0 is used; a null entry or one
				// flagged as default SDK ends with false.
				if ((deviceConfigs!=null) && (deviceConfigs.size()>=2)) {
					DeviceConfig config=deviceConfigs.get(0);
					if ((config==null) || (config.isDefaultSDK())) {
						return false;
					}
					
					DeviceSession session=DeviceConnector.a(config, 3000);
					String pn2=DeviceConnector.d(session);
					Log.d(logTag, "其他驱动查询设备信息:"+pn2);					
					Log.d(logTag, "当前驱动的设备信息:" + config.getDeviceType());
					// If the driver reports a PN that differs from entry 0's type and is either
					// blank or listed, its session is handed to DeviceConnector and retried
					// through tryConnect. A blank pn2 makes that retry return false at once. A
					// non-blank but unlisted pn2 keeps the driver's own session.
					if (!config.getDeviceType().equals(pn2)) {
						DeviceConfig otherConfig=null;
						if ((pn2!=null) && (!pn2.equals(""))) {
							otherConfig=DeviceConfigHelper.b(deviceConfigs, pn2);							
						}
						if ((pn2==null) || (pn2.equals("")) || (otherConfig!=null)) {
							DeviceConnector.a(session);
							session.d();
							
							//保存该会话,再用查询到的pn尝试连接
							fallbackSession=session;
							return tryConnect(pn2, 3000);
						}
					}
					//否则直接使用其他驱动的会话
					currentSession=session;
					return true;
				} else {
					return false;
				}   				    				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// With a PN given, the query modes are skipped and tryConnect uses 3000.
			SdkInitializer.a(context);	
			return tryConnect(pn, 3000);
		}
		
		return false;
	}

}
