/*
 * Keeps a phone-registration record in a "key=value" text file in the app's data directory. The
 * constructor reads the file once into memory, and the getters return those cached values.
 * saveRegisterData updates the cache and rewrites the whole file, so what the constructor reads
 * back next time matches what was last saved.
 */
package com.soldalio.verificationlibrary;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class LocalSmsRegisterManager
{
	private  final String TAG ="SmsRegister";
	private  String 	mFilePathName;
	private  boolean 	mFileExist		= false;
	private  boolean 	mIsRegistered 	= false;
	private  String		mSmsCode		= "";
	private  String 	mPhoneNumber	= "";
	private  Context	mContext;  
 
	/**
	 * With a null context, no path is built and no load happens. The getters then return their
	 * defaults: empty strings and false.
	 */
	LocalSmsRegisterManager(Context context)
	{
		if(context != null)
		{
			mContext = context;	
			this.mFilePathName = this.mContext.getApplicationInfo().dataDir+ "/verification_lib_sms.data";
			// This is true whenever the file opens, even if it is empty or no line in it parses.
			mFileExist = loadRegisterData();
		}
	}
	
	public  String getPhoneNumber()
	{		
		return this.mPhoneNumber;
	}

	public  String getSmsCode()
	{
		return this.mSmsCode;
	}

	public  boolean isExist()
	{
		return this.mFileExist;
	}

	public  boolean isRegistered()
	{		
		return this.mIsRegistered;
	}

	/**
	 * Reads the stored "key=value" register data.
	 * 
	 * @return false if the data file does not exist, otherwise true.
	 */
	private  boolean loadRegisterData()
	{
		BufferedReader reader;

		try
		{
			reader = new BufferedReader(new FileReader(this.mFilePathName));
		}
		catch (FileNotFoundException err)
		{
			return false;
		}

		String line;

		try
		{
			while ((line = reader.readLine()) != null)
			{
				String trimedLine = line.trim();

				// Lines starting with '#' after trimming are comments. Blank lines fall through
				// and are dropped by the token count below.
				if (trimedLine.startsWith("#"))
				{
					continue;
				}

				StringTokenizer parameterValueToken = new StringTokenizer(trimedLine, "=");

				// A line must split into exactly two non-empty tokens. "code=" gives one token and
				// "a=b=c" gives three, so both are skipped and the earlier value stays.
				if (parameterValueToken.countTokens() != 2)
				{
					continue;
				}

				String prop = parameterValueToken.nextToken().trim();
				String value = parameterValueToken.nextToken().trim();

				if (prop.compareToIgnoreCase("code") == 0)
				{
					this.mSmsCode = value;
				}
				else if (prop.compareToIgnoreCase("result") == 0)
				{
					// Any value other than "yes" in any case, such as "true", reads as not
					// registered.
					this.mIsRegistered = value.compareToIgnoreCase("yes") == 0 ? true : false;
				}
				else if (prop.compareTo("phone") == 0)
				{
					this.mPhoneNumber = value;
				}
			}
		}
		catch (IOException err)
		{
			// a read error ends parsing; values read so far are kept
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException err)
			{
			}
		}

		return true;
	}
 
	public  void saveRegisterData(boolean isRegistered, String phoneNumber, String smsCode) throws IOException
	{
		this.mIsRegistered = isRegistered;

		// Code and phone are kept only for a registered state. Otherwise both are cleared, and
		// they are written as "code=" and "phone=", which the loader skips and leaves as "".
		if (this.mIsRegistered)
		{
			this.mSmsCode = smsCode;
			this.mPhoneNumber = phoneNumber;
		}else
		{
			this.mSmsCode = "";
			this.mPhoneNumber = "";
		}
		File ciManageFile = new File(this.mFilePathName);
		if (!ciManageFile.getParentFile().exists()) 
		{ 
			ciManageFile.getParentFile().mkdirs(); 
		}
 
		if (!ciManageFile.exists()) 
		{ 
			ciManageFile.createNewFile();
		}
		 
		FileOutputStream outputFile ;
  
		// Opening truncates the file. A failing write is printed and thrown too, after the file is
		// closed.
		outputFile = new FileOutputStream(ciManageFile);
		
		Log.d(TAG,"Path "+ciManageFile.getAbsolutePath());
		try
		{
			// The file is written in the same format and with the same keys that loadRegisterData
			// parses.
			String val = "result=" + (this.mIsRegistered ? "yes" : "no") + "\n";

			val += "code="+this.mSmsCode + "\n";
			val += "phone="+this.mPhoneNumber + "\n";

			Log.w(TAG, "result=" + (this.mIsRegistered ? "yes" : "no"));
			outputFile.write( val.toString().getBytes());
		}catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			outputFile.close();
		}
	}
}
