/*
 * Converts between error names and integer codes in both directions, and classifies a code as
 * success or failure. Each lookup scans the constants in declaration order, compares names without
 * regard to case, and falls back to CI_EUNKNOWN when nothing matches. A null or empty name maps to
 * CI_SOK.
 */
package com.soldalio.cipl;

public enum CiplError
{
	CI_SOK("CI_SOK", 0), 
	CI_SFALSE("CI_SFALSE", 1), 
	CI_EPENDING("CI_EPENDING", -2147483638), 
	CI_ENOTIMPL("CI_ENOTIMPL", -2147467263), 
	CI_ENOINTERFACE("CI_ENOINTERFACE", -2147467262), 
	CI_EPOINTER("CI_EPOINTER", -2147467261), 
	CI_EABORT("CI_EABORT", -2147467260), 
	CI_EFAIL("CI_EFAIL", -2147467259), 
	CI_EHANDLE("CI_EHANDLE", -2147467258), 
	CI_EUNEXPECTED("CI_EUNEXPECTED", -2147418113), 
	CI_EACCESSDENIED("CI_EACCESSDENIED", -2147024891), 
	CI_EOUTOFMEMORY("CI_EOUTOFMEMORY", -2147024882), 
	CI_EINVALIDARG("CI_EINVALIDARG", -2147024809), 
	CI_EPROPSETUNSUPPORTED("CI_EPROPSETUNSUPPORTED", -2147023726), 
	CI_EPROPIDUNSUPPORTED("CI_EPROPIDUNSUPPORTED", -2147023728), 
	CI_ELICENSE("CI_ELICENSE", -2147217409), 
	CI_EINPBUFTOOSMALL("CI_EINPBUFTOOSMALL", -2147216896), 
	CI_EOUTBUFTOOSMALL("CI_EOUTBUFTOOSMALL", -2147216895), 
	CI_EMODENOTSUPPORTED("CI_EMODENOTSUPPORTED", -2147216894), 
	CI_EBITSTREAM("CI_EBITSTREAM", -2147216893), 
	CI_EUNKNOWN("CI_EUNKNOWN", -1);

	public static int getCode(String errName)
	{
		for(CiplError aCiplError : CiplError.values())
		{
			if(!aCiplError.errname.equalsIgnoreCase(errName))
			{
				continue;
			}
			return aCiplError.errcode;
		}

		// An unmatched name yields -1, the code of CI_EUNKNOWN, which succeeded() reports as a
		// failure.
		return CI_EUNKNOWN.errcode();
	}

	public static CiplError getError(int errCode)
	{
		for(CiplError aCiplError : CiplError.values())
		{
			if(aCiplError.errcode != errCode)
			{
				continue;
			}
			return aCiplError;
		}

		return CI_EUNKNOWN;
	}

	/**
	 * A null or empty name counts as success rather than unknown, so an empty error field can be
	 * passed in unchanged.
	 */
	public static CiplError getError(String errName)
	{
		if((errName == null) || (errName.length() == 0))
		{
			return CI_SOK;
		}

		for(CiplError aCiplError : CiplError.values())
		{
			if(aCiplError.errname.equalsIgnoreCase(errName))
			{
				return aCiplError;
			}
		}

		return CI_EUNKNOWN;
	}

	public static String getName(int errCode)
	{
		for(CiplError aCiplError : CiplError.values())
		{
			if(aCiplError.errcode != errCode)
			{
				continue;
			}
			return aCiplError.errname;
		}

		return CI_EUNKNOWN.errname();
	}

	public int errcode()
	{
		return errcode;
	}

	public String errname()
	{
		return errname;
	}

	public boolean failed()
	{
		return !succeeded();
	}

	/**
	 * Only the top bit is tested. CI_SFALSE (1) still succeeds, while every negative code fails,
	 * including CI_EUNKNOWN (-1).
	 */
	public boolean succeeded()
	{
		return (this.errcode & 0x80000000) == 0;
	}

	private final String errname;

	private final int errcode;

	CiplError(String errname, int errcode)
	{
		this.errname = errname;
		this.errcode = errcode;
	}

}
