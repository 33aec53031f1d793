package com.soldalio.cipl;

/**
 * A named session of the player engine. Each call is sent as a command on this session through
 * Cipl.execute.
 */
public class CiplSession
{
	private final String m_name;
	private final Cipl m_cipl;
	private final char m_escape;

	public CiplSession(String name, Cipl cipl, char escape)
	{
		m_name = name;
		m_cipl = cipl;
		m_escape = escape;
	}

	public CiplError execute(String command)
	{
		return m_cipl.convertReturnToError(m_cipl.execute(m_name, command));
	}

	/**
	 * @return the reply of "show what", or null if the command failed
	 */
	public CSplitBlob show(String what)
	{
		return query("show " + what);
	}

	/**
	 * @return the reply blob of a command, or null if the command failed
	 */
	private CSplitBlob query(String command)
	{
		String[] properties = m_cipl.execute(m_name, command);
		if(m_cipl.convertReturnToError(properties).failed())
		{
			return null;
		}
		return new CSplitBlob(properties[1], m_escape);
	}

	/**
	 * @return the value, or null if the engine has none
	 */
	public Integer getValue(String name)
	{
		String value = getString(name);
		return value == null ? null : Integer.valueOf(value);
	}

	public CiplError setValue(String name, int value)
	{
		return execute("set " + name + " " + value);
	}

	/**
	 * @return the value, or null if the engine has none
	 */
	public String getString(String name)
	{
		CSplitBlob reply = query("get " + name);
		return reply == null ? null : reply.getItem(0, 0);
	}

	public CiplError setString(String name, String value)
	{
		return execute("set " + name + " " + value);
	}

	public CiplError select(String what, int index)
	{
		return execute("select " + what + " " + index);
	}

	public CiplError openSource(String type, String source)
	{
		return execute("open " + type + " " + source);
	}

	/**
	 * Blocks until the named part of the session exists.
	 */
	public CiplError waitFor(String part)
	{
		return execute("wait " + part);
	}

	public CiplError setCachePath(String path)
	{
		return setString("cachepath", path);
	}

	/**
	 * Stores the services of the last scan at the cache path.
	 */
	public CiplError storeScan()
	{
		return execute("storescan");
	}
}
