/*
 * Torch control: start and stop the light, and report whether it is on.
 */
package com.tallatix.util;

public interface FlashLightHandler {

	public void start();
	public void stop();
	public boolean isOn();
	
}
