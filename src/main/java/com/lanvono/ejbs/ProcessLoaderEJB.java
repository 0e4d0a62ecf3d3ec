package com.lanvono.ejbs;

import com.lanvono.bpm.Alert;
import com.lanvono.bpm.Processus;
import com.lanvono.bpm.ProcessusData;
import com.lanvono.util.Grant;
import com.lanvono.util.ObjectDB;

/**
 * Process loader EJB local interface
 * <p>Methods that <code>ProcessLoader</code> offers to the EJB front-ends.
 */
public interface ProcessLoaderEJB {
	/** @see com.lanvono.util.engine.ProcessLoader#clearCache */
	public void clearCache(boolean memory, boolean definition) throws Exception;
	/** @see com.lanvono.util.engine.ProcessLoader#clearCache */
	public void clearCache(String login, String process) throws Exception;
	/** @see com.lanvono.util.engine.ProcessLoader#clearCacheSession */
	public void clearCacheSession(String login, String sessionId) throws Exception;
	/** @see com.lanvono.util.engine.ProcessLoader#getCacheInfo */
	public int[] getCacheInfo() throws Exception;
	/** @see com.lanvono.util.engine.ProcessLoader#getProcessus */
	public Processus getProcessus(String name, Grant g);
	/** @see com.lanvono.util.engine.ProcessLoader#instantiate */
	public ProcessusData instantiate(Processus p) throws Exception;
	/** @see com.lanvono.util.engine.ProcessLoader#loadAlert */
	public Alert loadAlert(int type, String idOrName, ObjectDB obj) throws Exception;
	/** @see com.lanvono.util.engine.ProcessLoader#loadAlert */
	public Alert loadAlert(String idOrName, int type, ObjectDB obj) throws Exception;
}
