package sellatix.util;

import com.cisco.ctc.core.IFutureProofer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

public class ExecArgs
implements IExecArgs
{
	public static final boolean isWindows = File.separatorChar != '/';
	public static final String winNtArch  = "Windows_NT";
	public static final String osEnvName  = "OS";
	public static final String osPropName = getEnvAsAProperty(osEnvName);

	private static final String envPrefix = "env.";
	
	public static boolean isNtArch(final String name)
	{
		return (winNtArch.equals(name));
	}
	
	public static String getEnvAsAProperty(final String envName)
	{
		return envPrefix + envName;
	}
	
	public static String getEnvFromProperty(final String propName)
	{
		int len = (propName==null) ? -1 : propName.indexOf(envPrefix);
		String envName = null;
		if (len==0)
		{
			envName = propName.substring(len+envPrefix.length());
		}
		
		return envName;
	}
	
	public static void addPertinentEnvVariables(Properties p)
	{
		String value;
		value = System.getenv(osEnvName);
		if (value!=null)
			p.put(osPropName, value);
	}
	
	public static Properties getEnvVariables(final Properties p)
	{
		Properties envProps = new Properties();
		if (p==null)
			return envProps;
		Enumeration names = p.propertyNames();
		while ( names.hasMoreElements() )
		{
			String pname = (String) names.nextElement();
			String ename = getEnvAsAProperty(pname);
			if (ename!=null)
				envProps.put(ename,p.getProperty(pname));
		}
		
		return envProps;
	}
	
	public ArrayList execArgs(final ArrayList fullCmd,
				final String jar,
				final boolean dbg,
				Properties props,
				final IFutureProofer fpro)
	throws IOException
	{
		return execArgs(fullCmd, jar, dbg, props, fpro, null);
	}
	
	public ArrayList execArgs(final ArrayList fullCmd,
				final String jar,
				final boolean dbg,
				Properties props,
				final Properties jprops)
	throws IOException
	{
		return execArgs(fullCmd, jar, dbg, props, null, jprops);
	}
	
	public ArrayList execArgs(ArrayList fullCmd,
				final String jar,
				final boolean dbg,
				Properties props,
				final IFutureProofer fpro,
				final Properties jprops)
	throws IOException
	{
		ArrayList args = new ArrayList();
		
		if (isWindows)
		{
			fullCmd = removeExcessQuotes(fullCmd);
			String         cmd = (String) fullCmd.get(0);
			String         ext;
			
			boolean        startsWithQuote;
			boolean        endsWithQuote;
			boolean        wrap;
			
			if (dbg) ext = ".exe"; else ext = "w.exe";

			startsWithQuote = cmd.endsWith("\"");
			endsWithQuote   = startsWithQuote;
			
			if (endsWithQuote)
				cmd = cmd.substring(0, cmd.length()-1);

			wrap = endsWithQuote;
			
			if (cmd.endsWith("w"))
			{
				if (dbg)
					cmd = cmd.substring(0, cmd.length()-1);
				else
					ext = ".exe";
			}
			cmd = cmd + ext;
					
			if (wrap) cmd = cmd + "\"";
			
			fullCmd.set(0, cmd);
		}
		else // non-windows
		{
			if (dbg)
			{
				args.add("xterm");
				args.add("-iconic");
				args.add("-sb");
				args.add("-sl");
				args.add("4096");
				args.add("-e");
			}
		}
		args.addAll(fullCmd);

		
		if (jprops !=null) // add java properties
		{
			Enumeration enums = jprops.propertyNames();
			while (enums.hasMoreElements())
			{
				String key = (String) enums.nextElement();
				String value = jprops.getProperty(key);
				if (value!=null)
					args.add("-D"+key+"="+value);
			}
		}
		
		args.add("-jar");
		args.add(jar);
		
		if (isWindows)
		{
			args = getWindowsArgs(args, false, dbg, props, fpro);
		}
		
		return args;
	}
	
	private static ArrayList removeExcessQuotes(final ArrayList argc)
	{
		if (argc==null)
			return null;
		
		ArrayList newArg = new ArrayList(argc.size());
		Iterator iter = argc.iterator();
		while (iter.hasNext())
		{
			String arg = (String)iter.next();
			boolean startsWithQuote = false;
			while (arg.startsWith("\""))
			{
				startsWithQuote = true;
				arg = arg.substring(1,arg.length()-1);
			}
			if (startsWithQuote)
				arg = "\"" + arg + "\"";
			
			newArg.add(arg);
		}
		
		return newArg;
	}
	
	protected static boolean isWin9x(String name)
	{
		return (isWindows && !name.endsWith("NT") && !name.endsWith("2000") && !name.endsWith("XP")
				&& !name.endsWith("Vista") && !name.endsWith("2003") && !name.endsWith("2008"));
	}
	
	protected final ArrayList getWindowsArgs(
				final ArrayList stringList,
				final boolean    isConsole,
				final boolean    changeDir,
				final Properties props)
	throws java.io.IOException
	{
		return getWindowsArgs(stringList,isConsole,changeDir,props,null);
	}
	
	protected final ArrayList getWindowsArgs(
				final ArrayList stringList,
				final boolean    isConsole,
				final boolean    changeDir,
				final Properties props,
				final IFutureProofer fpro)
	throws java.io.IOException
	{
		String lineSep  = props.getProperty("line.separator");
		String os       = props.getProperty("os.name");
		Properties env  = getEnvVariables(props);
		String osType   = env.getProperty(osEnvName);
		boolean isNTServer = false;
		
		if (osType!=null)
		{
			isNTServer = winNtArch.equals(osType);
		}
		else
		{
			isNTServer = isWin9x(os);
		}
		ArrayList nlsList  = new ArrayList();
		FileWriter  fw       = null;
		
		try
		{
			StringBuffer      sb       = new StringBuffer("@echo off");
			sb.append(lineSep);

			if (isNTServer)
			{
				sb.append("start /m ");
				nlsList.add("command.com");
				nlsList.add("/C");
			}
			else if (!isConsole)
			{
				if (changeDir)
				{

					File f = new File((String)stringList.get(0));
					String dir = f.getParent();
					sb.append("CD \"" + dir + "\"");
					sb.append(lineSep);
					stringList.set(0,".\\"+f.getName());
					sb.append("start /min cmd /c ");
				}
				else
				{
					sb.append("start /B \"\"");
				}
				nlsList.add("cmd");
				nlsList.add("/c");
			}
			
			String nextStr;
			for (Iterator iter = stringList.iterator(); iter.hasNext();)
			{
				nextStr = (String)iter.next();
				sb.append(" ");
				if (nextStr.indexOf(' ')>=0)
				{
					sb.append(("\""+nextStr+"\""));
				}
				else
				{
					sb.append(nextStr);
				}
			}
			
			sb.append(" %*");
			sb.append(lineSep);
			
			String fullString = sb.toString();
			
			String tmpDir     = props.getProperty("java.io.tmpdir");
			
			File   scriptFile = new File(tmpDir, "ctc.bat");
			
			if (fpro!=null)
			{
				fpro.writeFile(scriptFile, fullString);
			}
			else
			{
				fw = new FileWriter(scriptFile);
				fw.write(fullString);
			}
			
			nlsList.add(scriptFile.getCanonicalPath());
		}
		finally
		{
			if (fw!=null) try {fw.close();} catch (IOException ioe) {}
		}
		return nlsList;
	}
	
}
