/*
 * Plain holder of two public untyped references, Object and Agent.
 */
package com.brilerix.ticommon.tiutil;

public class TiContainer {
	public Object Object;
	public Object Agent;
	
	public TiContainer(){
	
	}
}
