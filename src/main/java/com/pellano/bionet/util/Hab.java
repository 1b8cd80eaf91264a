package com.pellano.bionet.util;

/**
 * A HAB, known by its type and id.
 */
public class Hab
{
	private String m_habType;
	private String m_id;

	/**
	 * Together these name the HAB, written "type.id" in name patterns such as "t.h".
	 */
	public Hab(String hab_type, String hab_id)
	{
		m_habType = hab_type;
		m_id = hab_id;
	}

	public String getHabType()
	{
		return m_habType;
	}

	public String getHabId()
	{
		return m_id;
	}

	@Override
	public String toString()
	{
		// hab id, then hab type, as Node writes its ids
		return "" + m_id + ":" + m_habType;
	}
}
