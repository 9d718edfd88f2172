/*
 * Runs a TCP link to the device over Wi-Fi through one service thread that owns the socket's
 * lifecycle. With no socket, the thread retries every 2 s while the phone is on the device's
 * network. It opens the data port, or, when a configuration packet is pending, opens port 4321,
 * sends that packet once and closes. With a socket open, it polls for incoming bytes every 5 ms
 * and hands them to S.comms().receiveData. Other threads write directly to the shared socket,
 * request a reconnect through a flag, or stop the thread. closeSocket clears the socket and the
 * device name shown by getConnectedDeviceName.
 */
package com.dalvebex.connect;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

import java.net.Socket;
import java.util.Set;

public class Wifi implements ConnectionInterface
{
	/**
	 * Set by resetConnection; read and cleared only by the service thread's read pass, so it waits
	 * until a socket is open.
	 */
	private boolean resetRequest = false;
	
	private ServiceThread sThread = null;
	private Socket wifiSock = null;

	/**
	 * Pending configuration packet; an empty array means none.
	 */
	private byte[] packetWF121 = new byte[0];

	/**
	 * SSID without its quotes, set on a data connection and cleared by closeSocket.
	 */
	private String deviceName = null;
	
	public Wifi()
	{
		// Connecting starts as soon as the object is constructed.
		sThread = new ServiceThread();
		sThread.start();
		S.mainActivityOnConnectionStatusChanged(R.string.connection_attempt);
	}
	
	/**
	 * The gimbal's address: the setting WIFI_HOST, or 192.168.1.1 when it is not set.
	 */
	private String getHost()
	{
		String host = S.persist().getString("WIFI_HOST");
		return host != null ? host : "192.168.1.1";
	}

	@Override
	public int getMaxMTU()
	{
		return 4092;
	}

    @Override
    public void sendConfigurationPacket(byte[] data)
    {
        // The loss is reported without a message and the packet is stored before the reset. The
        // thread then closes the data socket, and its next connect attempt sees the non-empty
        // packet and uses port 4321.
        S.comms().processConnectionLost(0);
        packetWF121 = data;
        resetConnection();
    }
	
	@Override
	public boolean sendMessageToDevice(byte[] data)
	{
		return sendMessageToDevice(data, data.length);
	}
	
	@Override
	public boolean sendMessageToDevice(byte[] data, int length)
	{
		// Returns true without sending when there is no connected socket. The service thread may
		// close and clear wifiSock meanwhile, so the socket is read once.
		Socket sock = wifiSock;
		if (sock != null)
		{
			try
			{
				if (sock.isConnected())
				{
					// An unconnected socket is skipped and still yields true.
					sock.getOutputStream().write(data, 0, length);
				}
			}
			catch (Exception e)
			{
				// Closed by the service thread, which reports the loss itself.
				if (sock.isClosed())
				{
					return false;
				}
				S.comms().processConnectionLost(R.string.connection_lost);
				
				closeSocket("Failed to send="+e.toString());

				// An EPIPE in the exception text is treated as the connection being superseded;
				// stopping the thread ends all reconnecting.
				if (e.toString().contains("EPIPE"))
				{
					Dbg.log("Connection superseded");
					S.comms().processConnectionLost(R.string.connection_superseded);
					stopThread();
				}

				return false;
			}
		}
		
		return true;
	}

	@Override
	public void resetConnection()
	{
		resetConnection("");
	}
	
	@Override
	public void resetConnection(Object device)
	{
		// Only null cancels the service thread; any other value, including the empty string from
		// resetConnection(), just asks for a reconnect.
		if (device == null)
		{
			sThread.cancel();
		}

		resetRequest = true;
	}
	
	@Override
	public String getConnectedDeviceName()
	{
		// Later checks override earlier ones: the default text, then pending when connected is
		// set, then connected plus the upper-cased name once logged on.
		String string  = S.getString(R.string.dp_connect);
		
		if(S.globals().connected)
		{
			string =  S.getString(R.string.dp_connect_pending);
		}
		
		if(deviceName!=null&&S.globals().isLoggedOn())
		{
			string =  S.getString(R.string.dp_connected)+deviceName.toUpperCase();
		}
		
		return string;
	}

	@Override
	public Set<String> getDeviceNames()
	{
		return null;
	}

