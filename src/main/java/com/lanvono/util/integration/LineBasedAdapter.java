package com.lanvono.util.integration;

import com.lanvono.util.AppLog;

/**
* Base class for executing line based adapters (CSV, text, ...)
*/
public abstract class LineBasedAdapter extends SimpleAdapter {
	private static final long serialVersionUID = 1L;

	/**
	 * Not reset in process, so it keeps counting if process runs again on this instance.
	 */
	protected int nbLines = 0;
	
	/**
	 * Launch the processing (file...)
	 */
	@Override
	public void process() throws InterruptedException
	{
		this.setStatus('T');
		int n = 0;
		int pc = this.getProcessCount();
		try
		{
			String l = null;
			while ((l=getInputReader().readLine()) != null)
			{
				nbLines ++;
				String res = this.processLine(this.nbLines, l);
				// Null skips the line; an empty result counts as processed but writes nothing.
				if (res != null)
				{
					this.setStatus('I');
					if (res.length() > 0)
						getOutputWriter().println(res);
					n++;
					// With pc=100, directProcess runs at 100 and 200 processed lines, and once
					// more after the loop for a remainder such as 250.
					if(pc>0 && n>0 && n%pc == 0) directProcess();
				}
			}
			if(pc>0 && n%pc != 0) directProcess();
		}
		catch (InterruptedException e)
		{
			AppLog.info(getClass(), "process", "Interrupted !", this.getGrant());
			this.setStatus('C');
			throw e;
		}
		catch (Exception e)
		{
			AppLog.error(getClass(), "process", "Error during lines processing (at line "+this.nbLines+")", e, this.getGrant());
			// Other errors end the loop without rethrowing.
			this.setStatus('L');
		}
	}

	@Override
	public void postProcess()
	{
		super.postProcess();
		this.appendLog('I', 0L, "  Lines total: "+this.nbLines);
	}
	
	/**
	 * Process a line
	 * @param n Current line number
	 * @param l Current line contents
	 * @return If processed add it to the output, else process next line
	 */
	public abstract String processLine(long n, String l) throws Exception, InterruptedException;

}
