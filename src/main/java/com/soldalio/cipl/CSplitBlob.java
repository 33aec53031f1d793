package com.soldalio.cipl;

import android.util.Log;

import java.util.ArrayList;

/**
 * Splits a blob of the player engine into rows ('\n') and the fields of each row (the escape
 * character).
 */
public class CSplitBlob
{
	private static final char DEFAULT_ESCAPE = (char) 26;

	private final ArrayList<String> m_rows = new ArrayList<String>();
	private final ArrayList<String[]> m_items = new ArrayList<String[]>();

	public CSplitBlob(String blob)
	{
		this(blob, DEFAULT_ESCAPE);
	}

	public CSplitBlob(String blob, char escape)
	{
		if(blob == null || blob.length() == 0)
		{
			return;
		}
		String[] rows = blob.split("\n", -1);
		// a trailing row separator ends the last row and opens no new one
		int count = rows[rows.length - 1].length() == 0 ? rows.length - 1 : rows.length;
		for(int i = 0; i < count; i++)
		{
			m_rows.add(rows[i]);
			m_items.add(rows[i].split(String.valueOf(escape), -1));
		}
	}

	/**
	 * @return the field at row, col, or null if there is none
	 */
	public String getItem(int row, int col)
	{
		if(row < 0 || row >= m_items.size() || col < 0 || col >= m_items.get(row).length)
		{
			return null;
		}
		return m_items.get(row)[col];
	}

	public int getNumberCols(int row)
	{
		return (row < 0 || row >= m_items.size()) ? 0 : m_items.get(row).length;
	}

	public int getNumberRows()
	{
		return m_items.size();
	}

	/**
	 * @return the text of a row with its escape characters, or null if there is none
	 */
	public String getRow(int row)
	{
		return (row < 0 || row >= m_rows.size()) ? null : m_rows.get(row);
	}

	public void print()
	{
		for(int row = 0; row < m_items.size(); row++)
		{
			StringBuilder line = new StringBuilder();
			for(String item : m_items.get(row))
			{
				line.append('[').append(item).append(']');
			}
			Log.i("CSplitBlob", row + ": " + line);
		}
	}
}
