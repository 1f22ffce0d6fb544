/*
 * Stand-in for the dispenser's serial library, written for this project: the serial port finder.
 * It does its real work on this machine: the serial drivers named in /proc/tty/drivers and the
 * /dev entries of each driver's node.
 */
package android_ttceserialport_api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialPortFinder {

	/**
	 * 查找所有串口设备路径
	 * @return 每个串口驱动节点下的设备路径，例如 /dev/ttyS0；没有时为空数组
	 */
	public String[] getAllDevicesPath()
	{
		List<String> Devices = new ArrayList<String>();
		File[] DevFiles = new File("/dev").listFiles();
		if (DevFiles == null)
		{
			return new String[0];
		}
		Arrays.sort(DevFiles);
		try (BufferedReader Reader = new BufferedReader(new FileReader("/proc/tty/drivers")))
		{
			String Line;
			while ((Line = Reader.readLine()) != null)
			{
				String[] Fields = Line.trim().split(" +");
				if (Fields.length < 2 || !"serial".equals(Fields[Fields.length-1]))
				{
					continue;
				}
				for (File DevFile : DevFiles)
				{
					if (DevFile.getAbsolutePath().startsWith(Fields[1]))
					{
						Devices.add(DevFile.getAbsolutePath());
					}
				}
			}
		}
		catch (IOException e)
		{
		}
		return Devices.toArray(new String[0]);
	}
}
