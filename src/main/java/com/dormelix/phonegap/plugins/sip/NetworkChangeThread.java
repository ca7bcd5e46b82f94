/*
 * Calls the monitor's adapter onNetworkChange() on its own thread once the thread is started.
 */
package com.dormelix.phonegap.plugins.sip;

final class NetworkChangeThread extends Thread {
	private DataConnectionListener monitor;
	
	NetworkChangeThread(DataConnectionListener monitor) {
		this.monitor = monitor;
	}
	
	@Override
	public final void run() {
		monitor.adapter.onNetworkChange();
	}
}
