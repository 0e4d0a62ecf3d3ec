package com.lanvono.util;

import com.lanvono.util.exceptions.ImportException;
import com.lanvono.util.integration.FlowXML;
import com.lanvono.util.integration.ObjectXML;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Undo and redo manager
 */
public class UndoRedo implements Serializable
{
	// Serial UID
	private static final long serialVersionUID = 1L;
	
	// Redo flow
	private FlowXML m_redo = new FlowXML(false);

	// Undo flow
	private FlowXML m_undo = new FlowXML(false);

	// Undo index
	private int m_undoIndex = 0;

	// Enabled
	private boolean m_enabled = true;

	// Serialization enabled
	private boolean m_serialize = true;
	
	// Max undo/redo entries size
	private int m_maxSize = 0;

	/**
	 * Constructor
	 */
	public UndoRedo()
	{
		this(false, 0);
	}

	/**
	 * Constructor
	 * @param serialize Serialize undo/redo in files
	 * @param maxSize Max undo/redo entries size
	 */
	public UndoRedo(boolean serialize, int maxSize)
	{
		m_serialize = serialize;
		// A negative size is clamped to 0, which push treats as no limit.
		m_maxSize = maxSize < 0 ? 0 : maxSize;
	}

	/**
	 * Get redo flow
	 * @return redo flow
	 */
	public FlowXML getRedo()
	{
		return m_redo;
	}

	/**
	 * Get undo flow
	 * @return undo flow
	 */
	public FlowXML getUndo()
	{
		return m_undo;
	}

	/**
	 * Set the undo/redo activation status
	 * @param enabled enabled
	 */
	public void setEnabled(boolean enabled)
	{
		m_enabled = enabled;
	}

	/**
	 * Clear undo/redo
	 * @param g Grant
	 */
	public void clear(Grant g)
	{
		m_redo.clear();
		m_undo.clear();
		m_undoIndex = 0;
		// The files are rewritten so the serialized copies match the now empty stacks.
		if (m_serialize) writeFiles(g);
	}

	/**
	 * Test if an undo could be done
	 * @return TRUE is possible
	 */
	public boolean canUndo()
	{
		// m_undoIndex counts the steps already undone. The undo flow is newest first, so the next
		// undo is at that index.
		return m_undoIndex < m_undo.getSize() ;
	}

	/**
	 * Test if an undo is enabled on particular index
	 * @param index undo index
	 * @return TRUE is enabled
	 */
	public boolean isUndoEnabled(int index)
	{
		return index >= m_undoIndex && index < m_undo.getSize();
	  }

	/**
	 * Check if a redo could be done
	 * @return TRUE is possible
	 */
	public boolean canRedo()
	{
		return m_undoIndex > 0;
	}
	
    /**
     * Test if a redo is enabled on particular index
     * @param index redo index
     * @return TRUE is enabled
     */
    public boolean isRedoEnabled(int index)
    {
      // The redo flow is oldest first, and its last m_undoIndex entries are the undone steps. With
      // 5 entries and 2 undone, indices 0 to 2 qualify.
      return index >= 0 && index < m_redo.getSize() - m_undoIndex;
	  }
	
	/**
	 * Get current redo operation
	 * @return redo operation or null if no operation is available
	 */
	public ObjectXML getCurrentRedo()
	{
		// With 5 entries and 2 undone, the next redo is entry 3.
		if (m_undoIndex > 0) return m_redo.getObjects().get(m_redo.getSize() - m_undoIndex);
		else return null;
	}

