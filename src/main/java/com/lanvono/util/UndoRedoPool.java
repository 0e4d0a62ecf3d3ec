package com.lanvono.util;

import com.lanvono.util.integration.FlowXML;
import com.lanvono.util.integration.ObjectXML;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Undo-redo patches pool
 */
public class UndoRedoPool implements Serializable {
	/**
	 * Patches at indices below size-m_undoIndex can be undone; the last m_undoIndex patches are
	 * the ones that can be redone.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Grant instance
	 */
	private final Grant m_grant;
	
	/**
	 * List of patches
	 */
	private List<UndoRedo> m_pool = new ArrayList<UndoRedo>();
	/**
	 * Number of undone patches
	 */
	private int m_undoIndex = 0;
	/**
	 * Maximum size of the pool (0 by default, i.e. unlimited)
	 */
	private int m_maxSize = 0;
	
	/**
	 * Constructor
	 * @param g Current grant
	 */
	public UndoRedoPool(Grant g) {
		m_grant = g;
		// A negative max rows value from the grant is treated as 0, which means the pool has no
		// size limit.
		m_maxSize = g.getMaxRows()<0 ? 0 : g.getMaxRows();
	}
	
	/**
	 * Get current internal undo/redo pool
	 * @return pool
	 */
	public List<UndoRedo> getPool() { return m_pool; } 
	
	/**
	 * Reset this pool
	 */
	public void clear() {
		m_pool.clear();
		m_undoIndex = 0;
	}
	
	/**
	 * Is undo action available ?
	 * @return true if there is at least one patch
	 */
	public boolean canUndo() {
		return m_pool.size()-m_undoIndex>0;
	}
	
	/**
	 * Get label of undo action
	 * @return concatenation of label of last record updates 
	 */
	public String getUndoLabel() {
		// Index of the most recent patch that has not been undone. With 5 patches and 2 undone,
		// this is index 2.
		return getUndoLabel(m_pool.size()-m_undoIndex-1);
	}
	
	/**
	 * Get label of undo action at specific index
	 * @param index patch index
	 * @return label
	 */
	public String getUndoLabel(int index) {
		// The undo label is built from the redo flow of the same patch, so it lists the same
		// records.
		return getRedoLabel(index);
	}

	/**
	 * Get labels of available undo actions
	 * @return labels
	 */
	public String[] getUndoLabels() {
		// Returns null rather than an empty array when nothing can be undone.
		if (m_pool.size()-m_undoIndex>0) {
			String[] labels = new String[m_pool.size()-m_undoIndex];
			for(int i=0; i<labels.length; i++)
				labels[i] = getUndoLabel(m_pool.size()-m_undoIndex-1-i);
			return labels;
		} else
			return null;
	}
	
	/**
	 * Is redo action available ?
	 * @return true if there is at least one patch
	 */
	public boolean canRedo() {
		return m_undoIndex>0;
	}
	
	/**
	 * Get label of redo action
	 * @return concatenation of label of last undone record updates 
	 */
	public String getRedoLabel() {
		// Index of the next patch to redo. With 5 patches and 2 undone, this is index 3.
		return getRedoLabel(m_pool.size()-m_undoIndex);
	}
	
	/**
	 * Get label of redo action at specific index
	 * @param index patch index
	 * @return label
	 */
	public String getRedoLabel(int index) {
		// An out-of-range index, a null patch or an empty redo flow gives null.
		if (index>=0 && index<m_pool.size()) {
			UndoRedo ur = m_pool.get(index);
			if (ur!=null && ur.getRedo().getSize()>0) {
				String label = "";
				for(int i=0; i<ur.getRedo().getSize(); i++) {
					if (i>0)
						label += "\n";
					label += ur.getRedo().getObjects().get(i).getLabel();
				}
				return label;
			} else
				return null;
		} else
			return null;
	}

	/**
	 * Get labels of available redo actions
	 * @return labels
	 */
	public String[] getRedoLabels() {
		if (m_undoIndex>0) {
			String[] labels = new String[m_undoIndex];
			for(int i=0; i<labels.length; i++)
				labels[i] = getRedoLabel(m_pool.size()-m_undoIndex+i);
			return labels;
		} else
			return null;
	}
	
	/**
	 * Get patch for -1 
	 * @return patch, null if none
	 */
	public UndoRedo getBackward() {
		int cur = m_pool.size()-m_undoIndex-1;
		return cur>=0 && cur<m_pool.size() ? m_pool.get(cur) : null;
	}

	/**
	 * Get patch for +1
	 * @return patch, null if none
	 */
	public UndoRedo getForward() {
		int cur = m_pool.size()-m_undoIndex;
		return cur>=0 && cur<m_pool.size() ? m_pool.get(cur) : null;
	}

	/**
	 * Do undo
	 * @return XML flow for undo
	 */
	public FlowXML undo() {
		// Locks on the grant, the same lock used by prepareUndoRedo and confirmUndoRedo.
		synchronized(m_grant) {
			FlowXML flow = null;
			UndoRedo ur = getBackward();
			if (ur!=null) {
				flow = ur.getUndo();
				if (flow.getSize()>0) {
					ObjectDB obj = flow.getObjects().get(0).loadObject(m_grant);
					if (obj!=null && obj.preUndo()) {
						try {
							// Set only for the import; the finally block removes it even if the
							// import throws.
							m_grant.setParameter("_GRANT_ALL_", "1");
							InputStream in = new ByteArrayInputStream(flow.toXML("").toString().getBytes());
							Message m = (new Integration()).importXML(m_grant, in, "_UNDO_REDO_PATCH_XML_", null, null);
							if (m.isOk())
								obj.postUndo();
							else {
								// A failed import empties the whole pool and returns null instead
								// of the flow.
								flow = null;
								clear();
								return flow;
							}
						} finally {
							m_grant.removeParameter("_GRANT_ALL_");
						}
					}
				}
				// The index advances even when nothing was imported (empty flow, or preUndo
				// returned false), so the patch still moves to the redo side.
				m_undoIndex++;
			}
			return flow;
		}
	}

