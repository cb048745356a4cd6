/*
 * Reads one text asset from the APK through the given AssetManager and returns its entire content
 * as a single string, decoded with the platform default charset.
 */
package com.elravo.gobandroid;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class PlatformDependentCodeHandlerFactoryConfigAssetReader 
{
	private final AssetManager assets;
	private final String assetName;
	
	public PlatformDependentCodeHandlerFactoryConfigAssetReader(AssetManager assets, String assetName)
	{
		super();
		this.assets = assets;
		this.assetName = assetName;
	}
	
	public String Read()
	{
		final StringBuilder retVal = new StringBuilder();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(assets.open(assetName)));
			
			String line;
			while((line = reader.readLine()) != null)
			{
				// Lines are joined with no separator, so lines "a" and "b" become "ab".
				retVal.append(line);
			}
			
		}
		catch(IOException e)
		{
			// A failed open or read is only printed; the caller gets whatever was read so far,
			// possibly an empty string.
			e.printStackTrace();
		}
		finally
		{
			if(reader != null)
			{
				try {
					reader.close();
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		return retVal.toString();	
	}
}