	/**
	 * Redo a step
	 * @param g Grant
	 * @return Redo processed or null if nothing to redo
	 */
	public synchronized ObjectXML redo(Grant g)
	{
		ObjectXML r = getCurrentRedo();
		if (r != null)
		{
			ObjectDB obj = r.loadObject(g);
			if (obj != null)
			{
				try
				{
					if (obj.preRedo())
					{
						FlowXML flow = new FlowXML(false);
						flow.addObject(r);
						// Recording is switched off so the import does not push itself onto the
						// stacks.
						m_enabled = false;
						new Integration().importXML(null, null, flow, g, null);
					}
				}
				catch (ImportException e)
				{
					m_undoIndex++;
					return null;
				}
				finally
				{
					// This runs even when preRedo returns false or the import fails, so postRedo is
					// called in every case; a failed import has its index change cancelled in the catch.
					m_enabled = true;
					m_undoIndex--;
					obj.postRedo();
				}
				return r ;
			}
		}
		return null;
	}
	
	/**
	 * Redo all (same business object only)
	 * @param g Grant
	 */
	public synchronized void redoAll(Grant g)
	{
		if (m_redo.getSize() > 0)
		{
			// Only the first entry's object is loaded and checked, which is why all entries must
			// belong to the same business object.
			ObjectDB obj = m_redo.getObjects().get(0).loadObject(g);
			if (obj != null&& obj.preRedo())
			{
				m_enabled = false;
				// The whole redo flow is imported as a single XML document.
				InputStream in = new ByteArrayInputStream(m_redo.toXML("").toString().getBytes()) ;
				new Integration().importXML(obj.getGrant(), in, SystemParameters.UNDOREDO_PATCH, null, null);
				m_enabled = true;
				// After a full redo, no step remains undone.
				m_undoIndex = 0;
				obj.postRedo();
			}
		}	  
	}
	
    /**
     * Get current undo operation
     * @return undo operation or null if no operation is available
     */
    public ObjectXML getCurrentUndo()
    {
      if (m_undoIndex < m_undo.getSize()) return m_undo.getObjects().get(m_undoIndex);
      else return null;
	  }

	/**
	 * Undo a step
	 * @param g Grant
	 * @return Undo processed or null if nothing to undo
	 */
	public synchronized ObjectXML undo(Grant g)
	{
		ObjectXML u = getCurrentUndo();
		if (u != null)
		{
			ObjectDB obj = u.loadObject(g);
			if (obj != null)
			{
				try
				{
					if (obj.preUndo())
					{
						FlowXML flow = new FlowXML(false);
						flow.addObject(u);
						m_enabled = false;
						new Integration().importXML(null, null, flow, g, null);
					}
				}
				catch (ImportException e)
				{
					m_undoIndex--;
					return null;
				}
				finally
				{
					m_enabled = true;
					m_undoIndex++;
				  // As in redo, postUndo runs whatever the import outcome; a failed import has its index change cancelled in the catch.
				  obj.postUndo();
				}
				return u;
			}
		}
		return null;
	}
	
	/**
	 * Undo all (same business object only)
	 * @param g Grant
	 */
	public synchronized void undoAll(Grant g)
	{
		if (m_undo.getSize() > 0)
		{
			ObjectDB obj = m_undo.getObjects().get(0).loadObject(g);
			if (obj != null&& obj.preUndo())
			{
				m_enabled = false;
				InputStream in = new ByteArrayInputStream(m_undo.toXML("").toString().getBytes()) ;
				new Integration().importXML(obj.getGrant(), in, SystemParameters.UNDOREDO_PATCH, null, null);
				m_enabled = true;
				// After a full undo, every step counts as undone.
				m_undoIndex = m_undo.getSize();
				obj.postUndo();
			}
		}	  
	}

