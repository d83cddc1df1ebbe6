/*
 * Finds the settings for the running phone model in XML files under the assets folder btConfig.
 * getMobileConfigs first asks LocalDb for a stored list under the key mobileConfigs and returns it
 * if present. Otherwise loadAssetConfigs lists every file in btConfig, and parseConfigFile keeps
 * each mobile element whose model attribute matches Build.MODEL, ignoring case. A non-empty result
 * is passed to LocalDb.save when LocalDb.isAvailable reports true.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cylalix.bluetooth.db.LocalDb;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 配置信息处理类
 * 用来处理xml配置文件
 * 若获取当前手机的适配的蓝牙信息
 */
public class XmlUtil
{

	private static String defaultConfigPath = "btConfig/default.xml";
	
	private static String configDir = "btConfig";
	
	/**
	 * 获取节点Value
	 * @param node 配置文件节点
	 * @return 节点value
	 */
	private static String getTextValue(Node node)
	{
		// Returns the value of the first child text node with every space removed, or null when
		// there is no text child; for example, " A B " becomes "AB". Tabs and line breaks are not
		// removed.
		NodeList nodeList = node.getChildNodes();
		if (null != nodeList)
		{
			
			for (int l = 0; l < nodeList.getLength(); l++)
			{
				Node child = nodeList.item(l);
				if ("#text".equals(child.getNodeName()))
				{
					// 去除文本节点非法的空格
					return child.getNodeValue().replace(" ", "");
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 加载并解析Assets中的所有配置文件
	 * @param ctx 当前上下文
	 * @return 返回所有配置文件所包含的配置信息的列表
	 */
	public static List<DeviceConfig> loadAssetConfigs(Context ctx)
	{
		Log.d("XmlUtil", "开始解析btConfig");
		ArrayList<DeviceConfig> configs = new ArrayList<DeviceConfig>();
		try
		{
			// 遍历btConfig目录下的所有文件,解析每个文件的配置信息
			String[] files = ctx.getAssets().list(configDir);
			// XML and IO errors in one file are caught inside parseConfigFile, so the loop goes on
			// to the next file.
			if (files != null && files.length > 0)
			{
			for (int i = 0; i < files.length; i++)
			{
				Log.d("XmlUtil", "加载文件:" + files[i]);
				parseConfigFile(ctx, configs,
						configDir + "/" + files[i]);
			}
			}
		}
		catch (IOException e1)
		{
			// A failure to list the directory gives an empty list instead of an exception.
			e1.printStackTrace();
		}

		return configs;

	}
	
	
	/**
	 * 解析配置文件，保存与当前手机型号相同的配置信息
	 * @param context 上下文信息
	 * @param configs 保存配置信息的列表
	 * @param filePath 解析的配置文件路径
	 */
	private static void parseConfigFile(Context context, ArrayList<DeviceConfig> configs, String filePath)
	{
		try
		{
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			final DocumentBuilder builder = dbf.newDocumentBuilder();
			InputStream input = AssetUtil.openAsset(context.getAssets(), filePath);
			final Document document;
			try
			{
				document = builder.parse(input);
			}
			finally
			{
				// The stream is closed in finally whether or not parsing succeeds.
				input.close();
			}
			final Element element = document.getDocumentElement();
			NodeList nodeList = element.getChildNodes();
			// Only direct children of the root are checked, so mobile elements must sit one level
			// below it. Whitespace text nodes between them have other names and are skipped.
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
				String element_name = node.getNodeName();
				if(element_name==null) continue;
				if (element_name.equals("mobile"))
				{
					NodeList list = node.getChildNodes();
					Node model_node = node.getAttributes().getNamedItem("model");
					// Entries without a model attribute, or for another model, are skipped. Case
					// is ignored, so "abc" in the file matches a Build.MODEL of "ABC".
					if (model_node == null || !model_node.getNodeValue().equalsIgnoreCase(Build.MODEL))
					{
						continue;
					}
					//若与手机型号相同，则获取手机的配置(设备类型和对应蓝牙)
					DeviceConfig config = new DeviceConfig();
					// The model is stored as written in the file, not as Build.MODEL.
					config.setModel(model_node.getNodeValue());
					//逐个组装手机配置
					for (int j = 0; j < list.getLength(); j++)
					{
						Node n = list.item(j);
						String type = n.getNodeName();
						// A missing child element leaves its field null, and a repeated element
						// overwrites the earlier value.
						if (type.equals("#text")) continue;
						else if (type.equals("deviceType"))
						{
							String deviceType = getTextValue(n);
							config.setDeviceType(deviceType);
						}
						else if (type.equals("factory"))
						{
							String factory = getTextValue(n);
							config.setFactory(factory);
						}
						else if (type.equals("connType"))
						{
							String connType = getTextValue(n);
							config.setConnType(connType);
						}
					}
					// One config is added per matching mobile element, so a model listed twice
					// gives two entries.
					configs.add(config);
				}
			}
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 获取当前适配手机型号信息
	 * @param context 当前上下文
	 * @return 返回适配手机型号信息
	 */
	public static List<DeviceConfig> getMobileConfigs(Context context)
	{
		
		// A stored list is returned as it is, without filtering by Build.MODEL again.
		Object dbObj=LocalDb.read(context,"mobileConfigs");
		if(dbObj!=null){
			@SuppressWarnings("unchecked")
			List<DeviceConfig> list=(List<DeviceConfig>)dbObj;
			Log.d("XmlUtil","已从本地库读取参数配置列表");
			return list;
		}
		
		Log.d("XmlUtil","从sdk配置文件加载配置参数列表");
		
		List<DeviceConfig> lists=loadAssetConfigs(context);
		
		List<DeviceConfig> resultConfig=new ArrayList<DeviceConfig>();
		
		for(int i=0;i<lists.size();i++){
			DeviceConfig config=lists.get(i);
			
			// This check ignores case, like the one in parseConfigFile, so a model
			// that differs from Build.MODEL only in case is kept here.
			if(Build.MODEL.equalsIgnoreCase(config.getModel())){
				resultConfig.add(config);
			}
		}
		
		// Nothing is saved for an empty result, so a phone with no matching entry rereads the
		// asset files on every call.
		if(resultConfig.size()>0){
			//将配置信息叠加入数据库
			if(LocalDb.isAvailable(context))
				LocalDb.save(context,resultConfig,"mobileConfigs");
		}
		
		return resultConfig;
	}
	
}
