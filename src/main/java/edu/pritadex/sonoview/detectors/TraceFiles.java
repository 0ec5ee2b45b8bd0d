/*
 * Tells whether a trace file is a multi-trace pattern by reading only its first line and looking
 * for the marker text; a missing line or any read error gives false.
 */
package edu.pritadex.sonoview.detectors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public abstract class TraceFiles 
{

	public static boolean isMultiTrace(final File file) 
	{
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = reader.readLine();  // Read header line
			reader.close();
			return line != null && line.contains("MULTI_TRACE_PATTERN");
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return false;
	}

}
