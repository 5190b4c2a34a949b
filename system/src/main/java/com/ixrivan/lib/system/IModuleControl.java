package com.ixrivan.lib.system;

/**
 * 模块控制接口
 *
 */
public interface IModuleControl {
	/**
	 * 模块上电 
	 */
	public void powerOn();
	
	/**
	 * 模块下电 
	 */
	public void powerOff();	
}
