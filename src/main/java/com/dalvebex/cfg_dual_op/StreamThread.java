/*
 * Checks every 500 ms until logged on. It then selects chart set sel with trace 0 and stream rate
 * option 6, and calls setupStream first with streaming false and then with streaming true. After
 * that it clears its own flag, so the loop ends after one more sleep.
 */
package com.dalvebex.cfg_dual_op;

import com.dalvebex.usw_movi_v2_android.S;

public class StreamThread extends Thread {
	private int sel;
	/**
	 * volatile, so a stop set from the UI thread is seen by the loop; setting it before logon ends
	 * the thread without touching streaming.
	 */
	public volatile boolean stayAlive = true;

	public StreamThread(int sel) {
		this.sel = sel;
	}

	@Override
	public void run()
	{
		while(stayAlive)
		{
			if(S.globals().isLoggedOn()) {
				S.charts().setSelectedChartSet(sel);
				S.charts().setSelectedTrace(0);

				S.charts().setStreamRateToOption(6);
				S.globals().streaming = false;
				S.comms().setupStream();
				S.globals().streaming = true;
				S.comms().setupStream();
				stayAlive = false;
			}

			try { sleep(500); } catch (InterruptedException e) {}
		}
	}		
}
