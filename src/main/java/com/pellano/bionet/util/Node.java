/*
 * Holds one node's identity (hab type, hab id and node id) and three growable lists of the
 * resources, streams and commands attached to it. The add methods build or accept items and append
 * them with no duplicate check, while the lookup and set methods scan a list from the start and
 * act on the first item whose id matches. Methods that return int use 0 for success, -1 for not
 * found, and 1/0 for match/no match. After free() the fields and lists are null, so the add,
 * lookup and set methods throw NullPointerException from then on.
 */
package com.pellano.bionet.util;

import java.util.ArrayList;

public class Node
{
	/**
	 * Node id; together with m_habId and m_habType it forms the identity that the match methods
	 * compare and that each built Resource is stamped with.
	 */
	private String                 m_id;
	private String                 m_habId;
	private String                 m_habType;
	private ArrayList<Resource>    m_resources;
	private ArrayList<Stream>      m_streams;
	private ArrayList<Command>     m_commands;

	public Node(String hab_type, String hab_id, String node_id)
	{
		m_id = node_id;
		m_habId = hab_id;
		m_habType = hab_type;
		m_resources = new ArrayList<Resource>();
		m_streams = new ArrayList<Stream>();
		m_commands = new ArrayList<Command>();
	}
	
	/**
	 * Clears each list before dropping it, so any caller still holding a list from
	 * getResources/getStreams/getCommands sees it empty.
	 */
	public void free()
	{
		m_id = null;
		m_habId = null;
		m_habType = null;
		m_resources.clear();
		m_resources = null;
		m_streams.clear();
		m_streams = null;
		m_commands.clear();
		m_commands = null;
	}
	
	/**
	 * Always returns 0; the int result only follows the class's status-code convention.
	 */
	public int setHabType(String hab_type)
	{
		
		m_habType = hab_type;
		return 0;
	}
	
	public int setHabId(String hab_id)
	{
		
		m_habId = hab_id;
		return 0;
	}
	
	/**
	 * Duplicate ids are kept, but lookups by id only ever reach the first one added.
	 */
	public int addResource(Resource resource)
	{
		m_resources.add(resource);
		return 0;
	}
	
	public int addResourceValueStrTimeStr(String data_type, String flavor,
			          String resource_id, String value, String time )
	{
		// The node's own hab type, hab id and node id go first, so the new resource carries its
		// owner's identity.
		Resource resource = new Resource(m_habType, m_habId, m_id, 
				data_type, flavor, resource_id,
				value, time);
		m_resources.add(resource);
		return 0;
	}
	
	/**
	 * Same as the String-time overload, except the time goes to Resource as a Timeval.
	 */
	public int addResourceValueStrTimeStr(String data_type, String flavor, 
			String resource_id, String value, Timeval time )
	{
		
		Resource resource = new Resource(m_habType, m_habId, m_id, data_type, 
				 flavor, resource_id, value, time );
		m_resources.add(resource);
		return 0;
	}
	
	public int addResourceValuePtrTimeStr(String data_type, String flavor, 
			          String resource_id, Object value, String time )
	{
		Resource resource = new Resource(m_habType, m_habId, m_id, 
				 data_type, flavor, resource_id, 
				 value, time );
		m_resources.add(resource);
		return 0;
	}
	
	public int addResourceValuePtrTimePtr(String data_type, String flavor, 
			String resource_id, Object value, Timeval time )
	{
		Resource resource = new Resource(m_habType, m_habId, m_id, 
				 data_type, flavor, resource_id, 
				 value, time );
		m_resources.add(resource);
		return 0;
	}
	
	
	public int addCommand(Command command)
	{
		m_commands.add(command);
		return 0;
	}
	
	public int addStream(Stream stream)
	{
		m_streams.add(stream);
		return 0;
	}
	
	public int addStreamNative(String stream_id, Stream.streamDirection stream_direction, 
			                   String stream_type, String buddy_host, int data_port)
	{
		Stream stream =  new Stream(stream_id, stream_direction, stream_type, buddy_host, data_port);
		m_streams.add(stream);
		return 0;
	}
	
	public int addStreamFromStrings(String streamId, String direction, String type, String host, String port)
	{
		Stream stream =  new Stream(streamId, direction, type, host, port);
		m_streams.add(stream);
		return 0;
	}
	
