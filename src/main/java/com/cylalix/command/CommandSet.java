/*
 * Declares lookup and storage of hex command strings by name, plus applying a command format to
 * the stored set.
 */
package com.cylalix.command;

public interface CommandSet {

	// 为能刷卡操作属性指定命令(读卡，修改密钥索引，输入密码，计算MAC，下载主密钥)
	
	public abstract String getCommand(String command);

	public abstract void setCommand(String command, String code);

	public abstract boolean setCommandFormat(Object object);

}
