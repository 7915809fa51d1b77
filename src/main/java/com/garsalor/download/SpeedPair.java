package com.garsalor.download;

/**
 * The bytes one part fetched in its latest sampling window and that window's milliseconds; -1
 * means not yet known. Both are long, so ListAdapter's speed * 1000 does not overflow.
 */
public class SpeedPair {
	private long speed, time;

	public SpeedPair(long speed, long time)
	{
		this.speed=speed;
		this.time=time;
	}

	public long getSpeed()
	{
		return speed;
	}

	public void setSpeed(long speed)
	{
		this.speed=speed;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time=time;
	}
}
