// Stand-in for a Zebra label printer on TCP (the device the Zebra SDK stand-ins in com.zebra.sdk talk to).
// It listens on 127.0.0.1, answers the SGD query ! U1 getvar "<name>" (device.languages from its
// settings, "?" for any other name) and the ZPL host status query ~HS (paper out, pause and head up
// flags from its settings), and keeps every other byte a connection sends as a label job. A job ends
// at the next query or when the connection closes.
// Device side: setLanguage ("zpl", "line_print", ...), setHeadOpen, setPaperOut, setPaused; getJobs,
// waitForJobs. By hand: java -cp target/classes com.zebra.standin.StandInPrinter [port [language]]
package com.zebra.standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandInPrinter implements Closeable
{
	private static final String STATUS = "~HS";
	private static final String GETVAR = "! U1 getvar \"";

	private final ServerSocket server;
	private final Thread acceptor;
	private final List<String> jobs = new ArrayList<String>();
	private volatile String language = "zpl";
	private volatile boolean headOpen;
	private volatile boolean paperOut;
	private volatile boolean paused;

	/** Listens on 127.0.0.1:port (0 = any free port). */
	public StandInPrinter(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		acceptor = new Thread(new Runnable()
		{
			public void run()
			{
				acceptLoop();
			}
		}, "StandInPrinter:" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public void setHeadOpen(boolean headOpen)
	{
		this.headOpen = headOpen;
	}

	public void setPaperOut(boolean paperOut)
	{
		this.paperOut = paperOut;
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	/** The label jobs received so far, oldest first (bytes read as UTF-8). */
	public List<String> getJobs()
	{
		synchronized (jobs)
		{
			return new ArrayList<String>(jobs);
		}
	}

	/** Waits until at least count jobs have been received; false if timeoutMillis pass first. */
	public boolean waitForJobs(int count, long timeoutMillis) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMillis;
		synchronized (jobs)
		{
			while (jobs.size() < count)
			{
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
				{
					return false;
				}
				jobs.wait(left);
			}
			return true;
		}
	}

	/** Stops listening; returns once the port refuses new connections. */
	public void close() throws IOException
	{
		server.close();
		try
		{
			acceptor.join(5000);
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void acceptLoop()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket socket = server.accept();
				Thread t = new Thread(new Runnable()
				{
					public void run()
					{
						serve(socket);
					}
				});
				t.setDaemon(true);
				t.start();
			} catch (IOException e)
			{
				// closed
			}
		}
	}

	// Bytes are handled as ISO-8859-1 chars, one char per byte.
	private void serve(Socket socket)
	{
		StringBuilder pending = new StringBuilder();
		StringBuilder job = new StringBuilder();
		byte[] buf = new byte[4096];
		try (Socket s = socket)
		{
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			for (int n; (n = in.read(buf)) > 0; )
			{
				pending.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
				while (pending.length() > 0)
				{
					if (pending.indexOf(STATUS) == 0)
					{
						endJob(job);
						reply(out, hostStatus());
						pending.delete(0, STATUS.length());
					}
					else if (pending.indexOf(GETVAR) == 0)
					{
						int lineEnd = pending.indexOf("\n");
						if (lineEnd < 0)
						{
							break;
						}
						endJob(job);
						String name = pending.substring(GETVAR.length(), lineEnd);
						name = name.substring(0, Math.max(0, name.indexOf('"')));
						reply(out, "\"" + ("device.languages".equals(name) ? language : "?") + "\"");
						pending.delete(0, lineEnd + 1);
					}
					else if (pending.length() < GETVAR.length() && (STATUS.startsWith(pending.toString()) || GETVAR.startsWith(pending.toString())))
					{
						break; // may be the start of a query: wait for more
					}
					else
					{
						int next = 1;
						while (next < pending.length() && pending.charAt(next) != '~' && pending.charAt(next) != '!')
						{
							next++;
						}
						job.append(pending, 0, next);
						pending.delete(0, next);
					}
				}
			}
		} catch (IOException e)
		{
			// the connection is gone
		}
		job.append(pending);
		endJob(job);
	}

	private String hostStatus()
	{
		return "\u0002030," + flag(paperOut) + "," + flag(paused) + ",1218,000,0,0,0,000,0,0,0\u0003\r\n"
				+ "\u0002001,0," + flag(headOpen) + ",0,0,2,6,0,00000000,1,000\u0003\r\n"
				+ "\u00021234,0\u0003\r\n";
	}

	private static String flag(boolean b)
	{
		return b ? "1" : "0";
	}

	private static void reply(OutputStream out, String answer) throws IOException
	{
		out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private void endJob(StringBuilder job)
	{
		if (job.length() == 0)
		{
			return;
		}
		String text = new String(job.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		job.setLength(0);
		synchronized (jobs)
		{
			jobs.add(text);
			jobs.notifyAll();
		}
	}

	/** Starts a stand-in printer by hand: [port (default 9100) [language (default zpl)]]; prints each job. */
	public static void main(String[] args) throws Exception
	{
		StandInPrinter printer = new StandInPrinter(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
		if (args.length > 1)
		{
			printer.setLanguage(args[1]);
		}
		System.out.println("Stand-in Zebra printer listening on 127.0.0.1:" + printer.getPort());
		for (int n = 1; ; n++)
		{
			printer.waitForJobs(n, Long.MAX_VALUE);
			System.out.println("Job " + n + ": " + printer.getJobs().get(n - 1));
		}
	}
}