	/**
	 * Do redo
	 * @return XML flow for redo
	 */
	public FlowXML redo() {
		// Locks on the grant, the same lock undo() uses.
		synchronized(m_grant) {
			FlowXML flow = null;
			UndoRedo ur = getForward();
			if (ur!=null) {
				flow = ur.getRedo();
				if (flow.getSize()>0) {
					ObjectDB obj = flow.getObjects().get(0).loadObject(m_grant);
					if (obj!=null && obj.preRedo()) {
						try {
							m_grant.setParameter("_GRANT_ALL_", "1");
							InputStream in = new ByteArrayInputStream(flow.toXML("").toString().getBytes());
							Message m = (new Integration()).importXML(m_grant, in, "_UNDO_REDO_PATCH_XML_", null, null);
							if (m.isOk())
								obj.postRedo();
							else {
								flow = null;
								clear();
								return flow;
							}
						} finally {
							m_grant.removeParameter("_GRANT_ALL_");
						}
					}
				}
				// Decreases even when nothing was imported (empty flow, or preRedo returned
				// false).
				m_undoIndex--;
			}
			return flow;
		}
	}

	/**
	 * Push a patch to pool
	 * @param ur patch
	 */
	public void push(UndoRedo ur) {
		// Null patches and patches with an empty redo flow are ignored.
		if (ur!=null && ur.getRedo()!=null && ur.getRedo().getSize()!=0) {
			// Locks on the list itself, not on the grant that undo and redo use.
			synchronized(m_pool) {
				int size = m_pool.size();
				// Removes the undone tail from the top down. With 5 patches and 2 undone, indices
				// 4 and 3 are removed.
				for(int i = size-1; i>=0 && i>=size-m_undoIndex; i--)
					m_pool.remove(i); // truncate index (remove undone actions)
				m_pool.add(ur);
				// When the size limit is exceeded, the oldest patch at index 0 is dropped.
				if (m_maxSize>0 && m_pool.size()>m_maxSize)
					m_pool.remove(0);
				// A new patch makes any earlier redo impossible.
				m_undoIndex = 0;
			}
		}
	}
	
	/**
	 * Prepare undo redo feature
	 * @param obj Object to prepare
	 */
	public static void prepareUndoRedo(ObjectDB obj) {
		Grant g = obj.getGrant();
		// Does nothing unless the grant has the USE_UNDO_REDO flag.
		if (g.getFlagParameter("USE_UNDO_REDO")) {
			synchronized(g) {
				UndoRedo ur = new UndoRedo(false, 0);
				// Replaces any pending patch that was not yet confirmed.
				g.setParameter("_UNDO_REDO_", ur);
			}
		}
	}
	
	/**
	 * Get undo-redo pool
	 * @param g Grant
	 * @param init true to initialize it if not already present
	 * @return pool
	 */
	public static UndoRedoPool getPool(Grant g, boolean init) {
		UndoRedoPool urp = (UndoRedoPool)g.getObjectParameter("_UNDO_REDO_POOL_");
		// With init false, this returns null when no pool has been stored on the grant yet.
		if (urp==null && init) {
			urp = new UndoRedoPool(g);
			g.setParameter("_UNDO_REDO_POOL_", urp);
		}
		return urp;
	}
	
	/**
	 * Confirm undo redo feature
	 * @param obj Object to confirm
	 */
	public static void confirmUndoRedo(ObjectDB obj) {
		Grant g = obj.getGrant();
		if (g.getFlagParameter("USE_UNDO_REDO")) {
			synchronized(g) {
				try {
					UndoRedo ur = (UndoRedo)g.getObjectParameter("_UNDO_REDO_");
					if (ur!=null) {
						UndoRedoPool urp = getPool(g, true);
						ObjectField f = obj.getStatusField();
						// A status change empties the history before the push, so the new patch is
						// then the only one in the pool.
						if (f!=null && f.hasChanged()) // clear undo redo on status update
							urp.clear();
						urp.push(ur);
						// The pending patch is removed only after it has been pushed into the
						// pool.
						g.removeParameter("_UNDO_REDO_");
					}
					
					// Patch XML stored on the object is added to one grant-level patch that is
					// created on first use.
					ObjectXML xml = (ObjectXML)obj.getObjectParameter("_UNDO_REDO_PATCH_XML_");
					if (xml!=null) {
						ur = (UndoRedo)g.getObjectParameter("_UNDO_REDO_PATCH_XML_");
						if (ur==null) {
							ur = new UndoRedo(true, 0);
							g.setParameter("_UNDO_REDO_PATCH_XML_", ur);
						}
						ur.push(obj, xml.getAction(), false, true);
						obj.removeParameter("_UNDO_REDO_PATCH_XML_");
					}
				} catch (IllegalStateException e) {
					// ignored
				}
			}
		}
	}
	
	/**
	 * Forget undo redo feature
	 * @param obj Object to ignore
	 */
	public static void ignoreUndoRedo(ObjectDB obj) {
		Grant g = obj.getGrant();
		
		// Drops pending patch data without touching the pool; there is no flag check and no lock.
		g.removeParameter("_UNDO_REDO_");		
		obj.removeParameter("_UNDO_REDO_PATCH_XML_");
	}
}
