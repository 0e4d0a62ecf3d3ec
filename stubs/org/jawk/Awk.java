package org.jawk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Stand-in for the Jawk 1.0x entry point {@code org.jawk.Awk}, which is not served by any
 * package registry. Only the member the project calls is here ({@code invoke(String[])}, used by
 * {@code com.lanvono.util.Adapter} for AWK adapters).</p>
 * <p>It runs the machine's {@code awk} command (Debian package mawk or gawk) with the same
 * command line arguments, reading {@code System.in} and writing {@code System.out} and
 * {@code System.err} as they are set at the time of the call.</p>
 */
public class Awk {

	/** Command that runs the AWK interpreter */
	private static final String AWK_COMMAND = "awk";

	/**
	 * Run awk with the given arguments over the current system streams
	 * @param args Arguments as on the awk command line (program text or -f file, -v assignments, input files)
	 * @return 0: the program ended normally (the caller reads a failure from the exception alone)
	 * @throws IOException if awk can't be run, a stream fails, or awk ends with a non-zero status:
	 * its own error (2 for a syntax error or an unreadable file) or the value of an awk "exit" statement
	 * @throws InterruptedException if the calling thread is interrupted while awk runs
	 */
	public static int invoke(String[] args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add(AWK_COMMAND);
		for (String a : args)
			cmd.add(a);
		Process p = new ProcessBuilder(cmd).start();

		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		Pump pin = new Pump(in, p.getOutputStream(), true);
		Pump pout = new Pump(p.getInputStream(), out, false);
		Pump perr = new Pump(p.getErrorStream(), err, false);
		pin.start(); pout.start(); perr.start();

		int status = p.waitFor();
		pout.join(); perr.join();
		// awk may end without reading all its input: the input pump stops on a broken pipe
		pin.join();
		out.flush(); err.flush();
		if (pout.error != null) throw pout.error;
		if (perr.error != null) throw perr.error;
		if (status != 0)
			throw new IOException("awk ended with status "+status);
		return status;
	}

	/** Copies a stream to another in its own thread */
	private static class Pump extends Thread {
		private final InputStream from;
		private final OutputStream to;
		private final boolean closeTo;
		private IOException error;

		private Pump(InputStream from, OutputStream to, boolean closeTo) {
			this.from = from; this.to = to; this.closeTo = closeTo;
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				from.transferTo(to);
				to.flush();
			} catch (IOException e) {
				error = e;
			} finally {
				if (closeTo)
					try { to.close(); } catch (IOException e) {}
			}
		}
	}
}
