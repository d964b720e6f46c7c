// Stand-in for the Zebra SDK's com.zebra.sdk.comm.TcpConnection: a plain java.net.Socket to the printer's port.
package com.zebra.sdk.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Opens a plain socket with a five-second connect timeout, then reads each answer byte by byte
 * until endCount bytes equal to end arrive, the deadline passes or the printer closes.
 */
public class TcpConnection implements Connection
{
	private final String address;
	private final int port;
	private Socket socket;

	public TcpConnection(String address, int port)
	{
		this.address = address;
		this.port = port;
	}

	public void open() throws ConnectionException
	{
		try
		{
			Socket s = new Socket();
			s.connect(new InetSocketAddress(address, port), 5000);
			socket = s;
		} catch (IOException | IllegalArgumentException e)
		{
			throw new ConnectionException("Could not connect to " + address + ":" + port + ": " + e.getMessage());
		}
	}

	public boolean isConnected()
	{
		return socket != null && !socket.isClosed();
	}

	public void close() throws ConnectionException
	{
		Socket s = socket;
		socket = null;
		if (s == null)
		{
			return;
		}
		try
		{
			s.close();
		} catch (IOException e)
		{
			throw new ConnectionException(e.getMessage());
		}
	}

	public void write(byte[] data) throws ConnectionException
	{
		if (!isConnected())
		{
			throw new ConnectionException("The connection is not open");
		}
		try
		{
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
		} catch (IOException e)
		{
			throw new ConnectionException(e.getMessage());
		}
	}

	public byte[] sendAndWaitForResponse(byte[] data, int timeoutMillis, char end, int endCount) throws ConnectionException
	{
		write(data);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + timeoutMillis;
		try
		{
			InputStream in = socket.getInputStream();
			for (int seen = 0; seen < endCount; )
			{
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
				{
					break;
				}
				socket.setSoTimeout((int) left);
				int b = in.read();
				if (b < 0)
				{
					break;
				}
				answer.write(b);
				if (b == end)
				{
					seen++;
				}
			}
		} catch (SocketTimeoutException e)
		{
			// the answer stops here
		} catch (IOException e)
		{
			throw new ConnectionException(e.getMessage());
		}
		return answer.toByteArray();
	}
}
