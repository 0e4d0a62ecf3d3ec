package com.lanvono.util;

import java.util.ArrayList;

/**
 * Field areas list
 * <p>
 * A FieldArea is a frame, border or tab area where fields are displayed
 */
public class FieldAreas extends ArrayList<FieldArea>
{
	/**
	 * Constructor
	 */
	public FieldAreas()
	{
		super();
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Sort field areas by display position
	 */
	public void sortByPosition()
	{
		// Sorts only after move(). Areas added with add() are not sorted by this call.
		if(!m_reordered) return;
		// Exchange sort: slot i ends up with the lowest position among the remaining areas.
		for(int i=0; i<size(); i++)
		{
			FieldArea x=get(i);
			for(int j=i+1; j<size(); j++)
			{
				FieldArea y=get(j);
				if(x.getPosition()>y.getPosition())
				{
					// Swap x and y
					set(j, x);
					set(i, y);
					// x must follow the area now at slot i for the next comparisons.
					x=y;
				}
			}
		}
		m_reordered=false;
	}
	
	private boolean m_reordered=false;
	/**
	 * Move a filed area from a position to a new one
	 * @param from Field area original index
	 * @param to Field area new index
	 */
	public void move(int from, int to)
	{
		if(from>=0 && to>=0 && from!=to)
			move(get(from), to);
	}
	/**
	 * Move a filed area to a position
	 * @param fa Field area object
	 * @param to Field area new index
	 */
	public void move(FieldArea fa, int to)
	{
		if(fa!=null && to>=0)
		{
			// remove(fa) matches with equals. After removal, to must be at most size() or add
			// throws.
			remove(fa);
			add(to, fa);
			m_reordered=true;
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder d=new StringBuilder();
		d.append("FIELD AREAS:[\n");
		for(int i=0;i<size();i++)
			d.append("\t"+get(i).toString()+"\n");
		d.append("]");
		return d.toString();
	}
}
