package com.pellano.bionet.util;

/**
 * A command that a node offers, known by its id.
 */
public class Command
{
	private String m_id;

	public Command(String command_id)
	{
		m_id = command_id;
	}

	/**
	 * The key that Node.getCommandById matches.
	 */
	public String getCommandId()
	{
		return m_id;
	}

	public void printToConsole()
	{
		System.out.println("**** Command ****");
		System.out.println("command.id: " + m_id);
		System.out.println("*****************");
	}
}
