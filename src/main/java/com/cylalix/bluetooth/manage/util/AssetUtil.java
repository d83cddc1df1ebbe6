/*
 * Opens a file under the app's assets directory as a stream. An IOException is printed and turned
 * into a null return.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * 对Assets文件的操作类
 */
public class AssetUtil
{
	/**
	 * 以输入流的形式打开资产目录中的某个文件
	 * @param manager Asset管理器
	 * @param filePath 目标文件相对于assets目录的路径
	 * @return 目标文件的输入流，打开出错时返回null
	 */
	public static InputStream openAsset(AssetManager manager, String filePath)
	{
		InputStream ins = null;
		try
		{
			ins = manager.open(filePath);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
		}
		// Null here means the open failed, so callers must check before reading.
		return ins;
	}
}