	/**
	 * Linear scan; only the first resource with a matching id gets the new value and time. For
	 * example, with resources "temp" then "hum", passing "hum" updates the second and returns 0,
	 * while "x" changes nothing and returns -1. A null resourceId throws NullPointerException at
	 * compareTo.
	 */
	public int setResourceValue(String resourceId, Object value, Timeval time)
	{
		int result = -1;
		for (Resource resource : m_resources) 
		{
			if (resourceId.compareTo(resource.getResourceId()) == 0)
			{
				resource.valueFromObject(value);
				resource.timeFromTimeval(time);
				result = 0;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Same search and return codes as setResourceValue; only the value is converted from a string.
	 */
	public int setResourceValueWithString(String resourceId, String value, Timeval time)
	{
		int result = -1;
		for (Resource resource : m_resources) 
		{
			if (resourceId.compareTo(resource.getResourceId()) == 0)
			{
				resource.valueFromString(value);
				resource.timeFromTimeval(time);
				result = 0;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns null when no resource has the id, so callers must check before using the result.
	 */
	public Resource getResourceById(String resource_id)
	{
		Resource result = null;
		for (Resource resource : m_resources) 
		{
			if (resource_id.compareTo(resource.getResourceId()) == 0)
			{
				result = resource;
				break;
			}
		}
		return result;
	}
	
	public Command getCommandById(String command_id)
	{
		Command result = null;
		for (Command command : m_commands) 
		{
			if (command_id.compareTo(command.getCommandId()) == 0)
			{
				result = command;
				break;
			}
		}
		return result;
	}
	
	public Stream getStreamById(String stream_id)
	{
		Stream result = null;
		for (Stream stream : m_streams) 
		{
			if (stream_id.compareTo(stream.getStreamId()) == 0)
			{
				result = stream;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Exact, case-sensitive match: "n1" against "N1" gives 0.
	 */
	public int nodeMatchesId(String node_id)
	{
		int result = 0;
		if (m_id.compareTo(node_id) == 0)
		{
			result = 1;
		}
		return result;
	}
	
	/**
	 * All three parts must match exactly. A node ("sensor","h1","n1") matches ("sensor","h1","n1")
	 * with 1, but ("sensor","h2","n1") gives 0.
	 */
	public int nodeMatchesHabTyepHabIdNodeId(String hab_type, String hab_id, String node_id)
	{
		int result = 0;
		if (   (m_habType.compareTo(hab_type) == 0)
			&& (m_habId.compareTo(hab_id) == 0)
			&& (m_id.compareTo(node_id) == 0) )
		{
			result = 1; //true
		}
		return result;
	}
	

	
	/******************************************/ 
	/**** Resetters *********/
	/******************************************/  
	
	public void resetDirty()
	{
		//clean all the resources
		for (Resource resource : m_resources) 
		{
			// Only resources carry a dirty flag here; streams and commands are not touched.
			resource.resetDirty();
		}
	}
	
	public String getNodeId()
	{
		return m_id;
	}
	
	public String getHabType()
	{
		return m_habType;
	}
	
	public String getHabId()
	{
		return m_habId;
	}
	
	/**
	 * Returns the node's own list rather than a copy, so changes made by the caller change the
	 * node.
	 */
	public ArrayList<Resource> getResources()
	{
		return m_resources;
	}
	
	public ArrayList<Stream> getStreams()
	{
		return m_streams;
	}
	
	public ArrayList<Command> getCommands()
	{
		return m_commands;
	}
	
	public void printToConsole()
	{
		System.out.println("****** Node ******");
		System.out.println("node.id: " + m_id);
		System.out.println("node.hab_id: " + m_habId);
		System.out.println("node.hab_type: " + m_habType);
		
		// The null checks let a node be printed even after free().
		if (m_resources != null)
		for (Resource resource : m_resources) 
		{
			resource.printToConsole();
		}
		
		if (m_streams != null)
		for (Stream stream : m_streams)
		{
			stream.printToConsole();
		}
		
		if (m_commands != null)
		for (Command command : m_commands)
		{
			command.printToConsole();
		}
		
		System.out.println("*****************");
	}
	
	@Override
	public String toString(){
		// The order is node id, hab id, hab type, the reverse of the constructor's arguments;
		// after free() this gives "null:null:null".
		return ""+m_id+":"+m_habId+":"+m_habType;
	}

}