	@Override
	public void stopThread()
	{
		// Streaming is switched off before the thread is stopped.
		S.globals().streaming = false;
		S.comms().setupStream();

		if (sThread != null)
		{
			sThread.cancel();
			// Called from the service thread itself (a failed send there), it cannot wait for its
			// own end; it leaves its loop after this pass.
			if (sThread != Thread.currentThread())
			{
				try { sThread.join(); } catch (InterruptedException e) { }
			}
			// Cleared so that a repeated call skips the cancel and join.
			sThread = null;
		}
		
		closeSocket("stopThread");
	}

	private void closeSocket(String dbgMessage)
	{
		if (dbgMessage != null)
		{
			Dbg.log("Closing socket with message->" + dbgMessage);
		}

		try
		{
			if (wifiSock != null && !wifiSock.isClosed())
			{
				wifiSock.close();
			}
		}
		catch (Exception e)
		{
            Dbg.log("Closing socket error->" + e.getLocalizedMessage());
		}

		// Cleared even when close threw, so the service thread will try to connect again.
		wifiSock = null;
		deviceName = null;
	}

	//Thread
	private class ServiceThread extends Thread
	{
		/**
		 * Set by cancel from other threads and checked once per loop pass; the interrupt cuts
		 * short a sleep in progress.
		 */
		private boolean requestExit;
		private int msgCount = 0;

		public void cancel()
		{
			requestExit = true;
			interrupt();
		}

		/**
		 * First failure: 0 becomes 1, silently. Second: 1>0 shows the message and sets -8. The
		 * next nine failures (-8 through 0) stay silent, and the tenth shows it again, about every
		 * 20 s at one attempt per 2 s.
		 */
		private void countFails()
		{
			if(msgCount++>0)
			{
				S.mainActivityOnConnectionStatusChanged(R.string.connection_wifi_fail);
				msgCount = -8;
			}
		}

		public void run()
		{
			while (!requestExit)
			{
				if (wifiSock == null)
				{
					Dbg.log("connect attempt");

					try
					{
						WifiManager wifiManager = (WifiManager)S.context().getApplicationContext().getSystemService(S.context().WIFI_SERVICE);
						WifiInfo w = wifiManager.getConnectionInfo();

						Dbg.log("wifiInfo=["+w.toString()+"] SSID=["+w.getSSID()+"]");

						String ssid = w.getSSID();

						// Only a network whose SSID contains the checked prefix counts as the
						// device; any other is a failure without opening a socket.
						if(ssid.contains("Freefly-"))
						{
							if(packetWF121.length != 0)
							{
								// Configuration path: send the packet once after a 750 ms pause,
								// then empty it so the next attempt uses the data port. Setting
								// wifiSock first lets sendMessageToDevice write to it.
								wifiSock = new Socket(getHost(), 4321);
								
								sleep(750);
								
								sendMessageToDevice(packetWF121);
								packetWF121 = new byte[0];
								
								closeSocket("Resetting SSID");
							}
							else
							{
								wifiSock = new Socket(getHost(), 8080);
								wifiSock.setTcpNoDelay(true);

								// Reported after wifiSock is set, so sends triggered by it can go
								// out.
								S.comms().processConnectionMade();

								Dbg.log("-------------------");

								//Remove " addition to SSID name
								deviceName = w.getSSID().replaceAll("^\"|\"$", "");
							}
						}
						else
						{
							countFails();
						}
					}
					catch (Exception e)
					{
						// Any error closes a partly opened socket and counts as a failure.
						closeSocket("Fail during connect="+e.getLocalizedMessage());

						countFails();
					}

					try
					{
						// Runs after every attempt, successful or not, so reading starts about 2 s
						// after connecting.
						sleep(2000);
					}
					catch (InterruptedException e)
					{
					}
				}
				else
				{
					byte[] buffer = new byte[1024];

					int length = 0;

					try
					{
						// Reading only what is available avoids a blocking read, so requestExit
						// and resetRequest are seen every few milliseconds.
						if (wifiSock.getInputStream().available() > 0)
						{
							length = wifiSock.getInputStream().read(buffer);
						}
					}
					catch (Exception e)
					{
						S.comms().processConnectionLost(R.string.connection_lost);

						closeSocket("Connection lost "+e.toString());
					}

					// length stays 0 when nothing was read; a read returning -1 is not passed on.
					if (length > 0)
					{
						S.comms().receiveData(length, buffer);
					}

					try
					{
						sleep(5);
					}
					catch (InterruptedException e)
					{
					}

					if (resetRequest)
					{
						S.comms().processConnectionLost(0);
						closeSocket("Reset request");
						resetRequest = false;
					}
				}
			}

			// A null message closes without logging.
			closeSocket(null);
		}
	}
}