	/**
	 * Push an business object operation into UNDO/REDO stacks
	 * @param obj Object
	 * @param action Operation action
	 * @param timestamp Timestamp
	 * @param patchMode Patch mode
	 */
	public void push(ObjectDB obj, String action, boolean timestamp, boolean patchMode)
	{
		// The object stays locked while both entries are built from its current values. The inner
		// push then locks this manager.
		synchronized (obj)
		{
			// History disabled
			if (!m_enabled) return ;
	
			// Undo management
			if (!obj.isUndoable(action)) return ;
	
			ObjectXML redo = new ObjectXML(obj, action, timestamp, patchMode, false, false);
			
	        String a = obj.getGrant().T((action.toUpperCase()));
			// The label is the translated action followed by the object display and its user key
			// label.
			redo.setLabel(a+": "+obj.getDisplay()+" "+obj.getUserKeyLabel(obj.getValues()));
			ObjectXML undo = redo.undoXML(obj, action);
	
			// Push
			push(obj.getGrant(), redo, undo);
		}
	}
	
	/**
	 * Push into undo and redo stacks
	 * @param g Grant
	 * @param redo Redo
	 * @param undo Undo
	 */
	public synchronized void push(Grant g, ObjectXML redo, ObjectXML undo)
	{
		// History disabled
		if (!m_enabled) return ;
		
		int size = m_redo.getSize();
		
		// Remove old redo
		for (int i = size-1; i >= size-m_undoIndex; i--)
		{
			// A new operation discards the undone branch. With 5 entries and m_undoIndex 2,
			// entries 4 and 3 are removed.
			m_redo.getObjects().remove(i);
		}

		// Add the new redo
		m_redo.addObject(redo);
		
		// Remove old undo
		for (int i = 0; i < m_undoIndex; i++)
		{
			// The first m_undoIndex undo entries are the already undone steps, dropped to mirror
			// the redo removal above. The new undo then goes in front.
			m_undo.getObjects().remove(0);
		}
		m_undo.insertObject(undo, 0);
		
		// Initialize the index
		m_undoIndex = 0;
		
		size = m_redo.getSize();
		
		if (m_maxSize > 0 && size > m_maxSize)
		{
			// The oldest entries are trimmed from the redo front and the undo back, keeping both
			// flows the same length. With maxSize 3 and 4 entries, one is removed from each.
			for (int i = 0; i < size-m_maxSize; i++)
			{
				m_redo.getObjects().remove(0);
				m_undo.getObjects().remove(m_undo.getSize()-1);
			}
		}

		if (m_serialize) writeFiles(g);
	}

	/**
	 * Append an UNDO/REDO stacks
	 * @param g Grant
	 * @param ur UNDO/REDO stacks to append
	 */
	public void append(Grant g, UndoRedo ur)
	{
		if (ur == null) return;
		FlowXML redo = ur.getRedo() ;
		FlowXML undo = ur.getUndo() ;
		for (int i = 0; i < redo.getSize(); i++)
		{
			ObjectXML r = redo.getObjects().get(i) ;
			// The source undo flow is newest first, so the undo matching redo i sits at size-1-i.
			// Both flows must have the same size.
			ObjectXML u = undo.getObjects().get(undo.getSize()-i-1) ;
		  push(g, r, u);
		}
	}

	/**
	 * Serialization
	 * @param g Grant
	 */
	public void writeFiles(Grant g)
	{
		getRedo().toFile(getRedoFile(g).getAbsolutePath());
		getUndo().toFile(getUndoFile(g).getAbsolutePath());
	}
	
	/**
	 * Get serialized redo file
	 * @param g Grant
	 * @return file
	 */
	public File getRedoFile(Grant g)
	{
		// The file name is per login and session, so concurrent sessions do not overwrite each
		// other's files.
		String path = g.getTmpDir()+"/redo-"+g.getLogin()+"-"+g.getSessionId()+".xml";
		return new File(path);
	}
	
	/**
	 * Get serialized undo file
	 * @param g Grant
	 * @return file
	 */
	public File getUndoFile(Grant g)
	{
		String path = g.getTmpDir()+"/undo-"+g.getLogin()+"-"+g.getSessionId()+".xml";
		return new File(path);
	}
	
	@Override
	public String toString()
	{
		return "UNDO:\n" + m_undo.toString() + "\nREDO:\n" + m_redo.toString();
	}
}
